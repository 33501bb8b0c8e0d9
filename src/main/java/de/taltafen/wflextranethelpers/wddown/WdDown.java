/*
 * Runs an interactive download of per-day data files from a web extranet. The user picks a
 * delivery day, then each configured number/plant pair is fetched and saved as one text file in a
 * fresh output directory. An optional external program can then run on that directory. The call
 * order is fixed: downloadWD validates the day and creates the directory, then query(lfstring,
 * directory) runs init, login and one per-pair query. The login step fills sessioncomponent, which
 * each per-pair request needs in its URL, and the per-pair results set someresults and someerrors,
 * which downloadWD reads afterwards.
 */
package de.taltafen.wflextranethelpers.wddown;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

public class WdDown {

    /**
     * version goes into the start line of the log; versionshort goes into the splash text and
     * window titles.
     */
    public static String version = "Version 1.42 - xy 02.03.2010";
    public static String versionshort = "Version 1.42";
    /**
     * Set once by the constructor; every URL, parameter name and user choice below is read from
     * it.
     */
    WdDownSettings settings = null;

    /**
     * Empty until login succeeds; it then holds the tail of the final redirect URL, starting at
     * the configured session marker.
     */
    String sessioncomponent = "";

    public Splasher splasher = null;
    
    /**
     * Both flags are reset at the start of query(String, String) and read by downloadWD after it
     * returns: someresults keeps the directory and allows post-processing, and someerrors blocks
     * automatic post-processing.
     */
    public boolean someresults = false;
    public boolean someerrors = false;

    /**
     * Sends both System.out and System.err to the given file, replacing its old content. If the
     * file cannot be opened, for example because the parent directory does not exist, the error
     * goes to the old stderr and logging stays where it was.
     */
    static void setLogFile(String f) {
        try {
            File logfile = new File(f);
            PrintStream logprintstream = new PrintStream(new FileOutputStream(logfile));
            System.setOut(logprintstream);
            System.setErr(logprintstream);
        } catch (IOException ie) {
            System.err.println("Error setting Logfile '" + f + "':");
            System.err.println(ie.getLocalizedMessage());
        }
    }

    /**
     * Start-up only: sets up the log, loads and checks settings, then creates the splash window
     * with this instance. Nothing else is called here, so downloading starts only when another
     * method such as downloadWD is called.
     */
    public static void main(String args[]) throws Exception {

        // Relative to the working directory, so the "output" folder must already exist for the log
        // file to be created.
        setLogFile("output" + File.separator + "WdDown.log"); 

        System.out.println(new java.util.Date() + ":" + "WdDown " + version + " started");

        // read settings
        WdDownSettings settings = new WdDownSettings();
        // Exit code 1 when any of the property files could not be loaded.
        if (!settings.loadProperties()) {
            System.out.println("WdDown can not read property files.");
            JOptionPane.showMessageDialog(null, "WdDown konnte die Initialisierungsdateien nicht finden.", "WdDown - Installationsfehler", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        // loginname has already been trimmed and set to "" when missing, so this test also catches
        // a blank or absent entry.
        if (settings.loginname.equals("")) {
            JOptionPane.showMessageDialog(null, "Bitte stellen Sie Ihren Benutzernamen in der Konfigurationsdatei Login.properties ein.", "WdDown - Einstellungen", JOptionPane.ERROR_MESSAGE);
            System.out.println("error: login andor password missing");
            System.exit(1);
        }

        // splash erzeugen
        WdDown wddown = new WdDown(settings);
        // The splasher is also the parent of every later dialog and the target of showmsg status
        // lines.
        wddown.splasher = new Splasher(wddown, "WdDown " + versionshort, "Initialisierung...");
    }

    public WdDown(WdDownSettings s) {
        settings = s;
    }

    /**
     * Only shows a notice; it does no work.
     */
    public void md2aaf() {
        
        JOptionPane.showMessageDialog(splasher, "md2aaf - not yet implemented", "WdDown", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Asks for a delivery day, checks it, creates a unique directory, downloads all configured
     * pairs, reports the result and then may run the post-processing program. Each early return
     * leaves nothing on disk except when the directory was already created.
     */
    public void downloadWD() {
        if (settings.wdaccesslist.equals("")) {
            JOptionPane.showMessageDialog(splasher, "Bitte stellen Sie Ihre GSP/Fleischcenter Kombinationen\nin der Konfigurationsdatei WdAccess.properties ein.\n\nDanach starten Sie bitte das Programm neu.", "WdDown - Einstellungen", JOptionPane.ERROR_MESSAGE);
            System.out.println("error: no access list!");
            return;
        }

        // get delivery day string
        System.out.println("dayoffset: " + settings.dayoffset);
        Date today = new Date();
        System.out.println("today: " + today);
        long currentunits = today.getTime();
        System.out.println("currentunits: " + currentunits);
        // 86,400,000 ms per day; the product fits in an int before it is widened to long.
        long tagunits = 24 * 60 * 60 * 1000;
        System.out.println("tagunits: " + tagunits);
        long stundenunits = 60 * 60 * 1000;        
        System.out.println("stundeunits: " + stundenunits);

        // int times long gives a long, so a dayoffset of -1 moves the proposed day back by
        // 86,400,000 ms, which is yesterday at the current clock time.
        long offsetunits = settings.dayoffset * tagunits;
        System.out.println("offsetunits: " + offsetunits);

        Date initday = new Date(currentunits + offsetunits);
        System.out.println("Vorgabedatum: " + initday);

        // special DateFormat:
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
        // The German medium format reads and writes dd.MM.yyyy. Non-lenient parsing rejects values
        // such as 31.02.2010 instead of rolling them over into March.
        df.setLenient(false);

        // show day dialog
        String lfstring = JOptionPane.showInputDialog(
                splasher,
                "Bitte Liefertag ab Januar 2000 eingeben [TT.MM.JJJJ]",
                df.format(initday));

        // Cancel returns null, and an empty entry is treated the same way.
        if ((lfstring == null) || (lfstring.trim().equals(""))) {
            System.out.println("shut down by user (no lfstring)\n");
            return;
        }

        // check datestring
        lfstring = lfstring.trim();
        boolean okdate = true;
        // Accepts 8 to 10 characters, from d.M.yyyy up to dd.MM.yyyy.
        if (lfstring.length() > 10 || lfstring.length() < 8) {
            System.out.println("Liefertag: date too short!");
            okdate = false;
        }
        // The last dot must sit right before four year digits; for "3.2.2010" the last dot is at
        // index 3, which equals 8 - 5.
        if (okdate && (lfstring.lastIndexOf(".") != lfstring.length() - 5)) {
            System.out.println("Liefertag: date doesnt end with .xxxx!");
            okdate = false;
        }
        // The first two year digits must be "20", which restricts input to the years 2000 to 2099.
        if (okdate && !(lfstring.substring(lfstring.length() - 4, lfstring.length() - 2).equals("20"))) {
            System.out.println("Liefertag: date doesnt end with 20xx!");
            okdate = false;
        }
        if (okdate) {
            try {
                // Parsing and formatting again turns "3.2.2010" into "03.02.2010", so the
                // directory name, file names and request parameter all use the two-digit form.
                Date lfdate = df.parse(lfstring);
                lfstring = df.format(lfdate);
            } catch (Exception e) {
                System.out.println("Liefertag: date parsing error!");
                okdate = false;
            }
        }
        // On failure, lfstring still holds the trimmed user input, so the message shows what was
        // typed.
        if (!okdate) {
            String fmsg = "Der eingegebene Liefertag " + lfstring + " ist kein gültiges Datum (TT.MM.JJJJ) ab Januar 2000!";
            System.out.println("date " + lfstring + " is not valid.");
            JOptionPane.showMessageDialog(splasher, fmsg, "WdDown", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // main, start download
        Date startdate, enddate;
        long downloadtime;
        startdate = new Date();
        System.out.println("" + startdate + " starting query Liefertag: " + lfstring);
        splasher.setTitle("WdDown " + versionshort + " - Liefertag " + lfstring);

        // generate directory for results
        String directory = "output" + File.separator + lfstring + File.separator;
        // Never reuses a directory: output/03.02.2010/ is tried first, then output/03.02.2010-1/,
        // then -2, and so on until a name is free.
        int i = 0;
        while (new File(directory).exists()) {
            i++;
            directory = "output" + File.separator + lfstring + "-" + i + File.separator;
        }
        // mkdirs also creates "output" itself if it is missing.
        new File(directory).mkdirs();

        // query
        String userresult = query(lfstring, directory);

        // evtl. delete directory
        if (!someresults) {
            // File.delete removes only an empty directory. Here it is normally empty, because the
            // per-pair query already deleted every file that had no records or failed.
            try {
                new File(directory).delete();
            } catch (Exception e) {
            }
        }

        // report results
        enddate = new Date();
        downloadtime = enddate.getTime() - startdate.getTime();
        System.out.println("" + enddate + " Download ended. Runtime " + downloadtime + " ms\n");
        splasher.showmsg("Download beendet. Laufzeit " + downloadtime + " ms");
        JOptionPane.showMessageDialog(splasher, userresult, "WdDown - Abfrageergebnis Liefertag " + lfstring, JOptionPane.INFORMATION_MESSAGE);

        // 1 means the post-processing program runs; it stays 0 unless there were results.
        int postprocessing = 0;
        
        // doafterdl "1" asks the user and "2" runs without asking; any other value, including "",
        // never runs post-processing.
        boolean ask_postprocessing = settings.doafterdl.equals("1");
        boolean auto_postprocessing = settings.doafterdl.equals("2");
        
        if (someresults) {
            if (auto_postprocessing) {
                // Automatic mode is skipped if any pair reported an error, even when other pairs
                // returned data.
                if (!someerrors) postprocessing=1;
            }

            if (ask_postprocessing) {
                int n = JOptionPane.showOptionDialog(
                        splasher,
                        "Soll die Weiterverarbeitung für das gerade erstellte Verzeichnis " + directory + " gestartet werden?",
                        "WdDown - Weiterverarbeitung",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null, //icon
                        null, null);

                // Only the Yes button starts post-processing; closing the dialog counts as No.
                if (n != JOptionPane.CLOSED_OPTION && n != JOptionPane.NO_OPTION) {
                    postprocessing = 1;
                }
            }
        }

        if (postprocessing == 1) {
            // Weiterverarbeitung starten
            String cl = settings.afterdlprg + " " + directory;
            try {
                System.out.println();
                System.out.println("" + new Date() + ":" + "Starting Nachbearbeitung: ");
                System.out.println("command line: " + cl);
                splasher.showmsg("Nachbearbeitung läuft.");
                // The command line is split on runs of whitespace into program and arguments.
                // Merging stderr into stdout lets the single read loop below capture both.
                Process p = new ProcessBuilder(cl.trim().split("\\s+")).redirectErrorStream(true).start();
                Reader inputstream = new InputStreamReader(p.getInputStream());
                int c;
                // The output is read to the end before waitFor, so the child process cannot stall
                // on a full output pipe; each character is copied into the log.
                while ((c = inputstream.read()) != -1) {
                    System.out.print((char) c);

                }
                // -1 remains if waitFor is interrupted, and it is then reported as "error".
                int exitcode = -1;
                try {
                    exitcode = p.waitFor();
                } catch (Exception e3) {
                }
                String state = "error";
                if (exitcode == 0) {
                    state = "ok";
                }
                System.out.println("" + new Date() + ":" + "Nachbearbeitung beendet. ExitCode: " + exitcode + " (" + state + ")");
                JOptionPane.showMessageDialog(splasher, "Nachbearbeitung beendet. ExitCode: " + exitcode + " (" + state + ")", "WdDown - Liefertag " + lfstring, JOptionPane.INFORMATION_MESSAGE);
                splasher.showmsg("Nachbearbeitung beendet.");
            } catch (Exception e) {
                System.out.println("" + new Date() + ":" + "Nachbearbeitung erzeugte Fehler.");
                e.printStackTrace();
                JOptionPane.showMessageDialog(splasher, "Der Prozess " + settings.afterdlprg + " hat einen Fehler erzeugt.", "WdDown - Weiterverarbeitung", JOptionPane.ERROR_MESSAGE);
                splasher.showmsg("Nachbearbeitung beendet.");
            }

        }
    }

    /**
     * Installs an SSL context with the default key and trust managers, because passing null
     * selects them, as the default socket factory for all later HTTPS connections in the JVM.
     * Returns false if the context cannot be created.
     */
    public boolean init() {

        splasher.showmsg("Initialisierung...");

        // activate SSL context with the platform's default Trust Managers
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Follows the login redirects by hand until the current URL contains the configured session
     * marker, then stores the URL tail from that marker on. Returns false when a response has no
     * Location header or when any exception occurs.
     */
    public boolean login() {
        splasher.showmsg("Login WESTFLEISCH...");
        try {
            // This version does not redirect, instead
            // it reads the response header
            java.net.HttpURLConnection.setFollowRedirects(false);

            HttpURLConnection connection = null;
            String redirecturl = null;
            // User name and password are appended as they are, with no URL encoding.
            String urlstring = settings.loginurl + "?" +
                    settings.loginparamsname + "=" + settings.loginname + "&" +
                    settings.loginparamspassword + "=" + settings.loginpassword;

            System.out.println("" + new Date() + " Starting URL (login)... ");

            // getHeaderField sends the request. If the starting URL already contains the marker,
            // the loop makes no request at all.
            while (urlstring.indexOf(settings.sessioncomponent) < 0) {
                URL url = new URL(urlstring);
                connection = (HttpURLConnection) url.openConnection();
                // extract redirect url
                redirecturl = connection.getHeaderField("Location");

                System.out.println("Redirect Login... (to " + redirecturl);

                // A response with no redirect before the marker appears means the login did not
                // produce a session.
                if (redirecturl == null || redirecturl.length() == 0) {
                    return false;
                }
                urlstring = redirecturl;
            }

            // save sessioncomponent
            sessioncomponent = urlstring.substring(urlstring.indexOf(settings.sessioncomponent));
            System.out.println("" + new Date() + " Sessioncomponent: " + sessioncomponent);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Downloads news.txt from the licenseurl base, trims every line and joins the lines with "\n".
     * Returns null on any error and also when the response has no lines.
     */
    public String getNews() {
        java.net.HttpURLConnection connection = null;
        String newsstring = null;
        BufferedReader newsbuffer = null;

        try {
            URL url = null;
            String newsurl = settings.licenseurl + "news.txt";
            url = new URL(newsurl);
            connection = (HttpURLConnection) url.openConnection();
            newsbuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String newsline = "";
            while (newsline != null) {
                newsline = newsbuffer.readLine();
                if (newsline != null) {
                    if (newsstring == null) {
                        newsstring = newsline.trim();
                    } else {
                        newsstring = newsstring + "\n" + newsline.trim();
                    }
                }
            }

        } // try
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // If the connection failed before the reader was created, close throws a
            // NullPointerException here, which is swallowed.
            try {
                newsbuffer.close();
            } catch (Exception e2) {
            }
        }
        return newsstring;
    }

    /**
     * Same pattern as getNews, for the file named after the login name with a ".txt" suffix.
     */
    public String getLicense() {
        java.net.HttpURLConnection connection = null;
        String licensestring = null;
        BufferedReader licensebuffer = null;

        try {
            URL url = null;
            String licenseurl = settings.licenseurl + settings.loginname + ".txt";
            url = new URL(licenseurl);
            connection = (HttpURLConnection) url.openConnection();
            licensebuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String licenseline = "";
            while (licenseline != null) {
                licenseline = licensebuffer.readLine();
                if (licenseline != null) {
                    if (licensestring == null) {
                        licensestring = licenseline.trim();
                    } else {
                        licensestring = licensestring + "\n" + licenseline.trim();
                    }
                }
            }

        } // try
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                licensebuffer.close();
            } catch (Exception e2) {
            }
        }
        return licensestring;
    }

    /**
     * Same pattern, for the login name with a ".md2aaf.txt" suffix.
     */
    public String getLicensemd2aaf() {
        java.net.HttpURLConnection connection = null;
        String licensestring = null;
        BufferedReader licensebuffer = null;

        try {
            URL url = null;
            String licenseurl = settings.licenseurl + settings.loginname + ".md2aaf.txt";
            url = new URL(licenseurl);
            connection = (HttpURLConnection) url.openConnection();
            licensebuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String licenseline = "";
            while (licenseline != null) {
                licenseline = licensebuffer.readLine();
                if (licenseline != null) {
                    if (licensestring == null) {
                        licensestring = licenseline.trim();
                    } else {
                        licensestring = licensestring + "\n" + licenseline.trim();
                    }
                }
            }

        } // try
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                licensebuffer.close();
            } catch (Exception e2) {
            }
        }
        return licensestring;
    }

    /**
     * Same pattern, for the login name with a ".wm2aaf.txt" suffix.
     */
    public String getLicensewm2aaf() {
        java.net.HttpURLConnection connection = null;
        String licensestring = null;
        BufferedReader licensebuffer = null;

        try {
            URL url = null;
            String licenseurl = settings.licenseurl + settings.loginname + ".wm2aaf.txt";
            url = new URL(licenseurl);
            connection = (HttpURLConnection) url.openConnection();
            licensebuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String licenseline = "";
            while (licenseline != null) {
                licenseline = licensebuffer.readLine();
                if (licenseline != null) {
                    if (licensestring == null) {
                        licensestring = licenseline.trim();
                    } else {
                        licensestring = licensestring + "\n" + licenseline.trim();
                    }
                }
            }

        } // try
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                licensebuffer.close();
            } catch (Exception e2) {
            }
        }
        return licensestring;
    }

    /**
     * Maps each of six three-letter plant codes to a fixed parameter string that is used as-is in
     * the request URL. Any other code, including lower case, gives "", which query(String, String)
     * reports as a format error.
     */
    public String werk2werklong(String werk) {
        String werklong = "";
        if (werk.equals("BAR")) {
            werklong = "Barfuss+++++++++++++01015050";
        }
        if (werk.equals("COE")) {
            werklong = "Coesfeld++++++++++++01011111";
        }
        if (werk.equals("HAM")) {
            werklong = "Hamm++++++++++++++++01011212";
        }
        if (werk.equals("LBK")) {
            werklong = "L%FCbbecke++++++++++++01011313";
        }
        if (werk.equals("PAD")) {
            werklong = "Paderborn+++++++++++01011515";
        }
        if (werk.equals("SCH")) {
            werklong = "Sch%F6ppingen+++++++++01011121";
        }

        return werklong;
    }

    /**
     * Runs init and login once, then walks the configured list of "number,plant" pairs separated
     * by ";" and downloads each pair. It builds the text shown to the user and sets the two result
     * flags. A format error stops the walk at once, but the results of earlier pairs are kept in
     * the text.
     */
    public String query(String lfstring, String directory) {
        // Reset here, so the flags describe only this run.
        someresults = false;
        someerrors = false;

        String userresult = "";

        // init
        if (!init()) {
            userresult += " Initialisierung fehlgeschlagen!";
            someerrors = true;
            return userresult;
        }

        // login
        if (!login()) {
            userresult += " Login ins WESTFLEISCH Extranet fehlgeschlagen!\n\n(Netzwerkproblem, WESTFLEISCH Extranet down oder falsche Anmeldedaten)";
            someerrors = true;
            return userresult;
        }

        // get all tuples
        String accesslist = settings.wdaccesslist;
        // An empty list skips the loop and returns only the header line.
        if (accesslist == null) {
            accesslist = "";
        }
        accesslist = accesslist.trim();
        String accesslistshort = accesslist;
        // Only the dialog text is shortened to 45 characters plus "..."; the log gets the full
        // list.
        if (accesslistshort.length() > 45) {
            accesslistshort = accesslistshort.substring(0, 45) + "...";
        }
        userresult = userresult + "Abfrageliste: " + accesslistshort + "\n\n";
        System.out.println("Abfrageliste: " + accesslist);

        // main query loop
        String curgspnr = null;
        String curwerk = null;
        String curwerklong = null;
        int curpos = 0;

        while (accesslist.length() > 0) {

            // get next tuple
            System.out.println("Noch abzuarbeitende Abfrageliste: " + accesslist);

            // A comma at index 0 or 1, or no comma at all (-1), is rejected, so each number needs
            // at least two characters.
            curpos = accesslist.indexOf(",");
            if (curpos <= 1) {
                userresult += "\nFehler: wdaccesslist hat ungültiges Format (WdAccess.properties)!\n";
                someerrors = true;
                return userresult;
            }
            curgspnr = accesslist.substring(0, curpos);
            System.out.println("curgspnr: " + curgspnr);
            if ((curgspnr == null) || (curgspnr.length() < 1)) {
                userresult += "\nFehler: wdaccesslist hat ungültiges Format (WdAccess.properties)!\n";
                someerrors = true;
                return userresult;
            }
            int curendpos = curpos;
            // Scans forward from the comma to the next ";" or the end of the list. For
            // "12345,COE;678,HAM", curpos is 5, curendpos stops at 9, and curwerk becomes "COE".
            while (curendpos < accesslist.length()) {
                if (accesslist.substring(curendpos, curendpos + 1).equals(";")) {
                    break;
                }
                curendpos++;
            }
            // Without a ";", the plant code runs to the end of the list; any spaces around it are
            // kept and make the code unknown.
            curwerk = accesslist.substring(curpos + 1, curendpos);
            System.out.println("curwerk: " + curwerk);
            if ((curwerk == null) || (curwerk.length() < 1)) {
                userresult += "\nFehler: wdaccesslist hat ungültiges Format (WdAccess.properties)!\n";
                someerrors = true;
                return userresult;
            }
            // An unknown plant code gives "" and aborts the run with the format error below.
            curwerklong = werk2werklong(curwerk);
            System.out.println("curwerklong: " + curwerklong);
            if ((curwerklong == null) || (curwerklong.length() < 1)) {
                userresult += "\nFehler: wdaccesslist hat ungültiges Format (WdAccess.properties)!\n";
                someerrors = true;
                return userresult;
            }


            // do query
            splasher.showmsg("Wiegedaten " + curgspnr + " Werk " + curwerk + " herunterladen...");
            // The overloaded per-pair query writes its own file and returns counts and any error.
            QueryResult queryresult = query(lfstring, curgspnr, curwerk, curwerklong, directory);
            userresult = userresult + "GspNr " + curgspnr + " Werk " + curwerk + ": ";
            // A failed pair marks the run as having errors but does not stop the loop, so later
            // pairs are still tried.
            if (!queryresult.success) {
                someerrors = true;
                userresult = userresult + "Fehler: " + queryresult.errormessage + "\n"; 
            }

            if (queryresult.success && (queryresult.countwd == 0)) {
                userresult = userresult + "Keine Wiegedaten gefunden.\n";
            }
            if (queryresult.success && (queryresult.countwd > 0)) {
                userresult = userresult + "" + queryresult.countwd + " Wiegedatensätze, " + queryresult.countiqs + " IQS-Posten geladen.\n";
                someresults = true;
            }


            // next
            if (accesslist.length() > curendpos + 1) {
                // Drops the handled pair and its ";". When the list ends with ";" or with the last
                // pair, the rest becomes "" and the loop ends.
                accesslist = accesslist.substring(curendpos + 1);
            } else {
                accesslist = "";
            }
        }// end while

        if (someresults) {
            userresult += "\nErgebnisse gespeichert in "+directory;
        }
        System.out.println("Userresult: \n" + userresult);
        return userresult;
    }

    /**
     * Sends one data request for a pair and copies every response line into a file. It counts
     * lines by their fixed prefixes and picks up an error text from the page. The file is deleted
     * afterwards unless the request succeeded and at least one record line was counted.
     */
    public QueryResult query(String lfstring, String gspnr, String werk, String werklong, String directory) {

        QueryResult result = new QueryResult();
        BufferedReader reader = null;
        PrintWriter resultfile = null;
        HttpURLConnection connection = null;

        // generate filename
        String filenr = "" + gspnr;
        // Left-pads the number with zeros to 8 characters, so "678" gives "00000678"; longer
        // numbers are kept whole.
        while (filenr.length() < 8) {
            filenr = "0" + filenr;
        }
        // For example WD_03.02.2010_00000678_HAM.txt inside the result directory; any existing
        // file of that name is overwritten.
        String filename = directory + File.separator + "WD_" + lfstring + "_" + filenr + "_" + werk + ".txt";

        // do query
        try {
            // create file
            resultfile = new PrintWriter(new FileOutputStream(filename, false));


            URL url = null;
            String urlstring = "";
            // The session part is added after ";" in the path, and the day is sent in the
            // normalized dd.MM.yyyy form.
            urlstring = settings.getwdurl + ";" + sessioncomponent + "?" +
                    settings.getwdparamsdefault + "&" +
                    settings.getwdparamsgspabr + "=" + gspnr + "&" +
                    settings.getwdparamswerk + "=" + werklong + "&" +
                    settings.getwdparamsliefertag + "=" + lfstring;

            System.out.println("" + new Date() + " Queryurl: " + urlstring);

            url = new URL(urlstring);
            connection = (HttpURLConnection) url.openConnection();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Starts non-null so the loop runs at least once; readLine returns null at the end of
            // the response.
            String inputLine = " ";
            boolean readerror = false;
            while (inputLine != null) {
                inputLine = reader.readLine();
                if (inputLine != null) {
                    // The line right after a line starting with the error div is taken as the
                    // error message; a later error block overwrites an earlier one.
                    if (readerror) {
                        // line contains errormessage
                        readerror = false;
                        result.errormessage = inputLine;
                    }
                    if (inputLine.startsWith("<div class=\"error\">")) {
                        readerror = true;
                    }
                    // Each line starting with either prefix counts as one record, and a "W" is
                    // logged; lines with the 610105 prefixes are counted in countiqs instead.
                    if (inputLine.startsWith("610101") || inputLine.startsWith("VN610101")) {
                        result.countwd++;
                        System.out.print("W");
                    }
                    if (inputLine.startsWith("610105") || inputLine.startsWith("VN610105")) {
                        result.countiqs++;
                        System.out.print("I");
                    }

                    resultfile.println(inputLine);
                }
            }
            resultfile.close();
            reader.close();
            // The request counts as a success only when the page held no error block, even if
            // record lines were read.
            if (result.errormessage == null) {
                result.success = true;
            }
        } // try
        catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null", so a failed result always
            // carries a message.
            result.errormessage = String.valueOf(e.getMessage());
            result.success = false;
        } finally {
            // Closing again after a normal close does nothing; when an object is still null, the
            // NullPointerException is swallowed.
            try {
                reader.close();
            } catch (Exception e2) {
            }

            try {
                resultfile.close();
            } catch (Exception e2) {
            }

        }
        System.out.println("" + new Date() + " Erfolg: " + result.success + " Anzahl Wiegedaten: " + result.countwd);

        // delete file if no result
        if ((!result.success) || (result.countwd == 0)) {
            try {
                // Removes files with no record lines or from failed requests, so a directory with
                // no results ends up empty and downloadWD can delete it.
                File f = new File(filename);
                f.delete();
            } catch (Exception e3) {
            }
        }

        return result;
    }

    /**
     * Plain holder for one pair's result; success starts false and is set true only when the data
     * request finishes without an error block.
     */
    private class QueryResult {

        boolean success = false;
        int countwd = 0;
        int countiqs = 0;
        String errormessage = null;
    }
}
