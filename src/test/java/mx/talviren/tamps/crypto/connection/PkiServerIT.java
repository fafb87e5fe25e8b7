/*
 * Tests the server commands of Client.jar against a PkiServer process started from that same jar,
 * all inside a new folder under the build directory. Setup waits for the server's ready line. For
 * each of two users it then makes a keyring, has the CA sign that user's certificate, imports the
 * certificates and exports the user's certificate. Last, it encrypts a sample document into pkg.
 * Each client command runs as its own process, and the tests judge the command only by its printed
 * output, often by the last token.
 */
package mx.talviren.tamps.crypto.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client.jar's server commands against the PKI stand-in (port 8443, as TClientComments fixes it). */
class PkiServerIT {

    /**
     * Build directory from the build.dir system property, defaulting to target. Client.jar is read
     * from here.
     */
    static final String BUILD = System.getProperty("build.dir", "target");
    /**
     * Suffix added to each CN when the CA signs. Subjects are later compared as "CN=" + user + DN.
     */
    static final String DN = ",OU=Lab,O=Uni,L=Victoria,ST=Tamaulipas,C=MX";
    /**
     * Server address and CA keystore arguments. with() places them after a signing or CA command.
     */
    static final String[] CA = {"-server", "127.0.0.1", "-keystore", "pki/CA.jks", "-passwd", "capass123"};
    static File dir;
    static Process server;

    /**
     * Runs Client.jar with the current JVM's java binary, in the test folder, and returns
     * everything it printed. Stderr is merged into the output so error messages reach the
     * assertions. The output is read fully before waitFor so a full pipe cannot stall the child.
     * The exit code is not checked.
     */
    static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar",
                new File(BUILD, "Client.jar").getAbsolutePath()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /**
     * Appends the server address and the user's own keyring and password to a command. For user u
     * these are u.keyring and u + "pass".
     */
    static String[] as(String user, String... args) {
        List<String> l = new ArrayList<>(List.of(args));
        l.addAll(List.of("-server", "127.0.0.1", "-keyring", user + ".keyring", "-passwd", user + "pass"));
        return l.toArray(new String[0]);
    }

    /**
     * Puts b in front of a. For example, with(CA, "-sign2", ...) yields the -sign2 arguments
     * first, then the CA arguments.
     */
    static String[] with(String[] a, String... b) {
        List<String> l = new ArrayList<>(List.of(a));
        l.addAll(0, List.of(b));
        return l.toArray(new String[0]);
    }

    @BeforeAll
    static void start() throws Exception {
        // Deleted and recreated so that files from an earlier run cannot satisfy the assertions.
        dir = new File(BUILD, "pki-it");
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(BUILD, "Client.jar").getAbsolutePath(), "standin.pki.PkiServer", "pki/CA.jks", "capass123")
                .directory(dir).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its ready line, so that no client command runs before the
        // server accepts connections.
        for (String l = r.readLine(); !l.startsWith("PKI stand-in on"); l = r.readLine()) {
        }
        // Order matters per user. -keygen writes the .csr that -sign2 signs. -getpubliccert
        // fetches CA.cer, which -importcert needs. -pubcert then exports u.cer, which other tests
        // read.
        for (String u : new String[]{"alice", "bob"}) {
            run("-keygen", "-alias", u, "-passwd", u + "pass", "-path", ".", "-dname", "CN=" + u);
            run(with(CA, "-sign2", "-alias", "ca", "-request", u + ".csr", "-dname", "CN=" + u + DN, "-out", "./"));
            run(with(CA, "-getpubliccert", "-out", "."));
            run("-importcert", "-alias", u, "-keyspath", ".", "-passwd", u + "pass", "-cacert", "CA.cer", "-usercert", u + ".cer");
            run("-pubcert", "-keyring", u + ".keyring", "-passwd", u + "pass", "-out", "./");
        }
        Files.writeString(dir.toPath().resolve("doc.txt"), "documento de prueba");
        new File(dir, "pkg").mkdirs();
        // Produces pkg/doc.txt.zip. The upload and checkfile tests read this package.
        run("-crypt", "-file", "doc.txt", "-keyring", "alice.keyring", "-passwd", "alicepass", "-policy", "Lab", "-out", "pkg");
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    @Test
    void checkCertTellsCaSignedFromSelfSigned() throws Exception {
        // bob.cer was signed by the CA during setup, so it checks true. The carol certificate
        // below comes only from -keygen and -pubcert, is never signed, and checks false.
        assertTrue(run(as("alice", "-checkcert", "-file", "bob.cer")).trim().endsWith("true"));
        run("-keygen", "-alias", "carol", "-passwd", "carolpass", "-path", ".", "-dname", "CN=carol");
        run("-pubcert", "-keyring", "carol.keyring", "-passwd", "carolpass", "-out", "./");
        assertTrue(run(as("alice", "-checkcert", "-file", "carol.cer")).trim().endsWith("false"));
        // Removing CA.cer first means its presence afterwards proves the server sent it again.
        new File(dir, "CA.cer").delete();
        run(as("bob", "-getpubliccert", "-out", "."));
        assertTrue(new File(dir, "CA.cer").isFile());
    }

    @Test
    void uploadThenDownloadGivesSameBytes() throws Exception {
        // The upload prints the document id. Trimmed, it is the -idd value for the download by the
        // other user.
        String id = run(as("alice", "-upload", "-file", "pkg/doc.txt.zip")).trim();
        new File(dir, "got").mkdirs();
        run(as("bob", "-download", "-idd", id, "-out", "got"));
        assertArrayEquals(Files.readAllBytes(dir.toPath().resolve("pkg/doc.txt.zip")),
                Files.readAllBytes(dir.toPath().resolve("got/doc.txt.zip")));
    }

    @Test
    void checkFileWithServerBothModes() throws Exception {
        new File(dir, "bad").mkdirs();
        Path bad = dir.toPath().resolve("bad/doc.txt.zip");
        Files.copy(dir.toPath().resolve("pkg/doc.txt.zip"), bad);
        // Opens the copied zip as a file system. Closing it in try-with-resources writes the
        // changed entry back into the zip before checkfile reads it.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + bad.toUri()), new HashMap<>())) {
            byte[] c = Files.readAllBytes(fs.getPath("doc.txt.ciph"));
            // Flipping the lowest bit of the first ciphertext byte is enough to make the tampered
            // copy differ from the original.
            c[0] ^= 1;
            Files.write(fs.getPath("doc.txt.ciph"), c);
        }
        // Both modes must accept the untouched package and reject the tampered one.
        for (String mode : new String[]{"hash", "file"}) {
            assertTrue(run(as("bob", "-checkfile", "-file", "pkg/doc.txt.zip", "-mode", mode)).trim().endsWith("true"));
            assertTrue(run(as("bob", "-checkfile", "-file", "bad/doc.txt.zip", "-mode", mode)).trim().endsWith("false"));
        }
    }

    @Test
    void userListMatchesDnFields() throws Exception {
        // A filter naming two DN fields matches both signed users. A CN filter alone must leave
        // the other user out.
        String all = run(as("alice", "-getuserlist", "-dname", "OU=Lab, C=MX"));
        assertTrue(all.contains("CN=alice" + DN) && all.contains("CN=bob" + DN), all);
        assertFalse(run(as("alice", "-getuserlist", "-dname", "CN=bob")).contains("CN=alice"));
    }

    @Test
    void abeKeyUploadedByOwnerIsFetchedByUser() throws Exception {
        // The data owner makes an ABE private key with attribute Lab for the holder of bob.cer.
        // The exact bytes uploaded must be the bytes that user later downloads by naming the
        // owner's certificate.
        run("-privabe", "-keyring", "alice.keyring", "-atributes", "Lab", "-cert", "bob.cer", "-out", "./");
        byte[] key = Files.readAllBytes(dir.toPath().resolve("alice.abe.priv.ciph"));
        assertTrue(run(as("alice", "-uploadabe", "-abekey", "alice.abe.priv.ciph", "-certu", "bob.cer")).contains("true"));
        new File(dir, "keys").mkdirs();
        run(as("bob", "-getabe", "-certdo", "alice.cer", "-out", "keys"));
        assertArrayEquals(key, Files.readAllBytes(dir.toPath().resolve("keys/alice.abe.priv.ciph")));
    }

    @Test
    void testAnswersCallerSubjectAndWrongPasswordIsRefused() throws Exception {
        assertTrue(run(as("bob", "-test")).contains("CN=bob" + DN));
        // With a wrong password the output must mention the password and must not reveal the
        // subject.
        String refused = run("-test", "-server", "127.0.0.1", "-keyring", "bob.keyring", "-passwd", "wrongpass");
        assertTrue(refused.contains("password") && !refused.contains("CN=bob"), refused);
    }
}
