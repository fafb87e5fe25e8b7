/*
 * Encrypts and decrypts streams and files with AES/CBC through javax.crypto Cipher objects that
 * initCipher prepares, and whose mode decides the direction. Every public encrypt and decrypt ends
 * in the five-argument transform. That transform pulls 8192-byte blocks through cipher.update and
 * finishes with doFinal. Each produced block goes to write, which feeds an optional SignsAlg and
 * then the output. The key and IV travel as one array, built by getSecretKeyArray and split again
 * by restoreSecretKey and restoreIVArray at the enum's keySize. The String and File variants log
 * IOExceptions at SEVERE and report them as false or -1 rather than throwing.
 */
package mx.talviren.tamps.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC. El arreglo de llave es la llave seguida del IV. Al cifrar
 * archivos, el texto cifrado se pasa también al firmador.
 */
public class SymmetricAlg {

    private static final int BUFFER = 8192;

    /**
     * The enum holds the key size in bytes and KeyGenerator.init takes bits: AES_128 gives 16 * 8
     * = 128 and AES_256 gives 32 * 8 = 256.
     */
    public static SecretKey generateSymmKey(CrypAlg.Symmetric alg) throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(alg.keySize * 8);
        return kg.generateKey();
    }

    /**
     * @param random Fuente del IV cuando iv es null
     * @param iv IV, o null para generar uno (solo al cifrar)
     * @param encrypt true para cifrar, false para descifrar
     */
    public static Cipher initCipher(SecretKey key, CrypAlg.Symmetric alg, SecureRandom random, byte[] iv, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance(alg.getAlgorithm());
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // With a null iv and encrypt true, the provider creates a random IV from random, which
            // getSecretKeyArray later reads back. When decrypting, CBC cannot proceed without an
            // IV, so init fails and the caller receives an IllegalArgumentException.
            if (iv == null) {
                cipher.init(mode, key, random);
            } else {
                cipher.init(mode, key, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (GeneralSecurityException ex) {
            // Any lookup or init failure, such as an IV that is not 16 bytes (the AES block size)
            // or an unsupported key length, surfaces as an unchecked IllegalArgumentException that
            // wraps the cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Behaves like the five-argument form with no random source; callers use it when they already
     * hold the IV.
     */
    public static Cipher initCipher(SecretKey key, CrypAlg.Symmetric alg, byte[] iv, boolean encrypt) {
        return initCipher(key, alg, null, iv, encrypt);
    }

    /**
     * @return la llave seguida del IV del cifrador
     */
    public static byte[] getSecretKeyArray(SecretKey key, Cipher cipher) {
        // The cipher must be initialised in CBC so that getIV returns the IV. Example: a 32-byte
        // AES-256 key and a 16-byte IV give a 48-byte array, with the key in bytes 0..31 and the
        // IV in bytes 32..47.
        byte[] k = key.getEncoded();
        byte[] iv = cipher.getIV();
        byte[] array = Arrays.copyOf(k, k.length + iv.length);
        System.arraycopy(iv, 0, array, k.length, iv.length);
        return array;
    }

    /**
     * Takes only the first keySize bytes, so the same combined array serves both restore methods;
     * alg must be the one used to build the array, or the split falls at the wrong offset.
     */
    public static SecretKey restoreSecretKey(byte[] array, CrypAlg.Symmetric alg) {
        return new SecretKeySpec(array, 0, alg.keySize, "AES");
    }

    /**
     * Everything after the key is the IV: with AES_128 and a 32-byte array, the IV is bytes
     * 16..31.
     */
    public static byte[] restoreIVArray(byte[] array, CrypAlg.Symmetric alg) {
        return Arrays.copyOfRange(array, alg.keySize, array.length);
    }

    /**
     * Encryption and decryption differ only in the cipher's mode, so both in-memory forms share
     * one transform and hold the whole result in memory.
     */
    public static byte[] encrypt(Cipher cipher, InputStream in) throws IOException {
        return transform(cipher, in);
    }

    public static byte[] decrypt(Cipher cipher, InputStream in) throws IOException {
        return transform(cipher, in);
    }

    public static void decrypt(Cipher cipher, InputStream in, String outFile) throws IOException {
        transform(cipher, in, outFile);
    }

    /**
     * Cifra el archivo en archivo + ".ciph".
     */
    public static boolean encrypt(Cipher cipher, String file) {
        return transform(cipher, file, file + ".ciph");
    }

    /**
     * Descifra el archivo en el mismo nombre sin su última extensión.
     */
    public static boolean decrypt(Cipher cipher, String file) {
        // Keeps the name up to its last dot, so doc.pdf.ciph becomes doc.pdf; a name with no dot
        // makes lastIndexOf return -1 and substring throw.
        return transform(cipher, file, file.substring(0, file.lastIndexOf(".")));
    }

    private static byte[] transform(Cipher cipher, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transform(cipher, in, out, null, null);
        return out.toByteArray();
    }

    private static void transform(Cipher cipher, InputStream in, String outFile) throws IOException {
        // The output file is created or truncated, and closing it here also flushes the buffer;
        // the input stream is left for the caller to close.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            transform(cipher, in, out, null, null);
        }
    }

    /**
     * Both files are closed on every path, and any IOException is logged and turned into false.
     */
    private static boolean transform(Cipher cipher, String inFile, String outFile) {
        try (InputStream in = new FileInputStream(inFile)) {
            transform(cipher, in, outFile);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(SymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Cifra el archivo hacia el canal y pasa el texto cifrado al firmador.
     *
     * @param times Acumula milisegundos: 0 cifrado, 1 firma, 2 lectura, 3 escritura
     */
    public static boolean encrypt(Cipher cipher, File file, FileChannel out, SignsAlg signs, long[] times) {
        // The channel is wrapped but never closed here, so it stays open for the caller; a byte
        // count of -1 becomes false.
        return encrypt(cipher, file, Channels.newOutputStream(out), signs, times) >= 0;
    }

    /**
     * Cifra el archivo hacia el stream (sin cerrarlo) y pasa el texto cifrado
     * al firmador.
     *
     * @param times Acumula milisegundos: 0 cifrado, 1 firma, 2 lectura, 3 escritura
     * @return bytes escritos, o -1 si hubo error
     */
    public static long encrypt(Cipher cipher, File file, OutputStream out, SignsAlg signs, long[] times) {
        // Only the input file is closed here; out stays open for the caller.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER)) {
            return transform(cipher, in, out, signs, times);
        } catch (IOException ex) {
            Logger.getLogger(SymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    /**
     * Returns the number of bytes written. Example: encrypting 20000 bytes under PKCS5 padding
     * gives 20016, because a length that is already a multiple of 16 gains a full padding block.
     * Timings are added to times only after doFinal succeeds, so a failure leaves times untouched.
     */
    private static long transform(Cipher cipher, InputStream in, OutputStream out, SignsAlg signs, long[] times) throws IOException {
        long[] nanos = new long[4];
        byte[] buffer = new byte[BUFFER];
        long total = 0;
        long t;
        int read;
        try {
            while (true) {
                t = System.nanoTime();
                read = in.read(buffer);
                nanos[2] += System.nanoTime() - t;
                // Only a read of -1 ends the loop; a read of 0 goes to update and produces no
                // output.
                if (read < 0) {
                    break;
                }
                t = System.nanoTime();
                // update returns null when too few bytes are buffered to complete a 16-byte block;
                // write counts that as zero bytes.
                byte[] data = cipher.update(buffer, 0, read);
                nanos[0] += System.nanoTime() - t;
                total += write(data, out, signs, nanos);
            }
            t = System.nanoTime();
            // doFinal adds padding when encrypting and checks and strips it when decrypting; a
            // wrong key or damaged data then raises a GeneralSecurityException, which is rethrown
            // as IOException.
            byte[] data = cipher.doFinal();
            nanos[0] += System.nanoTime() - t;
            total += write(data, out, signs, nanos);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
        if (times != null) {
            for (int i = 0; i < nanos.length; i++) {
                // Each phase is truncated to whole milliseconds separately, so a phase that took
                // under a millisecond in this call adds nothing.
                times[i] += nanos[i] / 1000000;
            }
        }
        return total;
    }

    private static long write(byte[] data, OutputStream out, SignsAlg signs, long[] nanos) throws IOException {
        if (data == null) {
            return 0;
        }
        long t = System.nanoTime();
        // The signer sees each ciphertext block just before it is written, so its digest covers
        // exactly the bytes that out receives, in the same order.
        if (signs != null) {
            signs.update(data, 0, data.length);
        }
        // Signing time is recorded even without a signer, which then adds only the cost of the
        // null check.
        nanos[1] += System.nanoTime() - t;
        t = System.nanoTime();
        out.write(data);
        nanos[3] += System.nanoTime() - t;
        return data.length;
    }
}
