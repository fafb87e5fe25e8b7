/*
 * Keeps one set of eight settings in the plain text file config.db in the working directory, one
 * value per line, and exposes them as a map with the single key "local". The constructor loads the
 * file if it exists, insertFile rewrites it and replaces the map, and getFileList hands out the
 * current map.
 */
package com.database;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class DataBase { 
    
    private HashMap<String, FileDB> fileList;
    File database;

    
    /**
     * Builds a DataBase from the current config.db and prints its map.
     */
    public static void main(String[] args) throws FileNotFoundException { 
        DataBase db = new DataBase();
        System.out.println(db.getFileList());
    }
    /**
     * Field initializers run before the constructor body, so database already points at config.db
     * when the constructor checks it.
     */
    String fileName = "config.db";
    /**
     * When config.db is missing it is created empty, and fileList stays null until insertFile
     * runs; so it does when config.db holds fewer than eight lines.
     */
    public DataBase() {
        database = new File(fileName);
        if (!database.exists()) {
            try {
                database.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }else{
            try {
                fileList = load();
            } catch (FileNotFoundException | NoSuchElementException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first eight lines in the order insertFile writes them. Fewer lines make nextLine
     * throw NoSuchElementException, which the constructor catches, and any lines beyond eight are
     * ignored.
     */
    public HashMap load() throws FileNotFoundException {
         Scanner sc = new Scanner(new File("config.db"));
        HashMap<String, FileDB> mapInFile = new HashMap<String, FileDB>();
        
        String fkeyring = sc.nextLine();
        String pass = sc.nextLine(); 
        String fabekey = sc.nextLine();
        String attributes = sc.nextLine();
        String permises = sc.nextLine();
        String metadata = sc.nextLine();
        String gateway = sc.nextLine();
        String downloadsFolder = sc.nextLine();
        sc.close();
        System.out.println(fkeyring);
        FileDB db = new FileDB(fkeyring, pass,  fabekey, attributes, permises, metadata, gateway, downloadsFolder);
        mapInFile.put("local", db);
        System.out.println(mapInFile);
        return mapInFile;
    }

    /**
     * Overwrites config.db with the eight values, each ended by a newline; a value containing a
     * line break would shift the later values when load reads them back.
     */
    public  void insertFile(String fkeyring, String pass, String fabekey, String attributes, String permises, String metadata, String gateway, String downloadsFolder) throws IOException {
        FileDB f = new FileDB(fkeyring,  pass, fabekey, attributes, permises, metadata, gateway, downloadsFolder);
        String keyringFileName = new File(fkeyring).getAbsolutePath();
        String f1 = keyringFileName.replaceFirst("\\.[^.]*$", "");
        // Any earlier map is replaced, so the map again holds only the "local" entry.
        fileList = new HashMap<String, FileDB>();
        fileList.put("local", f); 

            FileWriter fw = new FileWriter("config.db");
            StringBuffer sb = new StringBuffer();
            sb.append(fkeyring + "\n");
            sb.append(pass + "\n");
            sb.append(fabekey + "\n");
            sb.append(attributes + "\n");
            sb.append(permises + "\n");
            sb.append(metadata + "\n");
            sb.append(gateway + "\n");
            sb.append(downloadsFolder + "\n");
            fw.write(sb.toString().toCharArray());
            fw.close();  

    }

    public HashMap<String, FileDB> getFileList() { 
        return fileList;
    }
}
