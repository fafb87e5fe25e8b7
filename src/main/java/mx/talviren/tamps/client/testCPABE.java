/*
 * Exercises attribute-based encryption with CPABEAlg. It generates master and public keys and
 * derives private keys for two attribute sets. It then encrypts the SHA-512 digest of file.pdf
 * under the policy "dep:students" and decrypts the result with both private keys. Only the first
 * decryption is compared with the digest.
 */
package mx.talviren.tamps.client;

import java.io.FileInputStream;
import java.util.HashMap;

import mx.talviren.tamps.crypto.CPABEAlg;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.Utils;

public class testCPABE
{
	public static void main(String[] args) throws Exception
	{
		String policy = "dep:students";
		String file = "file.pdf";
		byte[] sha;
		try(FileInputStream fis = new FileInputStream(file))
		{
			sha = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, fis);
		}

		// The returned map holds the keys under "public" and "master".
		HashMap<String, byte[]> keys = CPABEAlg.genMasterAndPublicKeys();
		byte[] publicKey = keys.get("public");
		byte[] masterKey = keys.get("master");


		// This attribute set includes dep:students, so it satisfies the policy.
		byte[] privateKey = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(masterKey), Utils.byteArrayToInputStream(publicKey), "name:carol dep:students off:A1");
		// This set has dep:teacher instead of dep:students, so it does not satisfy the policy.
		byte[] privateKey2 = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(masterKey), Utils.byteArrayToInputStream(publicKey), "name:carol dep:teacher off:A1");


		byte[] ciphered = CPABEAlg.encrypt(Utils.byteArrayToInputStream(publicKey), policy, Utils.byteArrayToInputStream(sha));
		byte[] decrypted = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privateKey), Utils.byteArrayToInputStream(publicKey), Utils.byteArrayToInputStream(ciphered));
		byte[] decrypted2 = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privateKey2), Utils.byteArrayToInputStream(publicKey), Utils.byteArrayToInputStream(ciphered));

		// A match shows that the key holding dep:students recovered the exact digest.
		if(DigestAlg.isEqual(sha, decrypted))
			System.out.println("Son iguales");
		else
			System.err.println("Fallo");

	}
}
