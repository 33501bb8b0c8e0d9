/*
 * Converts a Weidemark fixed-width slaughter data file into an AAF file, with a Swing front end
 * that asks for the source and target files. The string-based convert writes a header stamped with
 * the current local time, then streams the source line by line through WMParser. Type 01 lines are
 * formatted and written at once, type 10 lines are completed from the most recent 01 line and held
 * in memory, and all held lines are appended after the last input line. Type 11 lines are dropped
 * and other types are only counted. The public counters are instance state that is never reset, so
 * they add up over repeated calls.
 */
package de.taltafen.converter.schlachtdaten;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Ablauf:
 * <ol>
 * <li>Einlesen der SN-Zeilen und Schreiben in die AAF-Datei
 * <li>Einlesen der QS-Zeilen und Ergänzen der Folgedaten aus der vorherigen SN-Zeile
 * <li>Anhängen der QS-Zeilen an die AAF-Datei
 * </ol>
 */
public class WM2AAF {

	/**
	 * Checked exception for every failure of the string-based convert; the dialog-driven convert
	 * shows its message to the user.
	 */
	public class FileConvertException extends Exception {
		public FileConvertException(String message) {
			super(message);
		}
	}

	/**
	 * Number of SN lines written; like the other counters, convert increments it and never resets
	 * it, so it sums over all conversions on this instance.
	 */
	public int numsn = 0;

	public int numqs = 0;
	/**
	 * Lines whose type is none of 01, 10 or 11; such lines are not written.
	 */
	public int numunknown = 0;

	/**
	 * Returns true on success and otherwise throws, never returning false; the target is truncated
	 * (append off) before any line is read, so a failure leaves a partial AAF file.
	 */
	public boolean convert(String quelldatei, String zieldatei) throws FileConvertException {

		BufferedReader wddatei = null;
		PrintWriter aafdatei = null;
		String zeile = "";
		int zeilennummer = 0;
		int naechstezeilennummer = 0;
		try {
			wddatei = new BufferedReader(new FileReader(quelldatei));
			aafdatei = new PrintWriter(new FileWriter(zieldatei, false));
			AAFData.HEADERData headerdata = new AAFData.HEADERData(); // Spezifischer Header (nicht konstant)
			headerdata.absender = "WEIDEMARK";
			java.util.Date date = new java.util.Date();
			// Date reports the year minus 1900 and a 0-based month, hence the offsets.
			headerdata.jahr = date.getYear() + 1900;
			headerdata.monat = date.getMonth() + 1;
			headerdata.tag = date.getDate();
			headerdata.stunde = date.getHours();
			headerdata.minute = date.getMinutes();
			headerdata.sekunde = date.getSeconds();
			AAFFormat aafwriter = new AAFFormat();

			WMParser parser = new WMParser();
			String zeilentyp = "";
			AAFData.SNData sndata = null;
			aafdatei.println(aafwriter.getHeader(headerdata));
			// QS lines are collected here rather than written at once, so all SN lines come before
			// all QS lines in the output.
			Vector qszeilen = new Vector();
			// Ends when readLine returns null at end of file; empty lines are skipped but still
			// advance the line number.
			while (zeile != null) {
				zeilennummer = naechstezeilennummer;
				naechstezeilennummer++;
				if (zeile.length() > 0) {
					AAFData.QSData qsdata = null;
					try {
						zeilentyp = parser.getLineType(zeile);
					}
					catch (Exception re) {
						// Only lines shorter than 8 characters fail here.
						throw new FileConvertException("Fehler Zeile " + zeilennummer + ": " + re.getMessage());
					}

					// SN-Zeile
					if (zeilentyp.equals("01")) {
						try {
							// sndata survives later passes, so each following QS line is tied to
							// this animal until the next SN line replaces it.
							sndata = parser.getSNLineData(zeile);
							aafdatei.println(aafwriter.getsnzeile(sndata));
							numsn++;
						}
						catch (Exception re) {
							throw new FileConvertException("Fehler Zeile "
									+ zeilennummer + ": " + re.getClass()
									+ " " + re.getMessage());
						}
					}
					// QS-Zeile
					// Hier nur den Grund auslesen, die übrigen Daten
					// stammen aus der vorherigen SN-Zeile
					if (zeilentyp.equals("10")) {
						try {
							qsdata = parser.getQSLineData(zeile);
							// A QS line before any SN line has no animal to attach to; the catch
							// just below wraps this exception again with the line number.
							if (sndata == null) {
								throw new FileConvertException(
										"QS-Satz kann keinem Tier zugeordnet werden.");
							}
							// Folgedaten werden übernommen
							qsdata.abrechnungsnummer = sndata.abrechnungsnummer;
							qsdata.esnummer = sndata.esnummer;
							qsdata.schlachtdatumjahr = sndata.schlachtdatumjahr;
							qsdata.schlachtdatummonat = sndata.schlachtdatummonat;
							qsdata.schlachtdatumtag = sndata.schlachtdatumtag;
							qsdata.trichinennummer = sndata.trichinennummer;
							qszeilen.add(aafwriter.getqszeile(qsdata));
						}
						catch (Exception re) {
							throw new FileConvertException("Fehler Zeile "
									+ zeilennummer + ": " + re.getClass()
									+ " " + re.getMessage());
						}
					}

					// Sonstiger Zeilentyp
					// 11-Zeile nicht schreiben
					// Sonstige Zeilentypen nicht bearbeiten
					if (!zeilentyp.equals("01") && !zeilentyp.equals("10")
							&& !zeilentyp.equals("11")) {
						numunknown++;
					}
				}
				zeile = wddatei.readLine();
			}
			// numqs is counted at output time, so it stays unchanged when conversion aborts before
			// this loop.
			for (int j = 0; j < qszeilen.size(); j++) {
				aafdatei.println((String) qszeilen.get(j));
				numqs++;
			}
		}
		catch (Exception e) {
			// Also catches the FileConvertExceptions thrown above and wraps them again, keeping
			// only their message text.
			throw new FileConvertException(e.getMessage());
		}
		finally {
			// Each close has its own try so that a failure closing the reader still lets the
			// writer flush and close; closing a stream that was never opened throws, and that is
			// swallowed too.
			try {
				wddatei.close();
			}
			catch (Exception e) {
			}
			try {
				aafdatei.close();
			}
			catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Asks for a source file and a target name, refuses a missing source, identical paths and an
	 * unconfirmed overwrite, then runs the string-based convert. Returns false on cancel or any
	 * refusal, and also after a conversion error, which is shown in a dialog instead of thrown.
	 */
	public boolean convert(Component parent, File startdir) {
		boolean result = false;
		JFileChooser filechooser = new JFileChooser();
		filechooser.setDialogTitle("Bitte Weidemark Datei ausw\u00e4hlen...");
		filechooser.setCurrentDirectory(startdir);
		int returnVal = filechooser.showOpenDialog(parent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File sourcefile = filechooser.getSelectedFile();
			String sourcefile_name = sourcefile.getPath();
			if (!sourcefile.exists()) {
				JOptionPane.showMessageDialog(parent, "Datei existiert nicht.",
						"Konvertierung Weidemark --> AAF",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Using the source path as the chooser's start location opens the save dialog beside
			// the source file.
			JFileChooser filechooser2 = new JFileChooser(sourcefile_name);
			filechooser2.setDialogTitle("Bitte Namen f\u00fcr konvertierte Datei ausw\u00e4hlen...");
			filechooser2.setSelectedFile(new File(sourcefile_name + ".aaf"));
			returnVal = filechooser2.showSaveDialog(parent);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File targetfile = filechooser2.getSelectedFile();
				String targetfile_name = targetfile.getPath();
				// With the same path, the writer would truncate the file the reader has just
				// opened.
				if (sourcefile_name.equals(targetfile_name)) {
					JOptionPane.showMessageDialog(parent,
							"Eingabe- und Ausgabedatei d\u00fcrfen nicht gleich sein.",
							"Konvertierung Weidemark --> AAF",
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if (targetfile.exists()) {
					int erg = JOptionPane.showConfirmDialog(parent,
							"Soll die Datei \u00fcberschrieben werden?",
							"Konvertierung Weidemark --> AAF",
							JOptionPane.YES_NO_OPTION);
					if (erg != JOptionPane.YES_OPTION) {
						return false;
					}
				}
				try {
					// result stays false if convert throws.
					result = convert(sourcefile_name, targetfile_name);
				}
				catch (FileConvertException e) {
					JOptionPane
							.showMessageDialog(
									parent,
									"Bei der Konvertierung ist ein Fehler aufgetreten:\n"
											+ e.getMessage(),
									"Konvertierung Weidemark --> AAF",
									JOptionPane.ERROR_MESSAGE);
				}
				return result;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
