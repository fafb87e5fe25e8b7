/*
 * Fills the folder named by args[0] with 50 files whose bytes are random values from 0 to 9. main
 * empties the folder, creates it if absent, and then calls GenerateFile.write once per file. Each
 * file is named after the absolute value of a random long.
 */
package mx.talviren.tamps.integracion.gui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * 
 * Esta clase genera el material con el que va a trabajar la demostración.
 * Files of 2^28 to 2^30 bytes.
 * 
 * <br/>
 * <br/>
 * 
 */

public class GenerarMX {

	public static void main(String[] args) throws IOException {
		File newFolder = new File(args[0]);
		File[] currentFiles = newFolder.listFiles();
		if (currentFiles != null) {
			for (File fi : currentFiles) {
				fi.delete();
			}
		}
		Random rand = new Random(System.currentTimeMillis());
		if (!newFolder.exists()) {
			newFolder.mkdir();
		}
		for (int i = 0; i < 50; i++) {
			// nextInt(3) yields 0 to 2, so the exponent is 28, 29 or 30. For example, 29 with
			// multiplier 1.0 gives a file of 536870912 bytes, whose name ends in .thr.
			GenerateFile.write(args[0] + File.separator + Math.abs(rand.nextLong()), 28 + rand.nextInt(3), 1.0f);
			System.gc();
		}
	}

	public static String write(String filename, int power2, float multiplier) throws IOException {
		Random rand = new Random(System.currentTimeMillis());
		long length = (long) (Math.pow(2.0, power2) * multiplier);
		MappedByteBuffer out = new RandomAccessFile(filename + ".thr", "rw").getChannel()
				.map(FileChannel.MapMode.READ_WRITE, 0, length);
		for (int i = 0; i < length; i++) {
			out.put((byte) (rand.nextInt(10)));
		}
		System.out.println("Finished writing.\nFile: " + filename + ".thr" + " Size: " + length + " bytes");
		return filename + ".thr";
	}
}
