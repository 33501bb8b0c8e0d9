/*
 * Converts a MEKODATA text file into an AAF file in one pass. It writes a header stamped with the
 * current time, then an SN line at once for each input line whose first three characters are
 * "100". Lines of type "110" become QS lines that are held back and appended after all SN lines.
 * Each QS record takes its key data from the SN line read most recently before it. The file-based
 * convert does the work and reports errors as FileConvertException, the Component overload wraps
 * it in Swing dialogs, and convert never resets the counters.
 */
package de.taltafen.converter.schlachtdaten;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFileChooser;

/** MD2AAF<br>
 * Konvertiert MEKODATA-Schlachtdaten in AAF-Format.
 */
public class MD2AAF
{
    /**
     * Counts of SN lines written, QS lines written, and non-empty lines of any other type.
     */
    public int numsn = 0;
    public int numqs = 0;

    public int numunknown = 0;

    /**
     * Returns true when it completes. Every failure, including a missing input file, surfaces as
     * FileConvertException, carrying the line number when a line fails to parse. The output is
     * opened for overwriting, so a failure leaves only the lines written so far.
     */
    public boolean convert(String md_filename,String aaf_filename)
        throws FileConvertException
    {
        String line = "";

        BufferedReader in = null;
        PrintWriter out = null;

        // Incremented right after each read, so while a line is parsed it equals that line's
        // 1-based number.
        int linecount = 0;

        try
        {
            in = new BufferedReader(new FileReader(md_filename));
            out = new PrintWriter( new FileWriter(aaf_filename,false));

            //Header bestimmen
            AAFData.HEADERData hd =new AAFData.HEADERData();

            hd.absender="MEKODATA";

            // Date's year getter counts from 1900 and its month getter from 0, hence the offsets;
            // the values are local time.
            Date datum = new Date();
            hd.jahr=datum.getYear()+1900;
            hd.monat=datum.getMonth()+1;
            hd.tag=datum.getDate();
            hd.stunde=datum.getHours();
            hd.minute=datum.getMinutes();
            hd.sekunde=datum.getSeconds();

            //Objekt fuer die Formatierung der Zeilen
            AAFFormat fo=new AAFFormat();

            //Objekt fuer die Interpretierung der Zeilen
            MDParser pa=new MDParser();

            //Header schreiben
            out.println(fo.getHeader(hd));

            // The most recent SN record; each later QS line copies its keys from it.
            AAFData.SNData snout=null;

            //Puffer fuer die momentan bearbeiteten QS Zeilen
            Vector qsbuff=new Vector();

            while (line != null)
            {
                //zeilen parsen
                if (line.length() > 0)
                {
                    String zeilentyp = null;
                    try
                    {
                        // A line of one or two characters makes getLineType throw, which aborts
                        // the whole conversion.
                        zeilentyp = pa.getLineType(line);
                    }
                    catch (Exception ex1)
                    {
                        throw new FileConvertException("Fehler Zeile " + linecount + ": " + ex1.getMessage());
                    }

                    //schlachtzeileninterpretation
                    if (zeilentyp.equals("100"))
                    {
                        //schlachtzeile
                        try
                        {
                            AAFData.SNData sn = pa.getSNLineData(line);
                            //AAFDaten zeile schreiben
                            out.println(fo.getsnzeile(sn));
                            numsn++;
                            snout=sn;
                        }
                        catch (Exception ex)
                        {
                            throw new FileConvertException("Fehler Zeile " + linecount + ": " + ex.getMessage());
                        }
                    }

                    //qs-zeileninterpretation
                    if (zeilentyp.equals("110"))
                    {
                        //QS-zeile
                        try
                        {
                            AAFData.QSData qs = pa.getQSLineData(line);


                            // A QS line before any SN line has no animal to attach to. This
                            // exception is caught just below and rewrapped with the line number.
                            if (snout == null) throw new FileConvertException("QS-Satz kann keinem Tier zugeordnet werden.");

                            //Daten des zuletzt gelesenen Tiers uebertragen
                            qs.abrechnungsnummer = snout.abrechnungsnummer;
                            qs.esnummer = snout.esnummer;
                            qs.schlachtdatumjahr = snout.schlachtdatumjahr;
                            qs.schlachtdatummonat = snout.schlachtdatummonat;
                            qs.schlachtdatumtag = snout.schlachtdatumtag;
                            qs.trichinennummer = snout.trichinennummer;
                            // A zero reason code becomes 666, which trimmer writes as three
                            // digits.
                            if (qs.grund == 0) qs.grund = 666;

                            //aafzeile in buffer einfuegen
                            qsbuff.add(fo.getqszeile(qs));
                        }
                        catch (Exception ex)
                        {
                            throw new FileConvertException("Fehler Zeile " + linecount + ": " + ex.getMessage());
                        }

                    }

                    //unbekannter Zeilentyp
                    if (!zeilentyp.equals("100") && !zeilentyp.equals("110"))
                    {
                        // Other types are counted but produce no output.
                        numunknown++;
                    }
                }

                line = in.readLine();
                linecount++;
            }

            //qs zeileninhalte schreiben
            for (int i = 0; i < qsbuff.size(); i++)
            {
                // QS lines come out in input order, after every SN line.
                out.println((String) qsbuff.get(i));
                numqs++;
            }
        }
        catch (Exception ex)
        {
            // Rewraps every error, including the FileConvertExceptions raised above, keeping only
            // its message.
            throw new FileConvertException(ex.getMessage());
        }
        finally
        {
            try
            {
                // If opening failed, in or out is still null; the empty catch absorbs that, so the
                // original exception propagates. Closing out flushes the written lines.
                in.close();
            }
            catch (Exception ex)
            {}
            try
            {
                out.close();
            }
            catch (Exception ex)
            {}
        }
        return true;
    }

    /**
     * Nutzerinteraktive Konvertierungsfunktion:
     * Benutzer wird nach Quell- und Zieldateien gefragt.
     */
    public boolean convert(Component pc, File d)
    {

        // Stays false when the user cancels a dialog or declines overwriting, or when the
        // conversion fails. d is the starting folder of the open dialog.
        boolean erfolg=false;

        //Quelldateidialog
        JFileChooser filechooser = new JFileChooser();
        filechooser.setDialogTitle("Bitte Mekodata Datei ausw\u00e4hlen...");
        filechooser.setCurrentDirectory(d);
        if ( filechooser.showOpenDialog(pc) == JFileChooser.APPROVE_OPTION)
        {
            File fl = filechooser.getSelectedFile();
            String dfile = fl.getPath();

            if (!fl.exists())
            {
                javax.swing.JOptionPane.showMessageDialog(pc,
                    "Datei existiert nicht.",
                    "Konvertierung Mekodata --> AAF",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                //Zieldateifilechooser
                JFileChooser filechooser2 = new JFileChooser(dfile);
                filechooser2.setDialogTitle("Bitte Namen f\u00fcr konvertierte Datei ausw\u00e4hlen...");
                // Suggests the input path plus ".aaf" as the target name.
                filechooser2.setSelectedFile(new File(dfile + ".aaf"));
                if ( filechooser2.showSaveDialog(pc) == JFileChooser.APPROVE_OPTION)
                {
                    File dd = filechooser2.getSelectedFile();
                    String file_ziel = dd.getPath();

                    // Equal paths are refused, since opening the writer would truncate the input
                    // before it is read.
                    if (dfile.equals(file_ziel))
                    {
                        javax.swing.JOptionPane.showMessageDialog(
                            pc,
                            "Eingabe- und Ausgabedatei d\u00fcrfen nicht gleich sein.",
                            "Konvertierung Mekodata --> AAF",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        //falls existiert Benutzer fragen wegen ueberschreiben
                        int j = 0;
                        if (dd.exists())
                        {
                            j = javax.swing.JOptionPane.showConfirmDialog(
                                pc,
                                "Soll die Datei \u00fcberschrieben werden?",
                                "Konvertierung Mekodata --> AAF",
                                javax.swing.JOptionPane.YES_NO_OPTION);
                        }

                        // showConfirmDialog returns 0 for Yes. When the target does not exist, j
                        // stays 0, so only No or a closed dialog stops here.
                        if (j == 0)
                        {
                            //neue datei oder ueberschreiben
                            try
                            {
                                //md-Datei konvertieren durchfuehren
                                erfolg = convert(dfile, file_ziel);
                            }
                            catch (FileConvertException ex2)
                            {
                                javax.swing.JOptionPane.showMessageDialog(
                                    pc,
                                    "Bei der Konvertierung ist ein Fehler aufgetreten:\n" +
                                    ex2.getMessage(),
                                    "Konvertierung Mekodata --> AAF",
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        }
        return erfolg;
    }

    /**
     * A non-static inner class, so instances are created in the context of an MD2AAF object, as
     * convert does.
     */
    public class FileConvertException extends Exception
    {
        public FileConvertException(String message)
        {
            super(message);
        }
    }
}
