package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * Firmador: SHA-512 de todo lo recibido, cifrado con la llave privada RSA.
 */
public class SignsAlg {

    private final Cipher cipher;
    private final MessageDigest digest;

    /**
     * @param cipher Cifrador RSA iniciado con la llave privada
     */
    public SignsAlg(Cipher cipher) throws NoSuchAlgorithmException {
        this.cipher = cipher;
        this.digest = MessageDigest.getInstance(CrypAlg.Hash.SHA_512.algorithm);
    }

    void update(byte[] data, int off, int len) {
        digest.update(data, off, len);
    }

    public void update(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
    }

    /**
     * @return la firma (RSA del resumen de todo lo recibido)
     */
    public byte[] getSign() throws IOException, NoSuchAlgorithmException {
        try {
            return cipher.doFinal(digest.digest());
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    public static byte[] signStream(InputStream in, Cipher cipher) throws IOException, NoSuchAlgorithmException {
        SignsAlg signs = new SignsAlg(cipher);
        signs.update(in);
        return signs.getSign();
    }
}
