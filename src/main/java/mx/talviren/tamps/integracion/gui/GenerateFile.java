package mx.talviren.tamps.integracion.gui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * 
 * This class generates files on the folder "uploads".
 * 
 * Files generated of 1-1 MB, 2-2 MB, 3-4 MB, 4-8MB,...
 * 
 * <br/>
 * <br/>
 * 
 */
public class GenerateFile {

	/**
	 * 
	 * This class generates files on the folder "uploads".
	 * 
	 * Files generated of 1-1 MB, 2-2 MB, 3-4 MB, 4-8MB,...
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		GenerateFile gf = new GenerateFile();
		gf.run();
	}

	public void run() throws IOException {
		File newFolder = new File("uploads/");
		// Only the direct entries of "uploads/" are deleted; listFiles returns null if the folder
		// is missing, so nothing is deleted then.
		File[] currentFiles = newFolder.listFiles();
		if (currentFiles != null) {
			for (File fi : currentFiles) {
				fi.delete();
			}
		}
		Random rand = new Random(System.currentTimeMillis());
		if (!newFolder.exists())
			newFolder.mkdir();
		// Exponents 20 to 30 give 11 files, starting at 1 MiB and doubling up to 1 GiB.
		for (int i = 0; i < 11; i++) {
			write("uploads/" + Math.abs(rand.nextLong()), 20 + i, 1.0f);
			System.gc();
		}
	}

	/**
	 * This method write the file on the filesystem.
	 * 
	 * 
	 * @param filename
	 *            is the name of the file that will generate.
	 * @param power2
	 *            is the power of that gets 2, is used to the size of the file.
	 * @param multiplier
	 *            is multiplied by 2^power2 to get the size of the file.
	 * @return return the name of the file.
	 * @throws IOException
	 *             somethings goes wrong with the file
	 */
	public static String write(String filename, int power2, float multiplier) throws IOException {
		Random rand = new Random(System.currentTimeMillis());
		// Size is 2^power2 * multiplier, truncated; power2 20 with multiplier 0.5 gives 524,288
		// bytes.
		long length = (long) (Math.pow(2.0, power2) * multiplier);
		RandomAccessFile file = new RandomAccessFile(filename + ".thr", "rw");
		MappedByteBuffer out = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, length);
		// The mapping stays valid after the file and its channel are closed.
		file.close();
		for (int i = 0; i < length; i++) {
			// Each byte holds a value from 0 to 9, not a digit character.
			out.put((byte) (rand.nextInt(10)));
		}
		System.out.println("Finished writing.\nFile: " + filename + ".thr" + " Size: " + length + " bytes");
		return filename + ".thr";
	}
}
