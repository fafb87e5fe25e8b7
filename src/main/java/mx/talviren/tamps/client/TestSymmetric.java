/*
 * Round-trip test of SymmetricAlg. It generates an AES_256 key and encrypts file.pdf, then
 * decrypts file.pdf.ciph with the same key. Decryption uses the IV taken from the encrypting
 * cipher. Either failure prints a message and exits with status -1.
 */
package mx.talviren.tamps.client;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TestSymmetric {

    public static void main(String[] args) throws Exception 
    {
        // The provider must be added before the key is generated and the cipher is set up.
        Security.addProvider(new BouncyCastleProvider());
        
        // The algorithm is looked up by its constant name as a string.
        CrypAlg.Symmetric alg  = CrypAlg.Symmetric.getSymmetric("AES_256");
        String file = "file.pdf";
        SecretKey key = SymmetricAlg.generateSymmKey(alg);
        
        //enciptamos el archivo
        Cipher cip = SymmetricAlg.initCipher(key, alg, new SecureRandom(), null, true);
        if(SymmetricAlg.encrypt(cip, file))
            System.out.println("The file was successfully encrypted");
        else
        {
            System.err.println("The file cannot be encrypted");
            System.exit(-1);
        }
        
        
        //desciptamos el archivo
        cip = SymmetricAlg.initCipher(key, alg, cip.getIV(), false);
        // The decrypting cipher reuses the encrypting cipher's IV, so both steps share the same
        // key and IV.
        if(SymmetricAlg.decrypt(cip, file + ".ciph"))
            System.out.println("The file was successfully decrypted");
        else
        {
            System.err.println("The file cannot be decrypted");
            System.exit(-1);
        }
    }
}
