/*
 * Packs files into gzip-compressed tar archives under a Dispersal directory and unpacks them,
 * either by running the external tar command or in memory with Apache Commons Compress. pack
 * copies the file into Dispersal, archives the copy with tar, deletes it and returns the archive
 * path, while unpack runs tar on Dispersal/<name>. getOutpuStreamFromFile and
 * getInputStreamFromStream form the in-memory pair: one writes a single tar entry through gzip
 * into a buffer, the other reads the first entry back. No fields are shared, but pack and unpack
 * resolve Dispersal against the working directory.
 */
package Security;

import idalauncher.ByteArrayInOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class Security_2 {

    public String pack(File file) {
        String fileName = file.getName();

        File dest = new File("Dispersal" + File.separator + fileName.replace(" ", ""));
        fileName = dest.getName();
        // Only the last dot splits the name, so "my report.tar" becomes Dispersal/myreport.tar and
        // then Dispersal/myreport.tar.gz, while "notes" with no dot keeps its whole name.
        int dot = fileName.lastIndexOf(".");
        String baseName = dot >= 0 ? fileName.substring(0, dot) : fileName;
        fileName = "Dispersal" + File.separator + baseName + ".tar.gz";
        // Runtime.exec splits this string on whitespace, so removing spaces from the name keeps
        // each path a single argument.
        String process = "tar -cvzf " + fileName + " " + dest.getPath();

        System.out.println(process);
        try {
            Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);

            Process p = Runtime.getRuntime().exec(process);
            // Reading tar's output to the end before waitFor keeps the process from blocking on a
            // full pipe.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = null;

                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                }
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        // The copy is deleted and the path returned even when tar failed, because exceptions are
        // caught above.
        new File(dest.getPath()).delete();
        return new File(fileName).getAbsolutePath();
    }

    public ByteArrayInOutputStream getOutpuStreamFromFile(File file) throws IOException {
        TarArchiveOutputStream out = null;
        // The buffer starts at 1.2 times the file length, e.g. 1200 bytes for a 1000-byte file.
        ByteArrayInOutputStream os = new ByteArrayInOutputStream((int) (file.length() * 1.2));
        try {
            out = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(os)));
            addFileToCompression(out, file);
        } finally {
            // Closing finishes the tar archive and writes the gzip trailer; returning os before
            // this would leave an incomplete archive.
            if (out != null) {
                out.close();
            }
        }
        return os;
    }

    public ByteArrayInputStream getInputStreamFromStream(ByteArrayInputStream in) {

        try {
            System.out.println("Valor IN: " + in.available());
            TarArchiveInputStream tin = new TarArchiveInputStream(new GZIPInputStream(in));
            TarArchiveEntry ain = tin.getNextTarEntry();
            System.out.println("Valor AIN: " + ain);
            // Size comes from the unread compressed bytes times 1.2, replaced by the entry's
            // declared size when that is positive and smaller: 500 unread gives 600, and a
            // declared 400 gives 400.
            int fileSize = (int) (in.available() * 1.2);
            long declaredSize = ain.getRealSize();
            if (declaredSize > 0 && declaredSize < fileSize) {
                fileSize = (int) declaredSize;
            }
            ByteArrayInOutputStream out = new ByteArrayInOutputStream(fileSize);
            IOUtils.copy(tin, out);
            return out.getInputStream();
        } catch (IOException ex) {
            Logger.getLogger(Security_2.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Null is returned when reading fails, so callers must check for it.
        return null;
    }

    public void toFile(byte[] bytes) {
        try (OutputStream out = new FileOutputStream("vale.tar.gz")) {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void addFileToCompression(TarArchiveOutputStream taos,
            File file) throws IOException {

        // The entry takes its size from the file, which must equal the bytes copied before
        // closeArchiveEntry.
        taos.putArchiveEntry(new TarArchiveEntry(file));
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {

            IOUtils.copy(bis, taos);

            taos.closeArchiveEntry();
        }

    }

    public static InputStream fromOutputStreamToInputStream(ByteArrayOutputStream baos) {
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public File unpack(File obj, String name) {
        File file = new File("Dispersal" + File.separator + obj.getName());
        String process = "tar -xvf Dispersal" + File.separator + obj.getName();
        String outName = "";
        System.out.println(process);
        try {

            Process p = Runtime.getRuntime().exec(process);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = null;

                // tar -v lists the extracted files; the last one is returned
                while ((line = in.readLine()) != null) {
                    // With tar -v the last listed line wins; if tar prints nothing, outName stays
                    // empty.
                    outName = line;
                    System.out.println(line);
                }
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        // The file passed in is deleted whether or not extraction succeeded.
        obj.delete();
        return new File(outName);
    }
}
