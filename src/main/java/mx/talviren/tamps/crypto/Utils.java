/*
 * Small wrappers over java.nio.file.Files, ByteArrayInputStream, UTF-8 decoding and ByteBuffer for
 * moving bytes between files, streams and strings.
 */
package mx.talviren.tamps.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Utilidades de archivos y bytes.
 */
public class Utils {

    /**
     * Creates the file, or replaces its whole contents if it already exists.
     */
    public static void writeArryToFile(String path, byte[] data) throws IOException {
        Files.write(Paths.get(path), data);
    }

    public static byte[] readBytesFromFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static InputStream byteArrayToInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    public static String byteToString(byte[] data) {
        // Invalid UTF-8 sequences become the replacement character instead of raising an error.
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Entero a 4 bytes big-endian, como lo lee DataInputStream.readInt.
     */
    public static byte[] intToBytes(int value) {
        // Example: 258 gives the bytes 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
