/*
 * Integration tests that copy stub files into a scratch folder under the build directory and start
 * the gateway as a separate Java process on a free port. They then drive the client programs
 * against that gateway. start runs Client.jar's -keygen and -pubcert commands, waits for the
 * gateway's port, registers and logs in the first account, and publishes the docs catalog; every
 * test relies on that state. Each test launches a child JVM through run, with the test classpath
 * and WORK as working folder, so relative paths such as config.db resolve there. Several tests run
 * this class's main with a job name. A child that exits with anything but 0, or runs over three
 * minutes, fails the calling test with the child's output as the message.
 */
package Communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalmeBex.SIDA;
import com.beltadex.Raid5;
import com.database.DataBase;
import com.database.FileDB;
import com.pelroro.Raid0;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.talviren.tamps.integracion.gui.Cifrador;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs over the gateway stand-in and the dispersal tools, in a copy of stubs/ under build.dir. The
 * code reaches config.db, Dispersal/, pubcerts/ and the tools relative to its working folder, so
 * the library chains run in a child JVM there (main) and the programs run as their users run them.
 */
class GatewayIT {

    /**
     * build.dir defaults to target, resolved against the current directory; Client.jar and the
     * compiled classes are taken from there.
     */
    static final Path BUILD = Paths.get(System.getProperty("build.dir", "target")).toAbsolutePath();
    static final File WORK = BUILD.resolve("gateway-it").toFile();
    /**
     * Holds host:port, set once in start and read by every test and passed to the child jobs.
     */
    static String ip;
    /**
     * Holds the login result of the first account; both values are passed on as the first two
     * arguments of the client programs.
     */
    static String[] tokens;
    static Process gateway;

    @BeforeAll
    static void start() throws Exception {
        // Deleting the folder first gives each run a fresh copy, so uploads and fragment files
        // from an earlier run do not carry over.
        FileUtils.deleteDirectory(WORK);
        // Each stub entry is copied as a directory tree or as a single file, depending on what
        // exists under basedir/stubs.
        for (String f : new String[] { "config.db", "writer", "sida", "multipipeline", "pubcerts", "downloads" }) {
            Path from = Paths.get(System.getProperty("basedir", "."), "stubs", f);
            if (from.toFile().isDirectory()) {
                FileUtils.copyDirectory(from.toFile(), new File(WORK, f));
            } else {
                FileUtils.copyFile(from.toFile(), new File(WORK, f));
            }
        }
        // Binding port 0 makes the system pick a free port, which is closed again at once so the
        // gateway can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            ip = "127.0.0.1:" + s.getLocalPort();
        }
        File cfg = new File(WORK, "config.db");
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("127.0.0.1:8080", ip));
        new File(WORK, "gateway/certs").mkdirs();
        // Both commands run in WORK; the second writes into gateway/certs/, which the mkdirs call
        // above created.
        run("-jar", BUILD + "/Client.jar", "-keygen", "-alias", "alice", "-passwd", "alice123", "-path", ".");
        run("-jar", BUILD + "/Client.jar", "-pubcert", "-keyring", "alice.keyring", "-alias", "alice", "-passwd",
                "alice123", "-out", "gateway/certs/");
        // The gateway receives only the port, runs from BUILD/classes and writes all its output to
        // gateway.log.
        gateway = new ProcessBuilder(java(), "-cp", BUILD + "/classes", "standin.gateway.Gateway", ip.split(":")[1])
                .directory(WORK).redirectErrorStream(true).redirectOutput(new File(WORK, "gateway.log")).start();
        // Polls every 100 ms, for up to about ten seconds, until a TCP connect succeeds; if it
        // never succeeds, the registration below fails instead.
        for (int i = 0; i < 100 && !open(); i++) {
            Thread.sleep(100);
        }
        // The registration is a plain HTTP GET whose answer is not read; the stream is closed at
        // once.
        new URL("http://" + ip + "/register.php?nameuser=alice&password=alice123").openStream().close();
        tokens = Communication_2.login(ip, "alice", "alice123");
        // The later uploads and listings all use this docs catalog.
        new Communication_2(tokens[0], tokens[1]).publish(ip, "docs", 1);
    }

    @AfterAll
    static void stop() {
        // destroy asks the gateway process to end but does not wait for it.
        if (gateway != null) {
            gateway.destroy();
        }
    }

    static boolean open() {
        // Any failure to connect, such as a refused connection, counts as not yet open.
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(ip.split(":")[1]))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The child processes use the same Java installation as the test JVM.
     */
    static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Runs java with args in the working folder; gives its output, failing on a non-zero exit or a hang. */
    static String run(String... args) throws Exception {
        // The child receives the test JVM's classpath, so it can load this class and the client
        // programs.
        List<String> cmd = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // Every run writes to the same run.log, which redirectOutput truncates, so only the latest
        // run's output remains.
        File log = new File(WORK, "run.log");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(WORK).redirectErrorStream(true).redirectOutput(log);
        pb.environment().put("SECURITY_CLASSES", BUILD + "/classes");
        Process p = pb.start();
        boolean done = p.waitFor(3, TimeUnit.MINUTES);
        // destroyForcibly does nothing to a process that has already ended and kills one still
        // running after the three-minute wait.
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()));
        // A hang is reported as exit code -1, and the child's whole output becomes the assertion
        // message.
        assertEquals(0, done ? p.exitValue() : -1, out);
        return out;
    }

    @Test
    void webCalls() throws Exception {
        // The web, modes, raid and robotmodes jobs each run in main inside a child JVM started
        // from WORK.
        run(GatewayIT.class.getName(), "web", ip);
    }

    @Test
    void uploadThenDownloadInEveryMode() throws Exception {
        run(GatewayIT.class.getName(), "modes", ip);
    }

    @Test
    void raidRebuildWithTheGatewaySize() throws Exception {
        run(GatewayIT.class.getName(), "raid", ip);
    }

    @Test
    void commandInstanceUploadsAndDownloads() throws Exception {
        String ci = "mx.talviren.tamps.integracion.gui.CommandInstance";
        String keyfile = null;
        // Each row is appended to the fixed upload arguments; only the three-element row also
        // checks that the catalog listing contains the new key.
        for (String[] u : new String[][] { { "single", "true" }, { "ida", "false" }, { "raid", "true" },
                { "single", "false", "fed" } }) {
            List<String> args = new ArrayList<>(List.of(ci, tokens[0], tokens[1], "u", "0.01", "1", "docs", "alice"));
            args.addAll(Arrays.asList(u));
            // The upload's output must contain part=0/ followed by a word, and that word is taken
            // as the uploaded file's key.
            Matcher m = Pattern.compile("part=0/(\\w+)").matcher(run(args.toArray(new String[0])));
            assertTrue(m.find());
            keyfile = m.group(1);
            // The stored name locates both copies for comparison: the original in WORK and the
            // download in WORK/downloads.
            String name = new Communication_2(tokens[0], tokens[1]).getFileInformation(ip, keyfile).getString("namefile");
            if (u.length == 3) {
                assertTrue(new Communication_2(tokens[0], tokens[1]).getFiles(ip, "docs").toString().contains(keyfile));
            }
            // After the loop, keyfile still holds the last row's key, which the keyring check
            // below reuses.
            run(ci, tokens[0], tokens[1], "d", "docs", keyfile);
            assertArrayEquals(Files.readAllBytes(new File(WORK, name).toPath()),
                    Files.readAllBytes(new File(WORK, "downloads/" + name).toPath()), u[0] + u[1]);
        }
        // An unknown recipient must be reported in the output, while the program still exits with
        // 0.
        assertTrue(run(ci, tokens[0], tokens[1], "u", "0.01", "1", "docs", "nobody", "single", "false")
                .contains("Invalid destinatary"));
        File cfg = new File(WORK, "config.db");
        String config = Files.readString(cfg.toPath());
        // Swaps the first keyring name for another file to check the error text, then restores the
        // saved text so later tests see the stub configuration.
        Files.writeString(cfg.toPath(), config.replaceFirst("alice.keyring", "alice.jks"));
        assertTrue(run(ci, tokens[0], tokens[1], "d", "docs", keyfile).contains("You haven't choose a valid keyring"));
        Files.writeString(cfg.toPath(), config);
    }

    @Test
    void runBufferingWritesThroughWriter() throws Exception {
        // Generates 70001 bytes from a Random seeded with 1, so the data is the same on every run.
        byte[] data = new byte[70001];
        new Random(1).nextBytes(data);
        new File(WORK, "files").mkdirs();
        Files.write(new File(WORK, "files/file.pdf").toPath(), data);
        run("mx.talviren.tamps.client.RUNBuffering");
        assertArrayEquals(data, Files.readAllBytes(new File(WORK, "files/file.pdf.zip").toPath()));
    }

    @Test
    void robotsUploadAFolderOnceThenDownloadTheCatalog() throws Exception {
        Communication_2 com = new Communication_2(tokens[0], tokens[1]);
        // Publishes a second catalog, with 2 where docs used 1.
        com.publish(ip, "robots", 2);
        File folder = new File(WORK, "robot-up");
        folder.mkdirs();
        for (int i = 0; i < 3; i++) {
            // Creates three files of 20000, 20001 and 20002 bytes, each from its own seed.
            byte[] data = new byte[20000 + i];
            new Random(i).nextBytes(data);
            Files.write(new File(folder, "r" + i + ".bin").toPath(), data);
        }
        String up = "mx.talviren.tamps.integracion.gui.RobotUploader";
        // Uploads the same folder twice, with different modes and a true and then false flag, and
        // the catalog must still list exactly three files.
        run(up, tokens[0], tokens[1], "robots", "ida", "alice", "0", "robot-up", "org", "true", tokens[0]);
        run(up, tokens[0], tokens[1], "robots", "raid0", "alice", "0", "robot-up", "org", "false", tokens[0]);
        assertEquals(3, com.getFiles(ip, "robots").length());
        String down = "mx.talviren.tamps.integracion.gui.RobotDownloader";
        // Uses 0 in the second numeric argument and a target of none/, which does not exist; list
        // returning null proves that nothing created that folder.
        run(down, tokens[0], tokens[1], "robots", ip, "0", "0", "org", "none/", tokens[0]);
        assertNull(new File(WORK, "none").list());
        new File(WORK, "robot-down").mkdirs();
        // With 1 in that position, all three files must arrive in robot-down/ byte for byte.
        run(down, tokens[0], tokens[1], "robots", ip, "0", "1", "org", "robot-down/", tokens[0]);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(new File(folder, "r" + i + ".bin").toPath()),
                    Files.readAllBytes(new File(WORK, "robot-down/r" + i + ".bin").toPath()));
        }
    }

    @Test
    void robotAndCommandInstanceRetrieveSidaAndRaid0Files() throws Exception {
        run(GatewayIT.class.getName(), "robotmodes", ip);
    }

    /** The child JVM's jobs, run in the working folder: args = job, gateway address. */
    public static void main(String[] args) throws Exception {
        // args[0] selects the job and args[1] is the gateway address; the working folder is WORK,
        // as run sets it.
        String ip = args[1];
        String[] t = Communication_2.login(ip, "alice", "alice123");
        Communication_2 com = new Communication_2(t[0], t[1]);
        // The configuration entry named local supplies the keyring, password, attribute,
        // permission and download-folder fields used by the jobs.
        FileDB c = new DataBase().getFileList().get("local");
        Stats st = new Stats();
        if (args[0].equals("web")) {
            assertEquals("OK", Communication_2.register(ip, "bob", "bob123"));
            // Registering the same name a second time must be refused with that exact text.
            assertEquals("That account is already taken", Communication_2.register(ip, "bob", "bob123"));
            assertNull(Communication_2.login(ip, "bob", "wrong")[0]);
            String[] b = Communication_2.login(ip, "bob", "bob123");
            // After the login, a fresh Tokens instance must read back the same two values the
            // login returned.
            assertEquals(b[0], new Tokens().getToken());
            assertEquals(b[1], new Tokens().getAPIToken());
            Files.writeString(Paths.get("API"), b[0] + "\r\n" + b[1] + "\r\n"); // as saveAPIToken writes it on Windows
            // The token must still read correctly when the file uses CRLF line ends.
            assertEquals(b[0], new Tokens().getToken());
            // A password containing &, a space and % checks that register and login encode it the
            // same way, and a near miss must fail.
            assertEquals("OK", Communication_2.register(ip, "carol", "c&d %1"));
            assertNull(Communication_2.login(ip, "carol", "c&e")[0]);
            assertTrue(Communication_2.login(ip, "carol", "c&d %1")[0] != null);
            // A file name with &, a space and # checks that the stored name comes back unchanged.
            File odd = new File("R&D #1.bin");
            Files.write(odd.toPath(), new byte[] { 1 });
            String k = Communication_2.sync(ip, odd, "docs", Modes.SINGLE, t[0], false, st)[0].replaceAll(".*/", "");
            assertEquals(odd.getName(), com.getFileInformation(ip, k).getString("namefile"));
            Communication_2 bob = new Communication_2(b[0], b[1]);
            assertEquals("bobs", bob.publish(ip, "bobs", 1));
            assertEquals("bobg", bob.publish(ip, "bobg", 2));
            // After one catalog is published with 1 and another with 2, the othersresources
            // listing for 1 must contain only the first.
            assertEquals("[\"bobs\"]", com.getCatalogs(ip, 1, "othersresources").toString());
            assertTrue(com.subscribe(ip, t[0], "bobs") != null);
            // After subscribing, the user listing for 1 must show the own catalog followed by the
            // subscribed one.
            assertEquals("[docs, bobs]", keys(com.getCatalogs(ip, 1, Communication_2.OPTION_USER), "keyresource"));
            assertEquals("[bobg]", keys(bob.getCatalogs(ip, 2, Communication_2.OPTION_USER), "keyresource"));
            String url = com.getCert(ip, "alice", t[0]);
            assertTrue(url.endsWith("alice.cer"));
            // The certificate served by getCert must equal the one the gateway holds.
            assertArrayEquals(Files.readAllBytes(Paths.get("gateway/certs/alice.cer")),
                    Files.readAllBytes(Paths.get("pubcerts/alice.cer")));
            // No descriptor of this JVM may still point at the downloaded certificate after
            // getCert returns.
            assertEquals(0, handles("pubcerts/alice.cer"));
            assertNull(com.getCert(ip, "nobody", t[0]));
            st.sendTimes("sync", 5);
            assertEquals("OK", st.commit(ip, t[0], "", 10, 1, "k", "org"));
            // commit must answer OK from a fresh Stats object as well, and null for an unknown
            // token.
            assertEquals("OK", new Stats().commit(ip, t[0], "", 10, 1, "k", "org"));
            assertNull(new Stats().commit(ip, "unknown", "", 10, 1, "k", "org"));
            HttpServer node = node(new AtomicInteger()); // answers OK without a JSON body
            String nodeIp = "127.0.0.1:" + node.getAddress().getPort();
            try {
                // Both commit and publishFed must give null when a node answers OK without the
                // JSON body.
                assertNull(new Stats().commit(nodeIp, t[0], "", 10, 1, "k", "org"));
            } finally {
                node.stop(0);
            }
            assertNull(Communication_2.publishFed(nodeIp, k, "docs", new String[] { k }, 1, "org"));
        } else if (args[0].equals("modes")) {
            // The key is built once for all modes, and the quotes around the attributes are part
            // of the argument.
            String key = new Cifrador().genPrivateKeys(c.fkeyring, "\"" + c.attributes + "\"", "gateway/certs/alice.cer", "./");
            int n = 0;
            // Each mode runs with encryption on and off. Sizes are 30000, 30001 and so on, and the
            // seeds are 1, 2 and so on, because n is incremented between the two uses.
            for (Modes mode : Modes.values()) {
                for (boolean enc : new boolean[] { true, false }) {
                    File f = new File("m" + mode + enc + (mode == Modes.SIDA || mode == Modes.RAID0 ? "" : ".bin")); // SIDA, RAID0: a name without extension
                    byte[] data = new byte[30000 + n++];
                    new Random(n).nextBytes(data);
                    Files.write(f.toPath(), data);
                    String[] servers = Communication_2.sync(ip, f, "docs", mode, t[0], enc, st);
                    String keyfile = com.delivery(ip, f, "\"" + c.permises + "\"", c.fkeyring, c.pass, servers, mode, key, enc, st);
                    Communication_2.insert(ip, t[0], keyfile, "docs", st);
                    // For every mode except SINGLE, waits up to five seconds in 100 ms steps for
                    // all five fragment files to appear in gateway/fragments.
                    for (int i = 0; i < 50 && mode != Modes.SINGLE && !stored(keyfile); i++) {
                        Thread.sleep(100);
                    }
                    if (mode == Modes.RAID5 || mode == Modes.IDA) {
                        // For RAID5 and IDA, fragment 0 is deleted, so the download must succeed
                        // from the remaining fragments.
                        Files.delete(Paths.get("gateway/fragments/" + keyfile + ".0"));
                    }
                    JSONArray files = com.getFiles(ip, "docs");
                    // The new upload must be the last entry in the catalog listing.
                    assertEquals(keyfile, files.getJSONObject(files.length() - 1).getString("keyfile"));
                    JSONObject info = com.getFileInformation(ip, keyfile);
                    // The stored chunk count gives the mode back through its position in 1, 3, 5,
                    // 0, 4, which indexes Modes.values(); for example, a count of 5 gives index 2.
                    Modes back = Modes.values()[Arrays.asList(1, 3, 5, 0, 4).indexOf(Integer.parseInt(info.getString("chunks")))];
                    String[] urls = Communication_2.userSync(ip, keyfile, "docs", back, t[0], st);
                    com.retrieve(ip, urls, keyfile, info.getString("namefile"), back, c.fkeyring, "alice", c.pass, st,
                            c.downloadsFolder + File.separator, null);
                    assertArrayEquals(data, Files.readAllBytes(Paths.get(c.downloadsFolder, f.getName())), mode + " " + enc);
                    if (mode == Modes.SIDA && !enc) { // a tool exiting non-zero fails the call: rec with no Dispersal/, dis on no file
                        // Dispersal is renamed away and then restored, so the modes that follow
                        // still find it.
                        assertTrue(new File("Dispersal").renameTo(new File("Dispersal.off")));
                        assertThrows(IOException.class, () -> new SIDA().retrieve(urls, "none.bin"));
                        assertTrue(new File("Dispersal.off").renameTo(new File("Dispersal")));
                        assertThrows(IOException.class, () -> new SIDA().disperse("none.bin", urls, t[0], st));
                    }
                }
            }
            AtomicInteger got = new AtomicInteger();
            HttpServer node = node(got); // RAID5 delivery returns once the slow node holds all five fragments
            File f = new File("slow.bin");
            Files.write(f.toPath(), new byte[3000]);
            String[] servers = Communication_2.sync(ip, f, "docs", Modes.RAID5, t[0], false, st);
            // The first five addresses are redirected from the gateway to the slow node.
            for (int i = 0; i < 5; i++) {
                servers[i] = servers[i].replace(ip, "127.0.0.1:" + node.getAddress().getPort());
            }
            try {
                com.delivery(ip, f, "\"" + c.permises + "\"", c.fkeyring, c.pass, servers, Modes.RAID5, key, false, st);
                // Each request waits half a second before being counted, so a count of 5 shows
                // that delivery waited for every fragment.
                assertEquals(5, got.get());
            } finally {
                node.stop(0);
            }
        } else if (args[0].equals("robotmodes")) { // the stored chunk count, 4 or 0, gives the mode back
            String key = new Cifrador().genPrivateKeys(c.fkeyring, "\"" + c.attributes + "\"", "gateway/certs/alice.cer", "./");
            new File("robot-modes").mkdirs();
            for (Modes mode : new Modes[] { Modes.SIDA, Modes.RAID0 }) {
                File f = new File("w" + mode + ".bin");
                byte[] data = new byte[25000 + mode.ordinal()];
                new Random(mode.ordinal()).nextBytes(data);
                Files.write(f.toPath(), data);
                String[] servers = Communication_2.sync(ip, f, "docs", mode, t[0], true, st);
                String keyfile = com.delivery(ip, f, "\"" + c.permises + "\"", c.fkeyring, c.pass, servers, mode, key, true, st);
                Communication_2.insert(ip, t[0], keyfile, "docs", st);
                // Waits for all five fragment files before retrieving the file.
                for (int i = 0; i < 50 && !stored(keyfile); i++) {
                    Thread.sleep(100);
                }
                // Each mode is retrieved twice: through RobotWorker into robot-modes/ and through
                // CommandInstance.download into the downloads folder.
                new mx.talviren.tamps.integracion.gui.RobotWorker(keyfile, "docs", com, "org", "robot-modes/").run();
                assertArrayEquals(data, Files.readAllBytes(Paths.get("robot-modes", f.getName())), mode.toString());
                new mx.talviren.tamps.integracion.gui.CommandInstance().download(new String[] { t[0], t[1], "d", "docs", keyfile });
                assertArrayEquals(data, Files.readAllBytes(Paths.get(c.downloadsFolder, f.getName())), mode.toString());
            }
        } else if (args[0].equals("raid")) {
            File f = new File("l3.bin");
            // The 17 bytes hold the distinct values 1 to 17, so any byte out of place shows up in
            // the final comparison.
            Files.write(f.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 });
            new File("l3").mkdirs();
            for (Object raid : new Object[] { new Raid5(5), new Raid0(5), new Raid5(3), new Raid0(3) }) {
                // Each configuration takes a fresh key from sync, keeping only the text after the
                // last slash.
                String keyfile = Communication_2.sync(ip, f, "docs", Modes.RAID5, t[0], false, st)[0].replaceAll(".*/", "");
                List<File> parts = raid instanceof Raid5 ? ((Raid5) raid).doPartition(f, "l3") : ((Raid0) raid).doPartition(f, "l3");
                for (int i = 0; i < parts.size(); i++) {
                    // Each part is renamed to the key followed by its index inside l3.
                    assertTrue(parts.get(i).renameTo(new File("l3/" + keyfile + i)));
                }
                // Records the file's length on the gateway under the key.
                Raid5.setFileSize(keyfile, t[0], f.length(), ip);
                assertThrows(IOException.class, () -> { // a size lookup answered with another status than 200 keeps every chunk
                    if (raid instanceof Raid5) {
                        ((Raid5) raid).rebuild("l3.bin", "l3", keyfile, "unknown", ip);
                    } else {
                        ((Raid0) raid).rebuild("l3.bin", "l3", keyfile, "unknown", ip);
                    }
                });
                if (raid instanceof Raid5) {
                    // Only Raid5 loses its part with index 2 before the successful rebuild, so
                    // that part has to be recovered; Raid0 keeps all its parts.
                    new File("l3/" + keyfile + "2").delete();
                    ((Raid5) raid).rebuild("l3.bin", "l3", keyfile, t[0], ip);
                } else {
                    ((Raid0) raid).rebuild("l3.bin", "l3", keyfile, t[0], ip);
                }
                // Every configuration must rebuild the original 17 bytes into l3/l3.tar.gz.zip.
                assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(Paths.get("l3/l3.tar.gz.zip")));
            }
        }
        // Ends the child with exit code 0 only after every assertion of the selected job has
        // passed.
        System.exit(0);
    }

    /**
     * True only when fragments 0 to 4 of the key all exist in gateway/fragments.
     */
    static boolean stored(String keyfile) {
        for (int i = 0; i < 5; i++) {
            if (!new File("gateway/fragments/" + keyfile + "." + i).exists()) {
                return false;
            }
        }
        return true;
    }

    /** A node that reads each request and, half a second later, counts it and answers OK; one at a time. */
    static HttpServer node(AtomicInteger got) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back through getAddress.
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/", ex -> {
            // Reads the whole request body before the delay.
            ex.getRequestBody().readAllBytes();
            try {
                // An interrupt only cuts the wait short; the request is still counted and
                // answered.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            got.incrementAndGet();
            // A content length of 2 matches the two bytes of OK that follow.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("OK".getBytes());
            ex.close();
        });
        node.start();
        return node;
    }

    /** How many of this JVM's open file descriptors point at the file (Linux). */
    static int handles(String file) throws Exception {
        int n = 0;
        // Each entry in /proc/self/fd is a link to an open file, so its canonical path is the file
        // it points at.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            n += fd.getCanonicalPath().equals(new File(file).getCanonicalPath()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Collects one string field from each object in the array and formats the result as a list
     * such as [docs, bobs].
     */
    static String keys(JSONArray a, String key) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i).getString(key));
        }
        return l.toString();
    }
}
