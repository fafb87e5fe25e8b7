/*
 * Frames data for a stream as a decimal byte count in ASCII, then a newline, then the raw bytes.
 * Both writeFile overloads produce this framing. readFile reverses it: it uses getSize to parse
 * the header and then reads exactly that many bytes into memory.
 */
package mx.talviren.tamps.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StandarIO
{
	public static ByteArrayInputStream readFile(InputStream in) throws IOException
	{
		int size = getSize(in);
		byte[] buffer = new byte[size];
		int offset = 0;
		byte[] buff = new byte[1];
		// The loop reads one byte at a time and throws EOFException if the stream ends before size
		// bytes have arrived.
		while(offset < size)
		{
			if(in.read(buff) < 0)
				throw new EOFException();
			buffer[offset++] = buff[0];
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		return bais;
	}

	/**
	 * The size is written as given and is not checked against the bytes copied. All of in is
	 * copied until read returns 0 or less.
	 */
	public static void writeFile(InputStream in, int size, OutputStream out) throws IOException
	{
		String tamaño = size + "\n";
		byte[] tmp = tamaño.getBytes(StandardCharsets.US_ASCII);
		int cont = 0;
		byte[] buff = new byte[8192];
		out.write(tmp);
		out.flush();
		while((cont = in.read(buff)) > 0)
			out.write(buff, 0, cont);
		out.flush();
	}
	
	public static void writeFile(ByteArrayOutputStream baos, OutputStream out) throws IOException
	{
		String tamaño = baos.size() + "\n";
		byte[] tmp = tamaño.getBytes(StandardCharsets.US_ASCII);
		out.write(tmp);
		out.flush();
		// For a 5-byte buffer, the output is "5\n" followed by those 5 bytes.
		baos.writeTo(out);
		out.flush();
	}
	
	private static int getSize(InputStream input) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buff = new byte[1];
		byte newline = '\n';
		do{
			if(input.read(buff) < 0)
				throw new EOFException();
			bout.write(buff);
		}while(buff[0] != newline);
		
		String tmp = new String(bout.toByteArray(), StandardCharsets.US_ASCII);
		// The trailing newline is dropped before parsing, so "1024\n" gives 1024. A header that is
		// not a number throws NumberFormatException.
		return Integer.parseInt(tmp.substring(0, tmp.length()-1));
	}
}
