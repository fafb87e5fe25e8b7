/*
 * Drives Client.jar through java -jar in a fresh clientjar-it folder, the way its users run it.
 * The single test makes keyrings, has a keytool-made CA sign both users' requests, and imports the
 * result. It issues and unwraps attribute keys, encrypts under a policy, then decrypts with a
 * matching and a non-matching key. Last it adds an annotation and checks the package signature
 * before and after tampering. The commands share that folder and run in a fixed order, each
 * reading files an earlier one left. run returns only trimmed stdout and ignores the exit status,
 * so failures show up as missing files or printed results.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Client.jar's local commands, run as its users run them, in a working folder
 * under build.dir.
 */
class ClientJarIT {

    static final String BUILD = System.getProperty("build.dir");
    static final File DIR = new File(BUILD, "clientjar-it");

    /**
     * stderr is inherited by the test JVM, and stdout is read to its end and trimmed before
     * waitFor; the exit status is not checked.
     */
    static String run(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-jar");
        cmd.add(new File(BUILD, "Client.jar").getAbsolutePath());
        cmd.addAll(java.util.List.of(args));
        Process p = new ProcessBuilder(cmd).directory(DIR).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(DIR, name).toPath());
    }

    /**
     * Parses the X.509 certificate file of that name in DIR and closes the stream before
     * returning.
     */
    static X509Certificate cert(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(DIR, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    void localCommands() throws Exception {
        // The folder is wiped at the start of the test itself, so it begins with no keyrings,
        // requests or packages.
        FileUtils.deleteDirectory(DIR);
        DIR.mkdirs();
        run("-keygen", "-alias", "alice", "-passwd", "alicepw", "-path", ".", "-dname", "CN=alice");
        run("-keygen", "-alias", "bob", "-passwd", "bobpw123", "-path", ".", "-dname", "CN=bob");
        // A CA made by keytool signs bob's request; bob imports the answer
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ca",
                "-keyalg", "RSA", "-keystore", "ca.jks", "-storepass", "capass1", "-dname", "CN=Test CA")
                .directory(DIR).start().waitFor();
        // Later steps read bob.cer and CA.cer from the output folder ., and the signed certificate
        // is valid for 30 days.
        run("-sign", "-keystore", "ca.jks", "-alias", "ca", "-passwd", "capass1", "-request", "bob.csr",
                "-dname", "CN=bob, O=Org", "-validity", "30", "-out", ".");
        // each certificate the CA signs gets its own serial
        run("-sign", "-keystore", "ca.jks", "-alias", "ca", "-passwd", "capass1", "-request", "alice.csr",
                "-dname", "CN=alice", "-validity", "30", "-out", ".");
        assertNotEquals(cert("bob.cer").getSerialNumber(), cert("alice.cer").getSerialNumber());
        // a failed import (wrong password) keeps bob's certificates for another try
        run("-importcert", "-alias", "bob", "-keyspath", ".", "-passwd", "wrongpw1", "-cacert", "CA.cer", "-usercert", "bob.cer");
        // Both files must survive the failed import because the next call reuses them unchanged.
        assertTrue(new File(DIR, "bob.cer").exists() && new File(DIR, "CA.cer").exists());
        run("-importcert", "-alias", "bob", "-keyspath", ".", "-passwd", "bobpw123", "-cacert", "CA.cer", "-usercert", "bob.cer");
        // -pubcert writes bob.cer into ., replacing the CA-signed copy; an issuer of CN=Test CA
        // shows that the keyring now holds the imported certificate.
        run("-pubcert", "-keyring", "bob.keyring", "-passwd", "bobpw123", "-out", "./");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(new File(DIR, "bob.cer")));
        assertEquals("CN=Test CA", cert.getIssuerX500Principal().getName());
        // alice gives bob a key (ciphered for his certificate) and carol one in clear
        run("-privabe", "-keyring", "alice.keyring", "-atributes", "\"name:bob dep:students\"", "-cert", "bob.cer", "-out", "./");
        run("-getprivabe", "-keyring", "bob.keyring", "-passwd", "bobpw123", "-abekey", "alice.abe.priv.ciph");
        // The unwrapped key is renamed to bob.abe so that carol's clear key, issued next, can take
        // the name alice.abe.priv without overwriting it.
        assertTrue(new File(DIR, "alice.abe.priv").renameTo(new File(DIR, "bob.abe")));
        run("-privabe", "-keyring", "alice.keyring", "-atributes", "name:carol dep:teacher", "-out", "./");

        byte[] doc = new byte[200000];
        new Random(3).nextBytes(doc);
        Files.write(new File(DIR, "doc.pdf").toPath(), doc);
        new File(DIR, "pkg").mkdir();
        // The -meta and -anot values come back later as the metadata item and as the item named
        // after the author alias alice.
        run("-crypt", "-file", "doc.pdf", "-keyring", "alice.keyring", "-passwd", "alicepw",
                "-policy", "\"dep:students and name:bob\"", "-out", "pkg", "-meta", "meta", "-anot", "note");
        // wrong password: no package
        run("-crypt", "-file", "doc.pdf", "-keyring", "bob.keyring", "-passwd", "wrongpw", "-policy", "name:bob", "-out", ".");
        // The check is made in ., not pkg, because pkg already holds the package made by the call
        // above.
        assertFalse(new File(DIR, "doc.pdf.zip").exists());

        // bob.abe carries dep:students and name:bob, so it meets the policy; the plaintext lands
        // in . as doc.pdf.ciph.
        run("-decrypt", "-file", "pkg/doc.pdf.zip", "-abekey", "bob.abe", "-out", ".");
        assertArrayEquals(doc, read("doc.pdf.ciph"));
        // carol's attributes do not meet the policy
        new File(DIR, "carol").mkdir();
        // alice.abe.priv now holds carol's clear key, with dep:teacher and name:carol.
        run("-decrypt", "-file", "pkg/doc.pdf.zip", "-abekey", "alice.abe.priv", "-out", "carol");
        assertFalse(new File(DIR, "carol/doc.pdf.ciph").exists());

        assertEquals("true", run("-checkfile", "-file", "pkg/doc.pdf.zip"));
        run("-addannotation", "-file", "pkg/doc.pdf.zip", "-keyring", "bob.keyring", "-passwd", "bobpw123", "-abekey", "bob.abe", "-anot", "seen");
        // checkfile must still print true after bob's annotation is added to the package.
        assertEquals("true", run("-checkfile", "-file", "pkg/doc.pdf.zip"));
        HashMap<String, byte[]> items = new HashMap<>();
        // getMainDocument opens the package with bob.abe, and each item is stored by name:
        // document, metadata, and one annotation per author alias.
        for (Item item : TClientComments.getMainDocument(new File(DIR, "pkg/doc.pdf.zip").getPath(), new File(DIR, "bob.abe").getPath())) {
            items.put(item.name, item.data.readAllBytes());
        }
        assertArrayEquals(doc, items.get("document"));
        assertEquals("meta", new String(items.get("metadata")));
        assertEquals("note", new String(items.get("alice")));
        assertEquals("seen", new String(items.get("bob")));

        // the content altered: the signature no longer holds
        Path pkg = new File(DIR, "pkg/doc.pdf.zip").toPath();
        // Opening the package as a NIO zip file system lets one entry be rewritten in place;
        // closing it writes the changed archive back to disk.
        try (FileSystem fs = FileSystems.newFileSystem(pkg, Map.of())) {
            Path ciph = fs.getPath("/doc.pdf.ciph");
            byte[] b = Files.readAllBytes(ciph);
            // Flips the lowest bit of byte 100, a one-bit change inside the ciphertext entry.
            b[100] ^= 1;
            Files.write(ciph, b);
        }
        assertEquals("false", run("-checkfile", "-file", "pkg/doc.pdf.zip"));
    }
}
