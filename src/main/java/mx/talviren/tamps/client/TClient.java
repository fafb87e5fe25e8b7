package mx.talviren.tamps.client;

import Communication.Stats;

import idalauncher.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CPABEAlg;
import mx.talviren.tamps.crypto.Constants;
import mx.talviren.tamps.crypto.SignsAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;
import mx.talviren.tamps.crypto.Utils;
import mx.talviren.tamps.zip.ZipFile2;

/**
 * El cliente (línea de comandos de TClientComments) con las formas que usa la
 * GUI, que reportan sus tiempos a Stats.
 */
public class TClient extends TClientComments {

    /**
     * Cifra el archivo en outPath/<nombre>.zip.
     */
    public void doCrypt(String inputFilePath, String keyRingPath, char[] passwd, String policy,
            byte[] metadata, byte[] anotations, String outPath, PrintStream out, Stats st) {
        ArrayList<String> salida = new ArrayList<>();
        TClientComments.doCrypt(inputFilePath, keyRingPath, passwd, policy, metadata, anotations, outPath, out, 0, salida);
        for (String line : salida) {
            String[] f = line.split(",");
            st.sendTimes(f[0] + "_" + f[1], Long.parseLong(f[2]));
        }
    }

    /**
     * Descifra el paquete en outPath/<oName sin extensión>.tar.gz.
     */
    public void doDecrypt(String ciphFilePath, String privABEKeyPath, String outPath, String oName, PrintStream out, Stats st) {
        try (InputStream in = new FileInputStream(ciphFilePath)) {
            doDecrypt2(in, oName, privABEKeyPath, outPath, out, st);
        } catch (IOException ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cifra el stream y arma el paquete en memoria (entrada name.ciph).
     *
     * @param size Tamaño esperado, para reservar memoria
     * @return el paquete, o null si ocurre un error
     */
    public static ByteArrayInOutputStream doCrypt2(InputStream in, String name, long size, String keyRingPath,
            char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, Stats st) {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        try {
            long t1 = System.currentTimeMillis();
            ZipFile2 keys = new ZipFile2(keyringFile);
            byte[] abePublic;
            Key priKey;
            byte[] cert;
            try {
                abePublic = keys.getEntryByteArray(alias + ".abe.pub");
                priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
                cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
            } finally {
                keys.close();
            }
            SecretKey key = SymmetricAlg.generateSymmKey(Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(key, Constants.symAlg, new SecureRandom(), null, true);
            SignsAlg signsAlg = new SignsAlg(AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom()));
            long t2 = System.currentTimeMillis();
            st.sendTimes("CRYPT_KEY_GENERATION", t2 - t1);
            t1 = t2;
            byte[] ciph = SymmetricAlg.encrypt(symCipher, in);
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            st.sendTimes("CRYPT_CIPHER", t2 - t1);
            t1 = t2;
            signsAlg.update(Utils.byteArrayToInputStream(ciph));
            signsAlg.update(Utils.byteArrayToInputStream(ciphAnotation));
            byte[] sign = signsAlg.getSign();
            t2 = System.currentTimeMillis();
            st.sendTimes("CRYPT_SIGN", t2 - t1);
            t1 = t2;
            byte[] ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
            t2 = System.currentTimeMillis();
            st.sendTimes("CRYPT_CPABE-CRYPT", t2 - t1);
            t1 = t2;
            ByteArrayInOutputStream baios = new ByteArrayInOutputStream((int) Math.max(size * 1.02, ciph.length + 65536));
            ZipOutputStream zos = new ZipOutputStream(baios);
            zos.setLevel(0);
            putEntry(zos, name + ".ciph", ciph);
            putEntry(zos, "sym.key.abe", ciphKey);
            putEntry(zos, "pub.key.abe", abePublic);
            putEntry(zos, "metadata", metadata);
            putEntry(zos, "com_1_" + alias + "/anotation", ciphAnotation);
            putEntry(zos, "com_1_" + alias + "/sign", sign);
            putEntry(zos, "com_1_" + alias + "/cert", cert);
            zos.close();
            t2 = System.currentTimeMillis();
            st.sendTimes("CRYPT_ADD_PACKAGE", t2 - t1);
            return baios;
        } catch (Exception ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private static void putEntry(ZipOutputStream zos, String name, byte[] data) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * Descifra el paquete leído del stream; también escribe el resultado en
     * outPath/<oName sin extensión>.tar.gz.
     *
     * @return los bytes descifrados, o null si ocurre un error (p.ej. la llave
     * no cumple la política)
     */
    public static ByteArrayInputStream doDecrypt2(InputStream in, String oName, String privABEKeyPath, String outPath, PrintStream out, Stats st) {
        try {
            long t1 = System.currentTimeMillis();
            byte[] pubKeyABE = null;
            byte[] symKeyArray = null;
            byte[] mainf = null;
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals("pub.key.abe")) {
                    pubKeyABE = zis.readAllBytes();
                } else if (ze.getName().equals("sym.key.abe")) {
                    symKeyArray = zis.readAllBytes();
                } else if (ze.getName().endsWith(".ciph")) {
                    mainf = zis.readAllBytes();
                }
            }
            long t2 = System.currentTimeMillis();
            st.sendTimes("DECRYPT_READ", t2 - t1);
            t1 = t2;
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
            t2 = System.currentTimeMillis();
            st.sendTimes("DECRYPT_CPABE", t2 - t1);
            t1 = t2;
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);
            byte[] plain = SymmetricAlg.decrypt(symCipher, Utils.byteArrayToInputStream(mainf));
            t2 = System.currentTimeMillis();
            st.sendTimes("DECRYPT_CIPHER", t2 - t1);
            if (outPath != null) {
                int dot = oName.lastIndexOf(".");
                File dir = new File(outPath);
                dir.mkdirs();
                Utils.writeArryToFile(new File(dir, (dot < 0 ? oName : oName.substring(0, dot)) + ".tar.gz").getPath(), plain);
            }
            return new ByteArrayInputStream(plain);
        } catch (Exception ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
