/*
 * Computes a SHA-512 digest of file.pdf with DigestAlg and discards the result. The try block
 * closes the stream.
 */
package mx.talviren.tamps.client;

import java.io.FileInputStream;

import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;

public class TestSHA
{

	public static void main(String[] args) throws Exception
	{

		String file = "file.pdf";

		try (FileInputStream fis = new FileInputStream(file)) {
			DigestAlg.getSHA(CrypAlg.Hash.SHA_512, fis);
		}
	}

}
