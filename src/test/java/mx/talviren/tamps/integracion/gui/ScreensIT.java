/*
 * Tests each GUI screen in two passes. In the parent JVM, a test forks a headless child JVM that
 * runs the same method, with gui.child set and DIR as its working folder, and checks the exit
 * status and the printed messages. In the child, it builds the screen, fills its fields and calls
 * the slot methods its buttons call. Setup copies the dispersal tools, writes config.db, starts
 * the Gateway process and forks prepare. Files in DIR and the accounts and catalogs on the gateway
 * stay shared across all tests, and tests publish separate catalogs.
 */
package mx.talviren.tamps.integracion.gui;

import static org.junit.jupiter.api.Assertions.*;

import Communication.Communication_2;

import com.database.DataBase;
import com.trolltech.qt.gui.QAbstractItemView;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QProgressBar;
import com.trolltech.qt.gui.QRadioButton;
import com.trolltech.qt.gui.QTabWidget;
import com.trolltech.qt.gui.QWidget;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each screen, headless, in a JVM of its own whose working folder (under build.dir) holds config.db
 * and the dispersal tools, against the gateway stand-in; the test calls the slots its buttons call.
 */
class ScreensIT {

    static final String GW = "127.0.0.1:18095";
    /**
     * Absolute, because the child JVMs run with DIR as their working folder.
     */
    static final File BUILD = new File(System.getProperty("build.dir", "target")).getAbsoluteFile();
    static final File DIR = new File(BUILD, "gui-it");
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static Process gateway;

    @BeforeAll
    static void start() throws Exception {
        FileUtils.deleteDirectory(DIR);
        File stubs = new File(System.getProperty("basedir", "."), "stubs");
        FileUtils.copyDirectory(new File(stubs, "multipipeline"), new File(DIR, "multipipeline"));
        FileUtils.copyDirectory(new File(stubs, "sida"), new File(DIR, "sida"));
        FileUtils.copyFileToDirectory(new File(stubs, "writer"), DIR);
        // Every copied file is marked executable so the screens can run the copied tools.
        for (File f : FileUtils.listFiles(DIR, null, true)) {
            f.setExecutable(true);
        }
        // config.db holds one value per line. The preferences test reads the keyring file and
        // gateway address back from it.
        Files.write(new File(DIR, "config.db").toPath(), List.of("alice.keyring", "alice123", "alice.abe.priv",
                "name:alice dept:lab", "name:alice and dept:lab", GW, GW, "downloads"));
        for (String d : new String[] {"gateway/certs", "pubcerts", "downloads"}) {
            new File(DIR, d).mkdirs();
        }
        gateway = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "standin.gateway.Gateway",
                GW.substring(10)).directory(DIR).redirectErrorStream(true)
                .redirectOutput(new File(DIR, "gateway.log")).start();
        // Polls the gateway log every 100 ms up to 300 times, about 30 s, for the ready line
        // before any client connects.
        for (int i = 0; i < 300 && !new String(Files.readAllBytes(new File(DIR, "gateway.log").toPath())).contains("stand-in on"); i++) {
            Thread.sleep(100);
        }
        // Runs in a child so the keyring is written into DIR and the certificate into
        // gateway/certs.
        fork("prepare");
    }

    @AfterAll
    static void stop() {
        gateway.destroy();
    }

    /** In the child JVM: runs the named method. */
    public static void main(String[] args) {
        try {
            ScreensIT.class.getDeclaredMethod(args[0]).invoke(new ScreensIT());
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    static boolean inChild() {
        return Boolean.getBoolean("gui.child");
    }

    /**
     * The child gets the same classpath, headless AWT and the gui.child flag. SECURITY_CLASSES
     * points it at the build's classes. Output is read before waitFor, and is the assertion
     * message, so a failing child shows its stack trace.
     */
    static String fork(String method) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-Dgui.child=true", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), ScreensIT.class.getName(), method);
        pb.environment().put("SECURITY_CLASSES", new File(BUILD, "classes").getPath());
        Process p = pb.directory(DIR).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Runs the calling test in the child JVM and gives what it printed. */
    static String forked() throws Exception {
        // skip(1) passes over forked itself, so the name is that of the calling test. For example,
        // download() forks "download". Each caller needs a matching no-argument method.
        return fork(StackWalker.getInstance().walk(s -> s.skip(1).findFirst().get()).getMethodName());
    }

    void prepare() throws Exception {
        new Cifrador().keyGen("alice", "alice123", ".");
        new Cifrador().exportPublicCert("alice.keyring", "alice", "alice123", "gateway/certs/");
        assertEquals("OK", Communication_2.register(GW, "alice", "alice123"));
        assertEquals("OK", Communication_2.register(GW, "bob", "bob123"));
    }

    /**
     * Passwords follow the user + "123" pattern used by prepare and register. Index 0 and index 1
     * of the result are what the dialogs and Communication_2 take.
     */
    static String[] login(String user) {
        return Communication_2.login(GW, user, user + "123");
    }

    /**
     * Reads a private field declared on c itself, which may be a superclass of o's class, such as
     * QWidget's component.
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Selects the rows with these texts, as a click on them does. */
    @SuppressWarnings("unchecked")
    static void select(QAbstractItemView view, String... items) throws Exception {
        JList<String> list = (JList<String>) field(view, QAbstractItemView.class, "list");
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // With no items, every row is selected. For example, select(d.view) selects every row
            // in the view.
            if (items.length == 0 || List.of(items).contains(list.getModel().getElementAt(i))) {
                rows.add(i);
            }
        }
        list.setSelectedIndices(rows.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Waits for a worker and for the slots its signals queued on the Swing thread. */
    static void await(Thread worker) throws Exception {
        worker.join();
        // The event queue runs in order, so this empty task finishes only after every slot queued
        // before it has run.
        EventQueue.invokeAndWait(() -> { });
    }

    static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "aXbX" split on X gives 3 pieces, so the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void login() throws Exception {
        // Three attempts: no password, a wrong one, then the right one. Only the last may open
        // MainWindow.
        if (inChild()) {
            LogDialog d = new LogDialog();
            d.editUsername.setText("alice");
            d.login();
            d.editPassword.setText("wrong");
            d.login();
            assertFalse(d.mainWindow instanceof MainWindow);
            d.editPassword.setText("alice123");
            d.login();
            assertTrue(d.mainWindow instanceof MainWindow);
            return;
        }
        String out = forked();
        // Of the three attempts, exactly one prints the refusal and one prints the success.
        assertEquals(1, count(out, "Failure: You are not allowed to continue"));
        assertEquals(1, count(out, "Sucess: You have logged successfully"));
    }

    @Test
    void register() throws Exception {
        if (inChild()) {
            // Deleted first so that its presence afterwards proves register wrote it.
            new File("API").delete();
            RegisterWindow w = new RegisterWindow();
            w.editUsername.setText("carol");
            w.editPassword.setText("carol123");
            w.register();
            assertTrue(new File("API").isFile());
            assertNotNull(login("carol")[0]);
            // Registering the same name again must print that the account is taken.
            w.register();
            return;
        }
        String out = forked();
        assertTrue(out.contains("Sucess: You have been registed sucessfully!"));
        assertTrue(out.contains("Failure: That account is already taken"));
    }

    @Test
    void preferences() throws Exception {
        if (!inChild()) {
            forked();
            return;
        }
        CryptSettingsDialog d = new CryptSettingsDialog();
        assertEquals(GW, d.eGatewayIP.text());
        d.eGatewayIP.setText("127.0.0.1:1");
        d.accept();
        assertEquals("127.0.0.1:1", new CryptSettingsDialog().eGatewayIP.text());
        // GW is restored and saved again so later tests that read config.db reach the gateway. The
        // DataBase "local" entry must carry the same address.
        d.eGatewayIP.setText(GW);
        d.accept();
        assertEquals(GW, new DataBase().getFileList().get("local").metadata);
        assertEquals("alice.keyring", new CryptSettingsDialog().eKeyringFile.text());
    }

    @Test
    void createCatalog() throws Exception {
        if (!inChild()) {
            forked();
            return;
        }
        String[] a = login("alice");
        CatalogDialog c = new CatalogDialog(a[0], a[1]);
        c.catalogName.setText("fotos");
        c.accept();
        c = new CatalogDialog(a[0], a[1]);
        c.catalogName.setText("equipo");
        // onChange("Group") makes the dialog create a group, type 2, rather than a catalog, type
        // 1.
        c.onChange("Group");
        c.accept();
        Communication_2 com = new Communication_2(a[0], a[1]);
        String catalogs = com.getCatalogs(GW, 1, "myresources").toString();
        String groups = com.getCatalogs(GW, 2, "myresources").toString();
        assertTrue(catalogs.contains("\"fotos\"") && !catalogs.contains("\"equipo\""), catalogs);
        assertTrue(groups.contains("\"equipo\"") && !groups.contains("\"fotos\""), groups);
    }

    @Test
    void subscribe() throws Exception {
        if (!inChild()) {
            forked();
            return;
        }
        String[] a = login("alice"), b = login("bob");
        new Communication_2(a[0], a[1]).publish(GW, "musica", 1);
        SubscribeDialog s = new SubscribeDialog(b[0], b[1]);
        // Selecting the published row and calling subscribe() stands for picking it and pressing
        // the button.
        select(s.view, "musica");
        s.subscribe();
        assertTrue(new Communication_2(b[0], b[1]).getCatalogs(GW, 1, "myresources").toString().contains("musica"));
    }

    @Test
    void upload() throws Exception {
        if (!inChild()) {
            forked();
            return;
        }
        String[] a = login("alice");
        Communication_2 com = new Communication_2(a[0], a[1]);
        com.publish(GW, "subidas", 1);
        new File("subir/sub").mkdirs();
        for (String f : new String[] {"subir/a.txt", "subir/sub/c.txt"}) {
            // Two files, one in a subfolder, each holding its own path repeated 300 times.
            Files.writeString(new File(f).toPath(), f.repeat(300));
        }
        UploadDialog u = new UploadDialog(a[0], a[1], new QProgressBar());
        u.efiles.setText("subir");
        u.eDestinyKeyuser.setText("alice");
        u.eOrganization.setText("lab");
        // no catalog selected: a warning, and the button stays enabled
        u.startUploadSequence();
        assertTrue(((JComponent) field(u.uploadFiles, QWidget.class, "component")).isEnabled());
        select(u.view, "subidas");
        int files = 0;
        // Five modes times two encryption settings make ten runs. Each run uploads both files, so
        // the catalog count grows by 2 per run, to 20.
        for (QRadioButton mode : new QRadioButton[] {u.single, u.ida, u.sida, u.raid5, u.raid0}) {
            for (boolean crypt : new boolean[] {false, true}) {
                mode.setChecked(true);
                u.cbCrypt.setChecked(crypt);
                u.startUploadSequence();
                // The worker and its queued slots must finish before the progress and catalog
                // checks.
                await(u.thread);
                assertEquals(100, u.progress.value());
                files += 2;
                assertEquals(files, com.getFiles(GW, "subidas").length(), mode.toString() + crypt);
            }
        }
    }

    @Test
    void download() throws Exception {
        if (!inChild()) {
            assertEquals(1, count(forked(), "Failure: Please select a file"));
            return;
        }
        String[] a = login("alice");
        new Communication_2(a[0], a[1]).publish(GW, "bajadas", 1);
        UploadDialog u = new UploadDialog(a[0], a[1], new QProgressBar());
        String[] modes = {"single", "ida", "sida", "raid5", "raid0"};
        Map<String, byte[]> sent = new HashMap<>();
        new File("bajar").mkdirs();
        for (int i = 0; i < 10; i++) {
            // Sizes grow by 777 bytes, from 1000 for i = 0 to 7993 for i = 9. modes[i / 2] gives
            // each mode two files, one unencrypted (even i) and one encrypted (odd i).
            byte[] data = new byte[1000 + 777 * i];
            new Random(i).nextBytes(data);
            sent.put("f" + i + ".dat", data);
            Files.write(new File("bajar/f" + i + ".dat").toPath(), data);
            u.upload("bajar/f" + i + ".dat", "lab", "bajadas", i % 2 == 1, "alice", modes[i / 2]);
        }
        DownloadDialog d = new DownloadDialog(a[0], a[1], new QProgressBar());
        select(d.view, "bajadas");
        d.fetchFiles();
        // a click on Download runs its slot once
        d.btnDownload.clicked.emit(false);
        select(d.view);
        // Every row is now selected. Each downloaded file in downloads must equal the bytes sent
        // under its name.
        d.downloadManyFiles();
        await(d.thread);
        assertEquals(100, d.progress.value());
        for (Map.Entry<String, byte[]> e : sent.entrySet()) {
            assertArrayEquals(e.getValue(), Files.readAllBytes(new File("downloads", e.getKey()).toPath()), e.getKey());
        }
    }

    @Test
    void trafficGenerator() throws Exception {
        if (!inChild()) {
            // Three successes are expected: the second run of the single-repetition dialog, and
            // one per loop run.
            assertEquals(3, count(forked(), "Success: Your file has been uploaded"));
            return;
        }
        String[] a = login("alice");
        new Communication_2(a[0], a[1]).publish(GW, "trafico", 1);
        File fragments = new File("gateway/fragments");
        // no catalog selected: no success message; the next run uploads only its own samples
        ArtificialUploadDialog once = new ArtificialUploadDialog(a[0], a[1]);
        once.eStartsWith.setText("0.001");
        once.eSteps.setText("2");
        once.eRepetitions.setText("1");
        once.eDestinyKeyuser.setText("alice");
        once.cbAuto.setChecked(true);
        once.iterativeUpload();
        select(once.view, "trafico");
        // Counts files ending in .0 in the gateway's fragments folder. Two steps and one
        // repetition add 2 below. Two steps and two repetitions add 4 in the loop.
        int first = FileUtils.listFiles(fragments, new String[] {"0"}, false).size();
        once.iterativeUpload();
        assertEquals(first + 2, FileUtils.listFiles(fragments, new String[] {"0"}, false).size());
        for (boolean federated : new boolean[] {true, false}) {
            ArtificialUploadDialog g = new ArtificialUploadDialog(a[0], a[1]);
            select(g.view, "trafico");
            g.eStartsWith.setText("0.001");
            g.eSteps.setText("2");
            g.eRepetitions.setText("2");
            g.eDestinyKeyuser.setText("alice");
            (federated ? g.cbFederated : g.cbAuto).setChecked(true);
            int before = FileUtils.listFiles(fragments, new String[] {"0"}, false).size();
            g.iterativeUpload();
            assertEquals(before + 4, FileUtils.listFiles(fragments, new String[] {"0"}, false).size());
        }
    }

    @Test
    void mainWindow() throws Exception {
        if (!inChild()) {
            forked();
            return;
        }
        String[] a = login("alice");
        LogDialog login = new LogDialog();
        login.show();
        MainWindow m = new MainWindow(a[0], a[1], login);
        login.hide();
        m.show();
        m.uploadFiles();
        m.downloadFiles();
        m.createCatalog();
        m.cryptSettings();
        m.subscribeCatalog();
        m.generateGarbage();
        m.cryptSettings(); // the open Cryptography tab is selected, not added again
        JTabbedPane tabs = (JTabbedPane) field(field(m, MainWindow.class, "mainWidget"), QWidget.class, "component");
        // Six screens were opened and the seventh call reused a tab, so there are six tabs.
        assertEquals(6, tabs.getTabCount());
        assertEquals("Cryptography", tabs.getTitleAt(tabs.getSelectedIndex()));
        ((JButton) ((JPanel) tabs.getTabComponentAt(1)).getComponent(1)).doClick();
        // Closing tab 1 with the button in its header shifts the later tabs left.
        assertEquals(List.of("Uploads", "Publish"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1)));
        m.cryptSettings();
        assertEquals("Cryptography", tabs.getTitleAt(tabs.getSelectedIndex()));
        QTabWidget mainWidget = (QTabWidget) field(m, MainWindow.class, "mainWidget");
        mainWidget.widget(tabs.getSelectedIndex()).close(); // Cancel closes the page inside its tab
        m.cryptSettings(); // a new Cryptography tab takes the closed one's place
        // After the page was closed, the count stays at five and the new Cryptography tab sits at
        // index 4, visible.
        assertEquals(List.of(5, "Cryptography"), List.of(tabs.getTabCount(), tabs.getTitleAt(4)));
        assertFalse(mainWidget.widget(4).isHidden());
        Thread app = new Thread(QApplication::execStatic);
        app.start();
        // Waits until the thread running the Qt event loop blocks. Closing the main window must
        // then end the loop within 5 s.
        while (app.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        m.close();
        app.join(5000);
        assertFalse(app.isAlive());
    }
}
