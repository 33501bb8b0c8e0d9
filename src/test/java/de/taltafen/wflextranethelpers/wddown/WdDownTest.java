/*
 * Runs WdDown against the licence/news and extranet HTTP servers from the stubs folder, each on a
 * port the system picks. The shipped settings are loaded and their server URLs pointed at those
 * ports before every test, and one Splasher is built for the whole class. All tests share the
 * static WdDown and its settings, so what a test changes (password, access list, post-processing)
 * lasts only until the next reload. A daemon thread answers each option pane and records its
 * message, so modal dialogs return and tests can check their texts in order.
 */
package de.taltafen.wflextranethelpers.wddown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ExtranetServer;
import stubs.LicenseServer;

/** Runs WdDown as main joins it, against the stand-ins in stubs/, started here on free ports. */
public class WdDownTest {

    static HttpServer license;
    static HttpServer extranet;
    static WdDown wddown;
    /**
     * Cleared on every load, so each test reads dialog texts from index 0.
     */
    static DialogAnswerer dialogs = new DialogAnswerer();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose; load reads the real port back from getAddress.
        license = LicenseServer.start(0, new File("stubs/license/news.txt"));
        extranet = ExtranetServer.start(0, new File("stubs/extranet"));
        wddown = new WdDown(new WdDownSettings());
        // Needed here because reset only runs after @BeforeClass, and the Splasher below gets
        // wddown with its URLs already on the local ports.
        load();
        wddown.splasher = new Splasher(wddown, "WdDown " + WdDown.versionshort, "Initialisierung...");
        dialogs.start();
    }

    @AfterClass
    public static void stop() {
        // Ends the polling loop, either at its check or via the InterruptedException from sleep.
        dialogs.interrupt();
        wddown.splasher.dispose();
        license.stop(0);
        extranet.stop(0);
    }

    /** Loads the shipped settings, pointed at the stand-ins' ports. */
    @Before
    public void reset() {
        load();
    }

    /**
     * loadProperties must succeed. Only ":8182/" in the two extranet URLs is rewritten, so this
     * relies on the shipped file using that port; the licence URL is replaced outright.
     */
    static void load() {
        WdDownSettings settings = wddown.settings;
        assertTrue(settings.loadProperties());
        settings.licenseurl = "http://127.0.0.1:" + license.getAddress().getPort() + "/WdDownLizenz/";
        settings.loginurl = settings.loginurl.replace(":8182/", ":" + extranet.getAddress().getPort() + "/");
        settings.getwdurl = settings.getwdurl.replace(":8182/", ":" + extranet.getAddress().getPort() + "/");
        dialogs.messages.clear();
    }

    @Test
    public void settingsComeFromConfigAndMissingFilesGiveNull() {
        assertEquals("10042", wddown.settings.loginname);
        assertEquals("123456,BAR;234567,COE", wddown.settings.wdaccesslist);
        assertEquals(-1, wddown.settings.dayoffset);
        // A file found neither as system nor as user file gives null, not an exception.
        assertNull(PropertiesLoader.loadSystemProperties("Fehlt.properties"));
        assertNull(PropertiesLoader.loadUserProperties("Fehlt.properties"));
    }

    @Test
    public void refusedLicencesLeaveFeaturesOff() throws Exception {
        Splasher splasher = wddown.splasher;
        // The licence server answers "keine Lizenz" to every request but news.txt, so only end
        // stays enabled.
        assertTrue(splasher.news.getText().contains("WdDown 1.42 ist die aktuelle Version."));
        assertFalse(splasher.download.isEnabled());
        assertFalse(splasher.md2aaf.isEnabled());
        assertFalse(splasher.wm2aaf.isEnabled());
        assertTrue(splasher.end.isEnabled());
        // Reading message 0 right after doClick relies on the answering thread having recorded the
        // info dialog by then.
        splasher.info.doClick();
        assertTrue(dialogs.messages.get(0).contains("Ihre Lizenznummer lautet: 10042"));
        assertTrue(dialogs.messages.get(0).contains("keine Funktionen freigeschaltet"));
    }

    @Test
    public void queryLoadsEachGspAndWerk() throws Exception {
        File dir = new File("target/query");
        dir.mkdirs();
        // Entries are "gsp,werk" pairs joined by ';'. The three hit the extranet's three answers:
        // a data file, a page without Wiegedaten, an error block.
        wddown.settings.wdaccesslist = "123456,BAR;234567,COE;999,HAM";
        String result = wddown.query("02.03.2010", dir.getPath());
        assertTrue(result, result.contains("GspNr 123456 Werk BAR: 2 Wiegedatensätze, 1 IQS-Posten geladen."));
        assertTrue(result, result.contains("GspNr 234567 Werk COE: Keine Wiegedaten gefunden."));
        assertTrue(result, result.contains("GspNr 999 Werk HAM: Fehler: Unbekannte GSP-Nummer 999 fuer Werk Hamm"));
        assertTrue(wddown.someresults && wddown.someerrors);
        // Names pad the GSP number to 8 digits (999 gives 00000999). Dividing by 215 must give 4,
        // so 860 to 1074 bytes pass.
        assertEquals(4, new File(dir, "WD_02.03.2010_00123456_BAR.txt").length() / 215);
        assertFalse(new File(dir, "WD_02.03.2010_00234567_COE.txt").exists());
        assertFalse(new File(dir, "WD_02.03.2010_00000999_HAM.txt").exists());
    }

    @Test
    public void queryStopsAtFailedLoginAndBadAccessList() throws Exception {
        wddown.settings.loginpassword = "falsch";
        assertTrue(wddown.query("02.03.2010", "target").contains("Login ins WESTFLEISCH Extranet fehlgeschlagen"));
        wddown.settings.loginpassword = "geheim";
        // One list uses ';' inside a pair, the other an unknown Werk code; the password is valid
        // again, so only the list is at fault.
        for (String list : new String[] {"123456;BAR", "123456,XYZ"}) {
            wddown.settings.wdaccesslist = list;
            assertTrue(list, wddown.query("02.03.2010", "target").contains("wdaccesslist hat ungültiges Format"));
            assertTrue(wddown.someerrors && !wddown.someresults);
        }
    }

    @Test(timeout = 60000)
    public void downloadChecksTheDateThenSavesAndPostprocesses() throws Exception {
        // Message 0 is the date prompt, message 1 the rejection.
        for (String day : new String[] {"2.3.10", "02.03.1999", "31.02.2010", "02-03-2010"}) {
            dialogs.messages.clear();
            dialogs.answer = day;
            wddown.downloadWD();
            assertTrue(day, dialogs.messages.get(1).contains("ist kein gültiges Datum"));
        }
        // Since finally removes this folder, this also shows that the run below creates it.
        assertFalse(new File("output/02.03.2010").exists());
        dialogs.messages.clear();
        // Single-digit day and month are accepted; the folder is named 02.03.2010.
        dialogs.answer = "2.3.2010";
        wddown.settings.doafterdl = "2";
        // a program that writes more to its error stream than a pipe holds, then fails
        Files.write(Paths.get("target/noisy.sh"), "head -c 70000 /dev/zero | tr '\\0' ' ' >&2\nexit 1\n".getBytes());
        wddown.settings.afterdlprg = "sh target/noisy.sh";
        try {
            wddown.downloadWD();
            assertTrue(new File("output/02.03.2010/WD_02.03.2010_00123456_BAR.txt").isFile());
            assertTrue(dialogs.messages.get(1).contains("Ergebnisse gespeichert in output"));
            assertEquals("Nachbearbeitung beendet. ExitCode: 1 (error)", dialogs.messages.get(2));
            // an error in the query leaves the automatic post-processing off
            dialogs.messages.clear();
            wddown.settings.wdaccesslist = "123456,BAR;999,HAM";
            wddown.downloadWD();
            // The first folder still exists, so this run writes to 02.03.2010-1, and only prompt
            // and result appear.
            assertTrue(new File("output/02.03.2010-1/WD_02.03.2010_00123456_BAR.txt").isFile());
            assertEquals(2, dialogs.messages.size());
        } finally {
            // Files go first because File.delete fails on a non-empty folder; removing both keeps
            // the assertFalse above true on the next run.
            for (String name : new String[] {"output/02.03.2010", "output/02.03.2010-1"}) {
                File[] files = new File(name).listFiles();
                for (int i = 0; files != null && i < files.length; i++) files[i].delete();
                new File(name).delete();
            }
        }
    }

    /** Answers each option pane that opens: notes its message, enters the answer, takes the first option. */
    static class DialogAnswerer extends Thread {
        /**
         * The answering thread adds while the test thread reads and clears.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile so the answering thread sees the value set just before downloadWD.
         */
        volatile String answer = "";
        /**
         * Identity set: a pane can still be showing at the next poll after setValue is queued, and
         * must not be recorded or answered twice.
         */
        final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        DialogAnswerer() {
            // Daemon, so the JVM can still exit if the thread is never interrupted.
            setDaemon(true);
        }

        public void run() {
            while (!isInterrupted()) {
                for (Window window : Window.getWindows()) {
                    if (!(window instanceof JDialog) || !window.isShowing()) continue;
                    // A dialog built by JOptionPane holds the pane as first content component;
                    // other dialogs fail the instanceof check.
                    Component c = ((JDialog) window).getContentPane().getComponent(0);
                    if (c instanceof JOptionPane && seen.add(c)) {
                        final JOptionPane pane = (JOptionPane) c;
                        messages.add(String.valueOf(pane.getMessage()));
                        // Runs on the event thread. The input is set before the value because
                        // setting the value closes the dialog, and the caller then reads the
                        // input.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (pane.getWantsInput()) pane.setInputValue(answer);
                                // Index 0 picks the first option, such as OK or Yes.
                                pane.setValue(Integer.valueOf(0));
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
