/*
 * Runs the attribute-based encryption tool through a whole exchange using files under client. It
 * makes two keyrings and exports the second user's public certificate. A keytool-made RSA CA signs
 * that user's request, and the user is issued an attribute key ciphered for that certificate,
 * which it then unwraps. A random document is encrypted under a policy and decrypted with that
 * key. Each step reads files an earlier one wrote, so the calls must stay in this order.
 */
package Security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ABEDIT {

    @Test
    void keysSignedCertPrivateAbeKeyWithSpacesThenCryptAndDecrypt() throws Exception {
        new File("client/keys/zpublic").mkdirs();
        new File("client/out").mkdirs();
        // Copies Client.jar from the folder named by the build.dir system property into client,
        // replacing any copy left by an earlier run.
        Files.copy(new File(System.getProperty("build.dir"), "Client.jar").toPath(), new File("client/Client.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ABED abed = new ABED();
        abed.keyGen("alice", "alicepw", "client/keys");
        abed.keyGen("bob", "bobpw123", "client/keys");
        abed.publicCert("client/keys/bob/bob.keyring", "bob", "bobpw123", "client/keys/zpublic/");
        // The old CA store is removed first because keytool -genkeypair refuses an alias that
        // already exists, so a leftover ca.jks would keep an old key under alias ca.
        new File("client/keys/ca/ca.jks").delete();
        new File("client/keys/ca").mkdirs();
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keystore", "client/keys/ca/ca.jks",
                "-storepass", "capass1", "-dname", "CN=Test CA").inheritIO().start().waitFor();
        abed.sign("client/keys/ca/ca.jks", 365, "ca", "capass1", "client/keys/bob/bob.csr", "CN=bob, O=Org", "client/keys/ca");
        try (InputStream in = new FileInputStream("client/keys/ca/bob.cer")) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            assertTrue(cert.getSubjectX500Principal().getName().contains("O=Org"));
        }
        // The quoted attribute list, double space included, is passed as one argument; the
        // ciphered key lands in bob's folder, where the next call reads it as alice.abe.priv.ciph.
        abed.genPrivateKeys("client/keys/alice/alice.keyring", "\"name:bob stu:studen  grp:101\"",
                "client/keys/zpublic/bob.cer", "client/keys/bob/");
        abed.getPrivateABE("client/keys/bob/bob.keyring", "bobpw123", "client/keys/bob/alice.abe.priv.ciph");
        byte[] doc = new byte[5000];
        new Random(1).nextBytes(doc);
        Files.write(new File("client/doc.pdf").toPath(), doc);
        // The policy asks for grp:101 and name:bob, both among the attributes issued above, so the
        // unwrapped key can meet it.
        abed.encryptFile("client/doc.pdf", "\"grp:101 and name:bob\"", "client/keys/alice/alice.keyring", "alicepw", "client/out");
        abed.decryptFile("client/out/doc.pdf.zip", "client/keys/bob/alice.abe.priv", "client");
        // The decrypted bytes are read from client/doc.pdf.ciph, under the output folder client
        // given to decryptFile, and must equal the 5000 seeded random bytes.
        assertArrayEquals(doc, Files.readAllBytes(new File("client/doc.pdf.ciph").toPath()));
    }
}
