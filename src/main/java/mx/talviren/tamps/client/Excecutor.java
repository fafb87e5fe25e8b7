/*
 * Times the encryption of generated test files and records the timings as CSV. For 8 and 16
 * million byte files, each size is written and passed to TClientComments.doCrypt3 five times. Each
 * run's wall-clock duration is added to salida. Once a size is done, its rows are added as a new
 * column of TIMES_TEST/log_zip.csv, or written as the first column if that file does not yet
 * exist. The TIMES_TEST directory must already exist, because FileOutputStream does not create
 * parent directories.
 */
package mx.talviren.tamps.client;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.security.Security;
import java.util.ArrayList;

import mx.talviren.tamps.crypto.CrypAlg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Excecutor
{
	public static void main(String[] args) throws Exception
	{
		// The provider is registered before any algorithm lookup so that BouncyCastle algorithms
		// can be resolved.
		Security.addProvider(new BouncyCastleProvider());
		int mult = 1000000;
		
		String keyRing = "run/keys/bob/bob.keyring";
		char[] passwd = {'b', 'o', 'b', '1', '2', '3'};
		String metadata  = "Esto es un metadato";
		String annotations = "Esto es una anotacion";
		System.out.println(CrypAlg.Symmetric.AES_128.getAlgorithm());

		ArrayList<String> salida = new ArrayList<>(500);
		for(int j = 3; j < 5; j++)
		{
			// With j = 3 this gives 8, so the file holds 8 * 1000000 = 8,000,000 bytes; j = 4
			// gives 16,000,000.
			int megas = (int)Math.pow(2, j);
			int fileSize = megas * mult;
			System.out.println(Math.pow(2, j));
			salida.clear();
			for(int i=0; i < 5; i++)
			{
				File file = new File("TIMES_TEST", "datos_" + megas + ".dat");
				try(FileOutputStream fos = new FileOutputStream(file); BufferedOutputStream bfos = new BufferedOutputStream(fos, 2048)) 
				{

					for(int k = 0; k < fileSize; k++)
					{
						// The byte values cycle through 0 to 254, because k % 255 never reaches
						// 255.
						bfos.write(k % 255);
					}
					bfos.flush();
				}	
				
				long t1 = System.currentTimeMillis();
				TClientComments.doCrypt3(file.getAbsolutePath(), keyRing, passwd, "uid:2", metadata.getBytes(), annotations.getBytes(), "TIMES_TEST", null, salida);
				// The garbage collection runs before t2 is taken, so its cost is counted in the
				// TOTAL time.
				System.gc();
				long t2 = System.currentTimeMillis();
				salida.add("CRYPT,TOTAL,"+(t2-t1));
				System.out.println("TOTAL-"+i + ", " + (t2-t1));
				// Both files are deleted so that each of the five runs starts from a freshly
				// written input.
				File fZip = new File(file.getAbsolutePath()+".zip");
				fZip.delete();
				file.delete();
			}
			salida.add(",FILE SIZE," + megas +"Mb");
			File FileSalida = new File("TIMES_TEST", "log_zip.csv");
			if(FileSalida.exists())
			{
				// The whole file is read into memory first, because the PrintWriter below
				// truncates it when it opens.
				BufferedReader br = new BufferedReader(new FileReader(FileSalida));
				String linea;
				ArrayList<String> inFile = new ArrayList<>();
				while((linea = br.readLine()) != null)
					inFile.add(linea);
				br.close();
				
				try(PrintWriter pw = new PrintWriter(FileSalida)) 
				{
					// Line i of the file is paired with entry i of salida, so each size adds one
					// column. salida needs at least as many entries as the file has lines; any
					// extra entries are not written.
					for(int i = 0; i < inFile.size(); i++)
						pw.print(inFile.get(i)+","+salida.get(i)+"\n");
				}
			}else
			{
				try(PrintWriter pw = new PrintWriter(FileSalida))
				{
					for(String cad : salida)
						pw.println(cad);
				}
			}
		}
	}
}
