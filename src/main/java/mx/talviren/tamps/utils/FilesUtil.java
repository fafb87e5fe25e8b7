/*
 * Copies a stream into the file name inside folder, creating or truncating it; the file is closed,
 * and the input stream stays open.
 */
package mx.talviren.tamps.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilesUtil {

    public static void saveStreamToFile(InputStream in, String name, String folder) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            in.transferTo(out);
        }
    }
}
