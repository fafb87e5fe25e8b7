/*
 * Checks an RSA signature-style round trip. A SHA-512 digest of file.pdf is encrypted with alice's
 * private key from alice.keys, then decrypted with the public key read from aliceCert.cert and
 * compared with the original digest. The digest is also encrypted twice with the same cipher, and
 * the program reports whether the two outputs match.
 */
package mx.talviren.tamps.client;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;

import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class testAsymmetric
{
	public static void main(String[] args) throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());

		String file = "file.pdf";
		String userKeystore = "alice.keys";
		char[] storePass = "alice".toCharArray();
		String alias = "alice";

		byte[] sha;

		try(FileInputStream fis = new FileInputStream(file))
		{
			sha = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, fis);
		}

		// The private key is read from the keystore by alias, using the store password.
		PrivateKey privKey = AsymmetricAlg.readPrivateKeyFromKeyStore(userKeystore, storePass, alias);
		PublicKey pubKey;
		try(FileInputStream fis = new FileInputStream("aliceCert.cert"))
		{
			pubKey = AsymmetricAlg.readPublicKeyFromCert(fis);
		}

		// Encrypting with the private key means only the matching public key can recover the
		// digest, which is why decryption uses pubKey.
		Cipher ciphCrypt = AsymmetricAlg.initCryptCipher(privKey, CrypAlg.Asymmetric.RSA_1024, new SecureRandom());
		byte[] signBytes = AsymmetricAlg.encryp(ciphCrypt, sha);
		byte[] signBytes2 = AsymmetricAlg.encryp(ciphCrypt, sha);

		// In this check, "Son iguales" goes to stderr and "Son diferentes" to stdout.
		if(DigestAlg.isEqual(signBytes, signBytes2))
			System.err.println("Son iguales");
		else
			System.out.println("Son diferentes");

		Cipher ciphDecrypt = AsymmetricAlg.initDecryptCipher(pubKey, CrypAlg.Asymmetric.RSA_1024);
		byte[] bytes = AsymmetricAlg.decrypt(ciphDecrypt, signBytes);

		// A match shows the certificate's public key belongs to the private key and the digest
		// came through unchanged.
		if(DigestAlg.isEqual(sha, bytes))
			System.out.println("Son iguales");
		else
			System.err.println("Fallo");
	}
}
