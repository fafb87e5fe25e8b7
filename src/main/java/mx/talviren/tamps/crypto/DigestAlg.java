/*
 * Computes a digest over a whole stream with the algorithm that a CrypAlg.Hash constant names, and
 * compares two digests byte for byte.
 */
package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Funciones de resumen.
 */
public class DigestAlg {

    /**
     * Reads the stream in 8192-byte reads until read stops returning data, so every remaining byte
     * is hashed; the stream is not closed here.
     */
    public static byte[] getSHA(CrypAlg.Hash alg, InputStream in) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(alg.algorithm);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            md.update(buffer, 0, read);
        }
        return md.digest();
    }

    /**
     * Compara dos resúmenes; false si alguno es null.
     */
    public static boolean isEqual(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
