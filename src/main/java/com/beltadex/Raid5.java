/*
 * Splits a file into numberOfDisk - 1 equal data chunks plus one parity chunk, built by folding
 * them together with Binary.Xor, and writes each chunk to its own file. rebuild later joins the
 * chunk files back into one file, recomputing a missing chunk from the rest. It asks a server over
 * HTTP for the original byte count and uses it to cut the padding and parity off the joined data.
 * The static helpers send GET requests to file.php carrying the user token and file key, and read
 * the JSON reply's status and message fields.
 */
package com.beltadex;

import com.server.utilities.Binary;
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

public class Raid5 {

	public final static String OPTION_USER = "myresources";
	public final static String OPTION_ALL = "all";

	/**
	 * Total chunk count including parity; doPartition writes this many files and rebuild reads
	 * this many.
	 */
	int numberOfDisk = 3;

	public Raid5(int numberOfDisk) {
		this.numberOfDisk = numberOfDisk;
	}

	// Creates partitions of the file in the outDir folder
	// Additionally it creates the parity file
	public List<File> doPartition(File file, String outDir) throws IOException {
		// Fewer than three would leave under two data chunks, so the method prints a note and
		// returns null instead of a list.
		if (numberOfDisk < 3) {
			System.out.println("Not enough disks");
			return null;
		}
		List<File> generatedFiles = new ArrayList<File>();

		byte[] stream = Files.fileToByteArray(file);

		// extraBytes is only used when the length does not divide by the data chunk count;
		// Matrices.divideArray then pads or cuts the bytes to this length before splitting.
		int extraBytes = Divisor.nextDivisor(stream.length, (numberOfDisk - 1));

		ArrayList<byte[]> chunks = Matrices.divideArray(stream, (numberOfDisk - 1), extraBytes);

		byte[] chunkT = chunks.get(0);
		for (int i = 1; i < chunks.size(); i++) {
			chunkT = Binary.Xor(chunkT, chunks.get(i));

		}
		// Parity file
		chunks.add(chunkT);
		if (outDir.endsWith(File.separator)) {
			outDir = outDir.substring(0, outDir.length() - 1);
		}
		// Writes files with the chunks
		for (int i = 0; i < chunks.size(); i++) {
			// Names join the folder, the literal "r_ " with its space, the source file name and
			// the index, so parity gets the highest index.
			String outName = outDir + File.separator + "r_ " + file.getName() + i;
			Files.arrayByteToFile(chunks.get(i), outName);
			generatedFiles.add(new File(outName));
                     
		}

		System.out.println("Chunks created successfull");

		return generatedFiles;
	}

	/**
	 * Sends sizefile to the server as a query parameter. Returns the permission message for status
	 * 403 and "OK" for any other status. Returns null when the URL, the connection or the JSON
	 * fails.
	 */
	public static String setFileSize(String keyfile, String keyuser, Long sizefile, String SERVER_IP) {
		URL url;
		HttpURLConnection httpcon;
		StringBuilder sb = new StringBuilder();
		String response = null;
		try {
			String url1 = "http://" + SERVER_IP + "/file.php?" + "tokenuser=" + keyuser + "&keyfile=" + keyfile
					+ "&sizefile=" + sizefile;
			url = new URL(url1);
			httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");

			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			System.out.println(sb);
			JSONObject jsObj = new JSONObject(sb.toString());
			// The status value is cast to Integer and unboxed for the comparison; a reply without
			// status throws JSONException, which is caught below.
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
	 * Unlike the other two requests, this one lets URL, I/O and JSON errors reach the caller; it
	 * returns message.isciphered only for status 200 and false for any other status.
	 */
	public static boolean isCiphered(String keyfile, String keyuser, String SERVER_IP)
			throws MalformedURLException, IOException, JSONException {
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

		BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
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
	 * Returns message.sizefile parsed as a long for status 200, 0 for any other status, and -1
	 * when the URL, connection or JSON handling fails; rebuild rejects both of these sentinel
	 * values.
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

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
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

	// It is used to rebuild the original file, restoring the missing chunk from the others by XOR
	public void rebuild(String fileName, String inoutDir, String keyfile, String keyuser, String SERVER_IP)
			throws IOException {
		// numberOfDisk chunk files are read: the data chunks plus parity, as doPartition writes
		// them with the same numberOfDisk.
		long size = getFileSize(keyfile, keyuser, SERVER_IP);
		int chunks = numberOfDisk;
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		// lost holds the index of a missing chunk file, with null kept in its slot so list indices
		// stay aligned with file numbers.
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
		// lost is also 0 when nothing is missing. Chunk 0 is then recomputed from the other chunks,
		// which gives back the same bytes.
		if (lost == 0) {
			chunkT = list.get(1);
			for (int i = 2; i < list.size(); i++) {
				chunkT = Binary.Xor(chunkT, list.get(i));
			}
		} else {
			// Any other lost index starts from chunk 0 and folds in every other chunk except the
			// empty slot; parity is among them, so with 3 files and chunk 1 missing this is
			// Binary.Xor of chunk 0 and chunk 2.
			chunkT = list.get(0);
			for (int i = 1; i < list.size(); i++) {
				if (i != lost) {
					chunkT = Binary.Xor(chunkT, list.get(i));
				}
			}
		}

		list.set(lost, chunkT);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (int i = 0; i < list.size(); i++) {
			outputStream.write(list.get(i));
		}
		byte[] c = outputStream.toByteArray();
		// -1 means the size lookup failed and 0 a non-200 status; a packed file is never empty, so
		// both keep the chunk files.
		if (size <= 0) {
			throw new IOException("Invalid file size: " + size);
		}
		// Cutting to the stored size drops parity and padding: a 10-byte file on 3 disks gives two
		// 5-byte chunks and a 5-byte parity, and the first 10 of the 15 joined bytes are kept.
		byte[] sb = subArray(c, 0, (int) Math.min(size, c.length));
		String name = fileName.substring(0, fileName.lastIndexOf("."));
		Files.arrayByteToFile(sb, inoutDir + File.separator + name + ".tar.gz.zip");
		// The chunk files are deleted through Qt's QFile.remove only after the rebuilt file has
		// been written.
		for (int i = 0; i < chunks; i++) {
			QFile.remove(inoutDir + File.separator + keyfile + i);
		}
	}

	/**
	 * Copies length bytes starting at offset. Positions past the end of b are skipped by the empty
	 * catch and stay zero, so a 4-byte b with offset 2 and length 4 gives b[2], b[3], 0, 0.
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
