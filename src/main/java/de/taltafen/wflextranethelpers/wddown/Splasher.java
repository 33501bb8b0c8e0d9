/*
 * Builds a small always-on-top window that serves as the program's control panel, with a row of
 * action buttons at the top, a scrolling news area in the middle and a status line at the bottom.
 * The constructor shows the window first, then fetches news and three license answers through the
 * WdDown instance. It ends the program when the news is empty, and sets one flag for each license
 * answer that equals "ok". setButtons enables the buttons from those flags. Each download or
 * conversion button calls disableButtons, runs its job on a new thread, and calls setButtons again
 * when the job ends. showmsg writes the status line and shownews sizes the news area to its text.
 */
package de.taltafen.wflextranethelpers.wddown;

import de.taltafen.converter.schlachtdaten.MD2AAF;
import de.taltafen.converter.schlachtdaten.WM2AAF;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Splasher extends JFrame {

    /**
     * Supplies the download, news and license lookups, plus settings.loginname and versionshort,
     * which are used in dialogs and window titles.
     */
    final WdDown app;

    JTextField msgfield = null;
    JTextField newsheader = null;
    JTextArea news = null;

    JButton download = null;
    JButton md2aaf = null;
    JButton wm2aaf = null;
    JButton info = null;
    JButton end = null;

    /**
     * The constructor sets these feature flags from the license replies. setButtons and the info
     * dialog read them, and because they start false, a feature stays locked when its reply is
     * missing.
     */
    boolean Ldownload = false;
    boolean Lmd2aaf = false;
    boolean Lwm2aaf = false;

    public Splasher(final WdDown wdDown, String title, String msg) {
        super(title);
        app = wdDown;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        String icon = "resources" + File.separator + "images" + File.separator + "WdDown.gif";
        // Any exception while loading the icon only prints a stack trace, so the window still
        // opens with the default icon.
        try {
            Image img = new ImageIcon(icon).getImage();
            this.setIconImage(img);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setAlwaysOnTop(true);
        setResizable(false);

        setLayout(new BorderLayout());

        msgfield = new JTextField(50);
        // The field is disabled so the user cannot type in it; the disabled text colour set below
        // keeps it readable.
        msgfield.setEnabled(false);
        // This call must come after msgfield is created, because showmsg writes into that field.
        showmsg(msg);
        Font myfont = msgfield.getFont();
        // Scales the current font size by 1.5 and truncates the result, so a 12 pt font becomes 18
        // pt and 13 pt becomes 19 pt. The news area reuses the same font.
        myfont = new Font(myfont.getFontName(),myfont.getStyle(), (int)(myfont.getSize() * 1.5));
        msgfield.setFont(myfont);
        msgfield.setDisabledTextColor(Color.DARK_GRAY);
        msgfield.setBackground(Color.LIGHT_GRAY);
        add(msgfield,BorderLayout.SOUTH);

        JPanel top = new JPanel();

        download = new JButton("Download Wiegedaten als aaf");
        // Every button starts disabled and is only enabled by setButtons once all license checks
        // at the end of the constructor are done.
        download.setEnabled(false);
        download.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.out.println("download button pressed!");
                // Buttons are locked before the thread starts, so a second click cannot launch
                // another job while this one runs.
                disableButtons();
                new Thread() {
                    public void run() {
                        app.downloadWD();
                        // Re-enables the buttons from the license flags rather than switching
                        // every button on.
                        setButtons();
                        System.out.println("download button end!");
                        setTitle("WdDown " + app.versionshort);
                    }
                }.start();
            }
        });
        md2aaf = new JButton("Konv. md-->aaf");
        md2aaf.setEnabled(false);
        md2aaf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.out.println("button md2aaf pressed!");
                disableButtons();
                new Thread() {
                    public void run() {
                        setTitle("WdDown Konvertierung md-->aaf");
                        showmsg("Konvertierung md-->aaf läuft");
                        MD2AAF md2aaf = new MD2AAF();
                        // The converter receives this frame and the current working directory. A
                        // false result leads to the cancelled message, and the record counts are
                        // only read after a true result.
                        boolean res = md2aaf.convert(Splasher.this, new File("."));
                        if (res) {
                            showmsg("ok");
                            String txt = "Die Datei wurde erfolgreich von md nach aaf konvertiert.\n" +
                                    "Anzahl übernommener Tierdatensätze: " + md2aaf.numsn + "\n" +
                                    "Anzahl übernommener QS-Datensätze: " + md2aaf.numqs;
                            // The warning about ignored unknown lines is only appended when at
                            // least one such line was counted.
                            if (md2aaf.numunknown > 0) txt += "\n\nWarnung: " + md2aaf.numunknown + " unbekannte Datenzeilen wurden ignoriert.";
                            JOptionPane.showMessageDialog(Splasher.this, txt, "Konvertierung md-->aaf", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            showmsg("Konvertierung md-->aaf abgebrochen");
                        }
                        setButtons();
                        System.out.println("button md2aaf end!");
                        setTitle("WdDown " + app.versionshort);
                    }
                }.start();
            }
        });
        wm2aaf = new JButton("Konv. wm-->aaf");
        wm2aaf.setEnabled(false);
        wm2aaf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.out.println("button wm2aaf pressed!");
                disableButtons();
                new Thread() {
                    public void run() {
                        setTitle("WdDown Konvertierung wm-->aaf");
                        showmsg("Konvertierung wm-->aaf läuft");
                        WM2AAF wm2aaf = new WM2AAF();
                        // This branch mirrors the md conversion, using WM2AAF and its own
                        // counters.
                        boolean res = wm2aaf.convert(Splasher.this, new File("."));
                        if (res) {
                            showmsg("ok");
                            String txt = "Die Datei wurde erfolgreich von wm nach aaf konvertiert.\n" +
                                    "Anzahl übernommener Tierdatensätze: " + wm2aaf.numsn + "\n" +
                                    "Anzahl übernommener QS-Datensätze: " + wm2aaf.numqs;
                            if (wm2aaf.numunknown > 0) txt += "\n\nWarnung: " + wm2aaf.numunknown + " unbekannte Datenzeilen wurden ignoriert.";
                            JOptionPane.showMessageDialog(Splasher.this, txt, "Konvertierung wm-->aaf", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            showmsg("Konvertierung wm-->aaf abgebrochen");
                        }
                        setButtons();
                        System.out.println("button wm2aaf end!");
                        setTitle("WdDown " + app.versionshort);
                    }
                }.start();
            }
        });
        info = new JButton("Lizenzinfo");
        info.setEnabled(false);
        info.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.out.println("button info pressed!");
                String text = "Ihre Lizenznummer lautet: " + app.settings.loginname + "\n\n";
                // Builds the license text from the flags. For example, if only Ldownload is true,
                // the text shows the "beinhaltet" header followed by the single download line.
                if (!Ldownload && !Lmd2aaf && !Lwm2aaf)
                  text += "Für die Lizenznummern sind bislang keine Funktionen freigeschaltet.\n";
                else
                  text += "Ihre WdDown Lizenz beinhaltet: \n";
                if (Ldownload)
                  text += "  Download von aaf Dateien aus dem Westfleisch Extranet.\n";
                if (Lmd2aaf)
                  text += "  Konvertierung von Mekodata nach aaf.\n";
                if (Lwm2aaf)
                  text += "  Konvertierung von Weidemark nach aaf.\n";
                text += "\n";
                text += "WdDown " + app.versionshort + "\n";
                text += "Copyright 2007-2009 by www.vendor.example\n";
                text += "Email: support@vendor.example";
                // The info handler does not lock the buttons, because the message dialog is modal
                // and runs on the event thread.
                JOptionPane.showMessageDialog(Splasher.this, text, "WdDown - Lizenzinformationen", JOptionPane.INFORMATION_MESSAGE);
                System.out.println("button info end!");
                setTitle("WdDown " + app.versionshort);
            }
        });
        end = new JButton("Beenden");
        end.setEnabled(false);
        end.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.out.println("button end pressed!");
                // Ends the program at once with exit status 1.
                System.exit(1);
            }
        });

        top.setLayout(new FlowLayout());
        top.add(download);
        top.add(md2aaf);
        top.add(wm2aaf);
        top.add(info);
        top.add(end);
        add(top,BorderLayout.NORTH);

        news = new JTextArea(5, 50);
        news.setEnabled(false);
        news.setFont(myfont);
        news.setDisabledTextColor(Color.BLUE);
        news.setBackground(Color.LIGHT_GRAY);
        add(new JScrollPane(news), BorderLayout.CENTER);

        this.pack();
        // The packed width plus a 20 pixel margin is used both for placement and for the final
        // width, while the height is fixed at 400.
        int x = this.getWidth() + 20;
        int y = this.getHeight();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // For example, with a screen 1920 pixels wide and a packed width of 700, x is 720 and the
        // window's left edge lands at 1200.
        int screenwidth = toolkit.getScreenSize().width;
        // place the window in the top right corner of the screen
        this.setLocation(screenwidth - x, 0);
        this.setSize(x, 400);

        // The window appears before the network lookups, so the user sees it while they run.
        this.show();

        // fetch news
        String tnews = app.getNews();
        System.out.println("Found news: " + tnews);
        // A null or blank news reply counts as no connection to the license server. An error
        // dialog is shown and the program exits before any license is queried.
        if (tnews == null || tnews.trim().equals("")) {
            JOptionPane.showMessageDialog(app.splasher, "WdDown konnte keine Verbindung zum Lizenzserver www.vendor.example aufbauen.\n" +
                "Überprüfen Sie bitte, ob Sie eine Verbing mit dem Internet haben \n" +
                "und versuchen Sie es zu einem späteren Zeitpunkt erneut." , "WdDown - Lizenz", JOptionPane.ERROR_MESSAGE);
            System.out.println("error: no connection to lic sever");
            System.exit(1);
        }
        shownews(tnews);

        // fetch lic
        String lic = app.getLicense();
        System.out.println("Found lic: " + lic);
        // Only a reply that reads exactly "ok" after trimming grants the feature. A null reply or
        // any other text leaves the flag false and only logs an error.
        if (lic != null && lic.trim().equals("ok"))
            Ldownload = true;
        else
            System.out.println("error: no lic for login " + app.settings.loginname);

        // fetch licmd2aaf
        String licmd2aaf = app.getLicensemd2aaf();
        System.out.println("Found licmd2aaf: " + licmd2aaf);
        if (licmd2aaf != null && licmd2aaf.trim().equals("ok"))
            Lmd2aaf = true;
        else
            System.out.println("error: no licmd2aaf for login " + app.settings.loginname);

        // fetch licwm2aaf
        String licwm2aaf = app.getLicensewm2aaf();
        System.out.println("Found licwm2aaf: " + licwm2aaf);
        if (licwm2aaf != null && licwm2aaf.trim().equals("ok"))
            Lwm2aaf = true;
        else
            System.out.println("error: no licwd2aaf for login " + app.settings.loginname);

        // Runs once all three flags are known, turning the initial all-disabled state into the
        // licensed set of buttons.
        setButtons();
        showmsg("ok");
    }

    /**
     * Enables each feature button according to its flag, while info and end are always enabled. It
     * also restores exit-on-close, which disableButtons switched off.
     */
    public void setButtons() {
        if (Ldownload)
            download.setEnabled(true);
        else
            download.setEnabled(false);
        if (Lmd2aaf)
            md2aaf.setEnabled(true);
        else
            md2aaf.setEnabled(false);
        if (Lwm2aaf)
            wm2aaf.setEnabled(true);
        else
            wm2aaf.setEnabled(false);
        info.setEnabled(true);
        end.setEnabled(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * With DO_NOTHING_ON_CLOSE, closing the window is ignored while a background job runs;
     * setButtons lifts this afterwards.
     */
    public void disableButtons() {
        download.setEnabled(false);
        md2aaf.setEnabled(false);
        wm2aaf.setEnabled(false);
        info.setEnabled(false);
        end.setEnabled(false);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    public void showmsg(String text) {
        // Every status text gets the "Status: " prefix, so showmsg("ok") displays "Status: ok".
        msgfield.setText("Status: " + text);
        this.repaint();
    }

    public void shownews(String text) {
        // The row count is 3 plus one per newline. For "a\nb" that gives 4 rows: the header line,
        // the blank line, then a and b. The scroll pane handles any overflow.
        int lines = 3;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n') lines++;
        news.setRows(lines);
        news.setText("Neuigkeiten von www.vendor.example:\n\n" + text);
    }

}
