/*
 * Stores a file as seven fragment files and reads it back, rebuilding it when one fragment is
 * missing. Upload turns the bytes into a matrix, has BlocksGenerator produce seven server blocks,
 * and writes block i under location + fragmentName + i. Download reads the same seven paths in
 * order, puts null where a file is missing, and passes the list to Rebuilder. Both methods share
 * the static location and fragmentName fields, which must match between an upload and the later
 * download.
 */
package com.beltadex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Services {

    public static String location = "";
    public static String fragmentName = "frag";

    public static boolean uploadFile(File file) {
        try {
            byte[] stream = Files.fileToByteArray(file);
            byte[][] matrix = Matrices.arrayToMatrix(stream, 5);
            ArrayList<byte[]> dataBlocks = BlocksGenerator.matrixToDataBlocks(matrix);
            ArrayList<byte[]> serverBlocks = BlocksGenerator.doServerBlocks(dataBlocks);
            for (int i = 0; i < serverBlocks.size(); i++) {
                // Block i is saved as "S" + i + the file name inside folder fragmentName + i; with
                // the defaults, block 3 of report.pdf goes to frag3\S3report.pdf relative to the
                // working directory.
                String fname = "S" + i + file.getName();//id del server
                Files.arrayByteToFile(serverBlocks.get(i), location + fragmentName + i +"\\"+fname);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static byte[] downloadFile(String nameF) {
        if (!isPlainFileName(nameF)) {
            return null;
        }
        String[] names = nameF.split("\\.");
        String name = names[0];
        File temp;
        int chunksDeleted = 0;
        String fname;
        ArrayList<byte[]> serverBlocks = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            fname = "S" + i + nameF;
            temp = new File(location + fragmentName + i + "\\"+fname);
            System.out.println(location + fragmentName + i + "\\"+fname);
            if (!temp.exists()) {
                //rebuild
                serverBlocks.add(null);
                chunksDeleted++;
            } else {
                serverBlocks.add(Files.fileToByteArray(temp));
            }
        }
        // The Rebuilder cases each cover a single missing block, so with more than one fragment
        // missing the download returns null.
        if (chunksDeleted > 1) {
            System.out.println("Rebuilding unsuccessfull");
            return null;
        }
        byte[][] rebuilt = Rebuilder.rebuildBlocks(serverBlocks);
        byte[] fileBytes = Matrices.matrixToByteArray(rebuilt);
        try {
            Files.arrayByteToFile(fileBytes, nameF);
            System.out.println("File Rebuilding successfull");
        } catch (IOException ex) {
            Logger.getLogger(Services.class.getName()).log(Level.SEVERE, null, ex);
        }
        return fileBytes;
    }

    /**
     * Accepts only a bare name with no separators and no "." or ".." entry, since the name is
     * joined into every fragment path and used as the output path.
     */
    private static boolean isPlainFileName(String name) {
        return name != null
                && !name.isEmpty()
                && !name.contains("/")
                && !name.contains("\\")
                && !name.equals(".")
                && !name.equals("..")
                && new File(name).getName().equals(name);
    }
}
