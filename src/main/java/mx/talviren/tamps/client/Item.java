package mx.talviren.tamps.client;

import java.io.InputStream;

/**
 * Parte de un documento descifrado: el documento, sus metadatos o la
 * anotación de un usuario.
 */
public class Item {

    final String name;
    final InputStream data;

    public Item(String name, InputStream data) {
        this.name = name;
        this.data = data;
    }
}
