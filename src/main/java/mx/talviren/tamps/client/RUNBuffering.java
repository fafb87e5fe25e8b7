/*
 * Loads files/file.pdf fully into memory and sends it to the standard input of an external
 * ./writer process, which is given file.pdf.zip and "w+" as arguments. StandarIO.writeFile puts
 * the byte count in front of the data. A read failure is logged and ends the run; process failures
 * are only logged.
 */
package mx.talviren.tamps.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import idalauncher.ByteArrayInOutputStream;

public class RUNBuffering
{
	public static void main(String[] args) throws Exception
	{
		ArrayList<String> salida = new ArrayList<>(500);
		String keyRing = "run/keys/bob/bob.keyring";
		char[] passwd = {'b', 'o', 'b', '1', '2', '3'};
		String metadata  = "Esto es un metadato";
		String annotations = "Esto es una anotacion";
		
		String fileName = "files/file.pdf";

		File f = new File(fileName);
		// The length is cast to int and used only as the buffer's starting capacity.
		int fileSize = (int) f.length();
		ByteArrayInOutputStream out = new ByteArrayInOutputStream(fileSize);
		
		try(FileInputStream fis = new FileInputStream(f))
    	{
    		int cant = 0;
    		byte[] buffer = new byte[8192];
    		// The loop stops at end of stream, where read returns -1.
    		while((cant = fis.read(buffer)) > 0)
    			out.write(buffer, 0, cant);
    	} catch (IOException ex)
    	{
    		Logger.getLogger(RUNBuffering.class.getName()).log(Level.SEVERE, null, ex);
    		return;
    	}
				
		try
        {
            String name = fileName+".zip";
            Process p = Runtime.getRuntime().exec(new String[]{"./writer", name, "w+"});
            // Closing the process's stdin lets the child see end of input before waitFor blocks.
            try(OutputStream outpu = p.getOutputStream())
            {
            	// The two-argument overload is chosen here, so the header is the buffer's size in
            	// bytes.
            	StandarIO.writeFile(out, outpu);
            }
            p.waitFor();
        } catch (IOException | InterruptedException ex)
        {
            Logger.getLogger(RUNBuffering.class.getName()).log(Level.SEVERE, null, ex);
        }
	}
}
