package mx.talviren.tamps.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * RSA con llaves de un keystore o de un certificado. Cifrar con la llave
 * privada equivale a firmar.
 */
public class AsymmetricAlg {

    private static KeyStore loadKeyStore(InputStream in, char[] passwd) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = in) {
            ks.load(is, passwd);
        }
        return ks;
    }

    public static PrivateKey readPrivateKeyFromKeyStore(InputStream keyStore, char[] passwd, String alias) throws GeneralSecurityException, IOException {
        return (PrivateKey) loadKeyStore(keyStore, passwd).getKey(alias, passwd);
    }

    public static PrivateKey readPrivateKeyFromKeyStore(String keyStorePath, char[] passwd, String alias) throws GeneralSecurityException, IOException {
        return readPrivateKeyFromKeyStore(new FileInputStream(keyStorePath), passwd, alias);
    }

    /**
     * @return el certificado de la entrada alias, codificado en DER
     */
    public static byte[] getPublicCertificate(InputStream keyStore, char[] passwd, String alias) throws GeneralSecurityException, IOException {
        return loadKeyStore(keyStore, passwd).getCertificate(alias).getEncoded();
    }

    public static PublicKey readPublicKeyFromCert(InputStream cert) throws CertificateException {
        return CertificateFactory.getInstance("X.509").generateCertificate(cert).getPublicKey();
    }

    public static Cipher initCryptCipher(Key key, CrypAlg.Asymmetric alg, SecureRandom random) {
        try {
            Cipher cipher = Cipher.getInstance(alg.algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static Cipher initDecryptCipher(Key key, CrypAlg.Asymmetric alg) {
        try {
            Cipher cipher = Cipher.getInstance(alg.algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static byte[] encryp(Cipher cipher, byte[] data) throws GeneralSecurityException {
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(Cipher cipher, byte[] data) throws GeneralSecurityException {
        return cipher.doFinal(data);
    }
}
