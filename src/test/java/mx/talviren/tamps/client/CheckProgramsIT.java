/*
 * Runs Client.jar's check programs as child JVMs whose working folder is a fresh checks-it folder
 * under build.dir. Files one program writes there can be read by a later one. checkPrograms first
 * builds alice's key files from a generated keyring, then runs the symmetric, asymmetric, CP-ABE
 * and SHA checks. excecutor checks the shape of the timing CSV that Excecutor writes. A separate
 * test checks that StandarIO.readFile throws EOFException on a truncated size line.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The crypto library's own check programs and Excecutor, run from Client.jar
 * in a working folder under build.dir.
 */
class CheckProgramsIT {

    static final String BUILD = System.getProperty("build.dir");
    static final File DIR = new File(BUILD, "checks-it");

    @BeforeAll
    static void folder() throws Exception {
        // The folder is wiped once before all tests, so files from an earlier build cannot satisfy
        // the file checks.
        FileUtils.deleteDirectory(DIR);
        DIR.mkdirs();
    }

    /** @return stdout and stderr of the class run from Client.jar */
    static String[] run(String cls, String... args) throws Exception {
        // stderr goes to a file rather than a pipe, so the child cannot block on a full error pipe
        // while stdout is read to its end; each call overwrites err.txt.
        File err = new File(DIR, "err.txt");
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(BUILD, "Client.jar").getAbsolutePath(), cls);
        pb.command().addAll(List.of(args));
        Process p = pb.directory(DIR).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes());
        // stdout is read to its end before waitFor, and any non-zero exit status fails the test.
        assertEquals(0, p.waitFor());
        return new String[]{out, Files.readString(err.toPath())};
    }

    @Test
    void checkPrograms() throws Exception {
        byte[] pdf = new byte[300000];
        new Random(9).nextBytes(pdf);
        Files.write(new File(DIR, "file.pdf").toPath(), pdf);
        // alice.keys with the password "alice" (keytool wants 6 characters) and her certificate
        run("mx.talviren.tamps.client.TClient", "-keygen", "-alias", "alice", "-passwd", "alice1", "-path", ".");
        // The keygen output alice.keyring is a zip; its alice.jks entry is loaded straight from
        // the zip as a PKCS12 store with the password alice1.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (ZipFile zip = new ZipFile(new File(DIR, "alice.keyring"))) {
            ks.load(zip.getInputStream(zip.getEntry("alice.jks")), "alice1".toCharArray());
        }
        Key key = ks.getKey("alice", "alice1".toCharArray());
        Certificate cert = ks.getCertificate("alice");
        KeyStore out = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store to receive alice's key and certificate chain.
        out.load(null, null);
        out.setKeyEntry("alice", key, "alice".toCharArray(), new Certificate[]{cert});
        try (FileOutputStream fos = new FileOutputStream(new File(DIR, "alice.keys"))) {
            out.store(fos, "alice".toCharArray());
        }
        // The certificate is written in its DER encoding.
        Files.write(new File(DIR, "aliceCert.cert").toPath(), cert.getEncoded());

        // the key with dep:students decrypts
        assertTrue(run("mx.talviren.tamps.client.testCPABE")[0].contains("Son iguales"));
        String[] sym = run("mx.talviren.tamps.client.TestSymmetric");
        assertTrue(sym[0].contains("successfully encrypted") && sym[0].contains("successfully decrypted"));
        // The ciphertext must be longer than the 300000-byte input, and file.pdf must still hold
        // its original bytes afterwards.
        assertTrue(new File(DIR, "file.pdf.ciph").length() > pdf.length);
        assertArrayEquals(pdf, Files.readAllBytes(new File(DIR, "file.pdf").toPath()));
        assertTrue(run("mx.talviren.tamps.client.testAsymmetric")[0].contains("Son iguales"));
        // TestSHA only has to exit with status 0, which run asserts.
        run("mx.talviren.tamps.client.TestSHA");
    }

    @Test
    void framedReadStopsAtEndOfStream() {
        // the peer closes before the size line ends
        assertThrows(EOFException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> StandarIO.readFile(new ByteArrayInputStream("12".getBytes()))));
    }

    @Test
    void excecutor() throws Exception {
        new File(DIR, "run/keys/bob").mkdirs();
        new File(DIR, "TIMES_TEST").mkdirs();
        // bob's keyring is made under run/keys/bob, and TIMES_TEST is created before Excecutor
        // runs; the run must leave TIMES_TEST/log_zip.csv behind.
        run("mx.talviren.tamps.client.TClient", "-keygen", "-alias", "bob", "-passwd", "bob123", "-path", "run/keys/bob");
        run("mx.talviren.tamps.client.Excecutor");
        List<String> log = Files.readAllLines(new File(DIR, "TIMES_TEST/log_zip.csv").toPath());
        // The log must have 41 lines. Line index 7 holds CRYPT,TOTAL, twice, once at its start and
        // once after a column break. The last line holds the 8Mb and 16Mb file-size labels side by
        // side.
        assertEquals(41, log.size());
        assertTrue(log.get(7).startsWith("CRYPT,TOTAL,") && log.get(7).contains(",CRYPT,TOTAL,"));
        assertEquals(",FILE SIZE,8Mb,,FILE SIZE,16Mb", log.get(40));
    }
}
