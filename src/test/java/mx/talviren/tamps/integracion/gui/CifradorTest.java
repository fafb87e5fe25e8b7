/*
 * Drives Cifrador end to end in a new folder under build.dir. It makes two keyrings and exports
 * one certificate. It then issues ABE private keys, one wrapped for a certificate holder and one
 * with no certificate. Finally it round-trips a random payload both in memory and through files,
 * and checks that a key whose attributes miss the policy gets null. A second test checks that
 * Prueba masks the password when it prints a command.
 */
package mx.talviren.tamps.integracion.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Communication.Stats;

import idalauncher.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class CifradorTest {

    @Test
    void encryptedPackagesRoundTrip() throws Exception {
        File dir = new File(System.getProperty("build.dir"), "cifrador-test");
        FileUtils.deleteDirectory(dir);
        String d = dir.getPath() + File.separator;
        Cifrador c = new Cifrador();
        // One keyring is made with an explicit DN and the other with the overload that takes none.
        c.keyGen("alice", "alicepw", d, "CN=alice");
        c.keyGen("bob", "bobpw123", d);
        c.exportPublicCert(d + "bob.keyring", "bob", "bobpw123", d);
        // Issues attributes from the first keyring for the holder of bob.cer, writing
        // alice.abe.priv.ciph. The next call opens that file with bob's keyring and yields
        // alice.abe.priv in the same folder.
        c.genPrivateKeys(d + "alice.keyring", "\"name:bob dep:x\"", d + "bob.cer", d);
        c.getPrivateABE(d + "bob.keyring", "bob", "bobpw123", d + "alice.abe.priv.ciph");
        new File(dir, "carol").mkdir();
        // With no certificate, the key is written into the carol folder. It has only name:carol,
        // so it cannot meet name:bob and dep:x.
        c.genPrivateKeys(d + "alice.keyring", "name:carol", null, d + "carol" + File.separator);
        new File(dir, "work.v2").mkdir();
        // A folder name containing a dot must still receive the key, at the returned path.
        assertTrue(new File(c.genPrivateKeys(d + "alice.keyring", "name:bob", d + "bob.cer", d + "work.v2/")).exists());
        byte[] data = new byte[100000];
        new Random(5).nextBytes(data);
        // One Stats object is passed to every encrypt and decrypt call below.
        Stats st = new Stats();

        // in memory, as Communication_2 uses it
        ByteArrayInOutputStream pkg = c.encryptFile(new ByteArrayInputStream(data), "doc.pdf", data.length,
                "\"name:bob and dep:x\"", d + "alice.keyring", "alicepw", st);
        // The package is read from its start a second time for the failing decryption that
        // follows.
        assertArrayEquals(data, c.decryptFile2(pkg.getInputStream(), d + "alice.abe.priv", d, "doc.pdf", st).readAllBytes());
        // carol's attributes do not meet the policy
        assertNull(c.decryptFile2(pkg.getInputStream(), d + "carol/alice.abe.priv", d, "doc.pdf", st));

        // through files
        Files.write(Paths.get(d + "doc.pdf"), data);
        // Returns the path of the zip written into d. decryptFile then returns the path of the
        // recovered file under out.
        String zip = c.encryptFile(d + "doc.pdf", "name:bob", d + "alice.keyring", "alicepw", d, st);
        String out = c.decryptFile(zip, d + "alice.abe.priv", d + "out", "doc.pdf", st);
        assertArrayEquals(data, Files.readAllBytes(Paths.get(out)));
        try (InputStream in = new FileInputStream(zip)) {
            // The stream overload must give the same bytes as the path overload.
            out = c.decryptFile(in, d + "alice.abe.priv", d + "out2", "doc.pdf", st);
        }
        assertArrayEquals(data, Files.readAllBytes(Paths.get(out)));
    }

    @Test
    void pruebaPrintsTheCommandWithoutThePassword() {
        // System.out is swapped to capture the printed command. It is restored in finally even if
        // keyGen throws, so later output is not lost.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Prueba().keyGen("dave", "davepw99", System.getProperty("build.dir"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("-keygen -alias dave -passwd **** -path"), printed.toString());
        assertFalse(printed.toString().contains("davepw99"), printed.toString());
    }
}
