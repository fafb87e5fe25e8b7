/*
 * Splits a file into numberOfDisk - 1 equal data chunks and writes them as separate files,
 * followed by one more file holding chunk 0's bytes again. rebuild later joins the chunk files in
 * index order into one archive. No chunk is recomputed here: the joined bytes are only trimmed to
 * the byte count fetched from the server. The static helpers send GET requests to file.php with
 * the user token and file key, and read status and message from the JSON reply.
 */
package com.pelroro;

import com.beltadex.Files;
import com.beltadex.Matrices;
import com.beltadex.Raid5;
import com.test.Divisor;
import com.trolltech.qt.core.QFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Raid0 {

    public static final String OPTION_USER = "myresources";
    public static final String OPTION_ALL = "all";

    /**
     * Number of chunk files written and read back, counting the repeated first chunk; the
     * constructor overrides the default 3.
     */
    int numberOfDisk = 3;

    public Raid0(int numberOfDisk) {
        this.numberOfDisk = numberOfDisk;
    }

    // Creates partitions of the file in the outDir folder
    // Additionally it appends a copy of the first chunk
    public List<File> doPartition(File file, String outDir) throws IOException {
        // Fewer than three would leave under two data chunks, so the method returns null instead
        // of a list.
        if (numberOfDisk < 3) {
            System.out.println("Not enough disks");
            return null;
        }
        List<File> generatedFiles = new ArrayList<File>();
        byte[] stream = Files.fileToByteArray(file);
        // The value matters only when the file length does not divide by numberOfDisk - 1;
        // Matrices.divideArray then pads or cuts the bytes to this length before splitting.
        int extraBytes = Divisor.nextDivisor(stream.length, (numberOfDisk - 1));

        ArrayList<byte[]> chunks = Matrices.divideArray(stream, (numberOfDisk - 1), extraBytes);
        byte[] chunkT = chunks.get(0);

        // Dropping a trailing separator keeps exactly one separator between the folder and the
        // file name in outName.
        if (outDir.endsWith(File.separator)) {
            outDir = outDir.substring(0, outDir.length() - 1);
        }
        // The same array object as chunk 0 is added, so the last file repeats chunk 0 byte for
        // byte.
        chunks.add(chunkT);
        // Writes files with the chunks
        for (int i = 0; i < chunks.size(); i++) {
            // File names join the folder, the literal "r_ " with its space, the source name and
            // the index 0 to numberOfDisk - 1.
            String outName = outDir + File.separator + "r_ " + file.getName() + i;
            Files.arrayByteToFile(chunks.get(i), outName);
            generatedFiles.add(new File(outName));
        }

        System.out.println("Chunks created successfull");

        return generatedFiles;
    }

    /**
     * Passes sizefile as a query parameter. The result is the permission message for status 403
     * and "OK" for any other status. It is null if building the URL, connecting or parsing the
     * JSON fails.
     */
    public static String setFileSize(String keyfile, String keyuser, Long sizefile, String SERVER_IP) {
        URL url;
        HttpURLConnection httpcon;
        StringBuilder sb = new StringBuilder();
        String response = null;
        try {
            String url1 = "http://" + SERVER_IP + "/file.php?" + "tokenuser=" + keyuser + "&keyfile=" + keyfile + "&sizefile=" + sizefile;
            url = new URL(url1);
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Accept", "application/json");

            httpcon.setRequestMethod("GET");
            httpcon.connect();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            System.out.println(sb);
            JSONObject jsObj = new JSONObject(sb.toString());
            // A missing status key throws JSONException, which is caught below; the Integer is
            // unboxed for the 403 comparison.
            Integer status = (Integer) jsObj.get("status");
            if (status == 403) {
                response = "Permission denied. You are not allowed to publish";
            } else {
                response = "OK";
            }
            br.close();
            return response;
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Errors from the URL, the connection or the JSON are thrown to the caller instead of caught;
     * the result is message.isciphered for status 200 and false for every other status.
     */
    public static boolean isCiphered(String keyfile, String keyuser, String SERVER_IP) throws MalformedURLException, IOException, JSONException {
        boolean isCiphered = false;
        URL url;
        HttpURLConnection httpcon;
        StringBuilder sb = new StringBuilder();
        String response = null;

        String url1 = "http://" + SERVER_IP + "/file.php?" + "tokenuser=" + keyuser + "&keyfile=" + keyfile;
        url = new URL(url1);
        httpcon = (HttpURLConnection) url.openConnection();
        httpcon.setDoOutput(true);
        httpcon.setRequestProperty("Content-Type", "application/json");
        httpcon.setRequestProperty("Accept", "application/json");

        httpcon.setRequestMethod("GET");
        httpcon.connect();

        BufferedReader br = new BufferedReader(
                new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        System.out.println(sb);
        JSONObject jsObj = new JSONObject(sb.toString());
        Integer status = (Integer) jsObj.get("status");
        if (status == 200) {
            JSONObject message = (JSONObject) jsObj.get("message");
            isCiphered = message.getBoolean("isciphered");
            response = "OK";
        } else if (status == 403) {
            response = "Permission denied. You are not allowed to publish";
        }

        br.close();
        return isCiphered;
    }

    /**
     * The result is message.sizefile as a long for status 200, 0 for any other status, and -1 on a
     * URL, I/O or JSON failure; rebuild rejects both 0 and -1.
     */
    public static long getFileSize(String keyfile, String keyuser, String SERVER_IP) {
        URL url;
        long sizefile = 0;
        HttpURLConnection httpcon;
        StringBuilder sb = new StringBuilder();
        String response = null;
        try {
            String url1 = "http://" + SERVER_IP + "/file.php?" + "tokenuser=" + keyuser + "&keyfile=" + keyfile;
            url = new URL(url1);
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Accept", "application/json");

            httpcon.setRequestMethod("GET");
            httpcon.connect();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            System.out.println(sb);
            JSONObject jsObj = new JSONObject(sb.toString());
            Integer status = (Integer) jsObj.get("status");
            if (status == 200) {
                JSONObject message = (JSONObject) jsObj.get("message");
                String size = message.getString("sizefile");
                // sizefile is read as a string and parsed; a non-numeric value throws
                // NumberFormatException, which is not among the caught types.
                sizefile = Long.parseLong(size);
                response = "OK";
            } else if (status == 403) {
                response = "Permission denied. You are not allowed to publish";
            }

            br.close();
            return sizefile;
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // It is used to rebuild the original file
    public void rebuild(String fileName, String inoutDir, String keyfile, String keyuser, String SERVER_IP) throws IOException {
        // Reads numberOfDisk chunk files, named keyfile followed by 0 to numberOfDisk - 1.
        long size = getFileSize(keyfile, keyuser, SERVER_IP);
        int chunks = numberOfDisk;
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        // lost records the index of a missing chunk file for the printed message, and that file's
        // slot in list holds null.
        int lost = 0;
        if (inoutDir.endsWith(File.separator)) {
            inoutDir = inoutDir.substring(0, inoutDir.length() - 1);
        }
        for (int i = 0; i < chunks; i++) {
            File f1 = new File(inoutDir + File.separator + keyfile + i);
            if (f1.exists()) {
                list.add(Files.fileToByteArray(f1));
            } else {
                list.add(null);
                lost = i;
                System.out.println("Requeride " + lost);
            }
        }

        byte[] chunkT = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Every chunk is written in index order, with the repeated chunk 0 last, so the data
        // chunks come first in the joined bytes.
        for (int i = 0; i < list.size(); i++) {
            outputStream.write(list.get(i));
        }
        byte[] c = outputStream.toByteArray();
        // -1 means the size lookup failed and 0 a non-200 status; a packed file is never empty, so
        // both keep the chunk files.
        if (size <= 0) {
            throw new IOException("Invalid file size: " + size);
        }
        // Trimming to the stored size keeps only the data: a 10-byte file on 3 disks gives chunks
        // of 5, 5 and 5 repeated bytes, and the first 10 of the 15 joined bytes are kept.
        byte[] sb = Raid5.subArray(c, 0, (int) Math.min(size, c.length));   
        // The text before the last dot, or the whole name without one, gets ".tar.gz.zip" appended.
        String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
        Files.arrayByteToFile(sb, inoutDir + File.separator + name + ".tar.gz.zip");
        // The chunk files are removed with Qt's QFile.remove only once the rebuilt archive is
        // written.
        for (int i = 0; i < chunks; i++) {
            QFile.remove(inoutDir + File.separator + keyfile + i);
        }
    }

    /**
     * Copies length bytes from offset into a new array. Reads past the end of b hit the empty
     * catch and leave zeros, so offset 2 and length 4 on a 4-byte b give b[2], b[3], 0, 0.
     */
    public static byte[] subArray(byte[] b, int offset, int length) {
        byte[] sub = new byte[length];
        for (int i = offset; i < offset + length; i++) {
            try {
                sub[i - offset] = b[i];
            } catch (Exception e) {
            }
        }
        return sub;
    }
}
