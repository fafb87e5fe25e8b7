/*
 * Reads a whole file into bytes, writes bytes out as a file, and prints every non-directory name
 * under a folder, recursing into subfolders; the RAID classes use the first two to move chunks to
 * and from disk.
 */
package com.beltadex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Files {

    /**
     * Returns null rather than throwing when the read fails; the error is only printed.
     */
    public static byte[] fileToByteArray(File file) {
        Path path = Paths.get(file.getPath());
        byte data[] = null;
        try {
            data = java.nio.file.Files.readAllBytes(path);
        } catch (IOException ex) {
            System.out.println("Excep " + ex);
        }

        return data;
    }

    public static File arrayByteToFile(byte[] arrayByte, String name) throws FileNotFoundException, IOException {
        File file = new File(name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(arrayByte);
        }
        return file;
    }

    public static void listFilesForFolder(final File folder) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                System.out.println(fileEntry.getName());
            }
        }

    }
}
