/*
 * Holds the eight settings DataBase keeps in config.db as public mutable strings, serializable
 * with a fixed serialVersionUID.
 */
package com.database;

import java.io.Serializable;

public class FileDB implements Serializable{
    
    private static final long serialVersionUID = 1L;
    public String fkeyring;
    public  String fabekey;
    
    public String attributes;
    public String permises;
    public String pass;
    public String metadata;
    public String gateway;
    public String downloadsFolder;

    /**
     * Parameters follow the line order of config.db, starting with fkeyring, pass, fabekey, which
     * differs from the field order.
     */
    public FileDB(String fkeyring, String pass, String fabekey, String attributes, String permises, String metadata, String gateway, String downloadsFolder) {  
        this.fkeyring = fkeyring;
        this.fabekey = fabekey;
        this.attributes = attributes;
        this.permises = permises;
        this.pass = pass;
        this.metadata = metadata;
        this.gateway = gateway;
        this.downloadsFolder = downloadsFolder;
    }
  
    @Override
    public String toString() {
        // The text leaves out pass and downloadsFolder.
        return "FileDB{" + "fkeyring=" + fkeyring + ", attributes=" + attributes + ", fabekey=" + fabekey + "  permises= " + permises + "metadata=" + metadata + "gateway=" + gateway + '}';
    }
   
}
