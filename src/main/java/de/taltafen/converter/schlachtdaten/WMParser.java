/*
 * Splits fixed-width Weidemark lines into fields and turns them into AAFData beans. The record
 * type sits at characters 6 and 7. The split methods cut a line by a table of field widths, and
 * the get...LineData methods convert the fields: dates come as YYMMDD, decimals are stored as
 * scaled integers, and a class code is built from two fields. curFeld is mutable instance state
 * set while SN lines are parsed, so that number-format errors can name the field index.
 */
package de.taltafen.converter.schlachtdaten;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Parser für Weidemark-Zeilen
 * 
 */
public class WMParser {

	/**
	 * Thrown for each malformed line; WM2AAF.convert wraps it with the line number.
	 */
	public class LineParseException extends Exception {
		public LineParseException(String message) {
			super(message);
		}
	}

	public String seperator = "";

	/**
	 * Index of the field being parsed, used only in error messages.
	 */
	private int curFeld = 0;

	DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols(Locale.GERMANY);

	DecimalFormat doubleformat = new DecimalFormat("########.###", unusualSymbols);

	/**
	 * Analysiert den Zeilentyp einer ESD-Zeile
	 * 
	 * @param zeile
	 *            String
	 * @throws LineParseException
	 * @return String
	 */
	public String getLineType(String zeile) throws LineParseException {
		// Characters 6 and 7 hold the type code, so at least 8 characters are needed.
		if (zeile.length() < 8) {
			throw new LineParseException("Zeilentypbestimmung: Zeile ist zu kurz: " + zeile);
		}
		String zeilentyp = zeile.substring(6, 8);
		return zeilentyp;
	}

	/**
	 * Konvertiert String in int
	 * 
	 * @param string
	 *            String
	 * @throws LineParseException
	 * @return int
	 */
	public int getInt(String string) throws LineParseException {
		int result = 0;
		// A blank field counts as 0 rather than an error; non-blank input is not trimmed here, so
		// callers trim first, and inner spaces or a value outside the int range throw.
		if (string.trim().length() == 0) {
			return 0;
		}
		try {
			result = Integer.valueOf(string).intValue();
		}
		catch (Exception e) {
			throw new LineParseException("Feld " + curFeld + " Ganzzahlformat:" + string);
		}
		return result;
	}

	/**
	 * Analysiert Jahresteil eines Datums
	 * 
	 * @param string
	 *            String
	 * @throws LineParseException
	 * @return int
	 */
	public int getJahr(String string) throws LineParseException {
		int result = 0;
		try {
			// The first two characters get "20" put in front, so a successful result always lies
			// between 2000 and 2099; input shorter than 2 characters or holding non-digits throws.
			result = Integer.valueOf("20" + string.substring(0, 2)).intValue();
		}
		catch (Exception e) {
			throw new LineParseException("Feld " + curFeld + " Datumsformat:" + string);
		}
		return result;
	}

	/**
	 * Analysiert Monatsteil eines Datums
	 * 
	 * @param string
	 *            String
	 * @throws LineParseException
	 * @return int
	 */
	public int getMonat(String string) throws LineParseException {
		int result = 0;
		try {
			// Characters 2 and 3 of the YYMMDD field.
			result = Integer.valueOf(string.substring(2, 4)).intValue();
		}
		catch (Exception e) {
			throw new LineParseException("Feld " + curFeld + " Datumsformat:" + string);
		}
		return result;
	}

	/**
	 * Analysiert Tagesteil eines Datums
	 * 
	 * @param string
	 *            String
	 * @throws LineParseException
	 * @return int
	 */
	public int getTag(String string) throws LineParseException {
		int result = 0;
		try {
			result = Integer.valueOf(string.substring(4, 6)).intValue();
		}
		catch (Exception e) {
			throw new LineParseException("Feld " + curFeld + " Datumsformat:" + string);
		}
		return result;
	}

	/**
	 * Zerlegt Zeile vom SN-Typ in einzelne Felder
	 * 
	 * @param zeile
	 *            String
	 * @throws LineParseException
	 * @return String[]
	 */
	public String[] splitSNLine(String zeile) throws LineParseException {
		// --------------------------------
		// SN ( 01 ) Format
		// --------------------------------
		int[] feldlaenge = { 6, 2, 6, 6, 6, 6, 8, 2, 2, 1, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 1, 1, 4, 4, 5, 5, 5, 5, 5, 5 };
		String[] feld = new String[feldlaenge.length];
		for (int i = 0; i < feldlaenge.length; i++) {
			// Pre-filling with "" keeps fields past the end of a short line from being null.
			feld[i] = "";
		}
		if (zeile == null) {
			throw new LineParseException("Zeile ist null.");
		}
		if (!getLineType(zeile).equals("01")) {
			throw new LineParseException("Falscher Zeilentyp. (erwartet:01)");
		}
		// Lines of 127 to 135 characters are accepted, and fields running past the end stay "".
		// For a 127-character line, field 30 (121 to 126) still fits, while fields 31 and 32 stay
		// empty and later parse as 0.
		if (zeile.length() < 127) {
			throw new LineParseException("SN Zeile zu kurz!");
		}
		else {
			int start = 0;
			for (int i = 0; i < feldlaenge.length; i++) {
				if (start + feldlaenge[i] <= zeile.length()) {
					feld[i] = zeile.substring(start, start + feldlaenge[i]);
				}
				start += feldlaenge[i];
			}
		}
		return feld;
	}

	/**
	 * Wert der Felder wird in entsprechenden Wert im Bean konvertiert. (SN-Zeile)
	 * 
	 * @param zeile
	 *            String
	 * @throws LineParseException
	 * @return SNData
	 */
	public AAFData.SNData getSNLineData(String zeile) throws LineParseException {
		AAFData.SNData sndata = new AAFData.SNData();
		String[] feld = splitSNLine(zeile);
		// Repeats the getLineType check on the split field; both read characters 6 and 7.
		if (!feld[1].trim().equals("01")) {
			throw new LineParseException("Falscher Zeilentyp. (erwartet:01)");
		}
		String ohnref = "";

		// Fields are visited in index order, which matters here: field 7 is stored in ohnref
		// before field 8 uses it. Indices not listed below are ignored.
		for (int i = 0; i < feld.length; i++) {
			curFeld = i;
			String inhalt = feld[i];
			if (i == 2) {
				sndata.schlachtdatumjahr = getJahr(inhalt);
				sndata.schlachtdatummonat = getMonat(inhalt);
				sndata.schlachtdatumtag = getTag(inhalt);
			}
			if (i == 5) {
				sndata.einsenderzeichen = inhalt;
			}
			if (i == 7) {
				ohnref = inhalt;
			}
			if (i == 4) {
				sndata.trichinennummer = inhalt;
			}
			// The class code stays "X" unless field 7 is exactly "00" and field 8 is "00" to "04",
			// which map to E, U, R, O and P in that order; the comparisons are untrimmed, so " 0"
			// gives "X".
			if (i == 8) {
				sndata.hkl = "X";
				if (ohnref.equals("00")) {
					if (inhalt.equals("00")) {
						sndata.hkl = "E";
					}
					if (inhalt.equals("01")) {
						sndata.hkl = "U";
					}
					if (inhalt.equals("02")) {
						sndata.hkl = "R";
					}
					if (inhalt.equals("03")) {
						sndata.hkl = "O";
					}
					if (inhalt.equals("04")) {
						sndata.hkl = "P";
					}
				}
			}
			if (i == 10) {
				// Weight comes in hundredths: "09550" gives 9550 / 100 = 95.5.
				sndata.schlachtgewicht = (double) getInt(inhalt.trim()) / 100;
			}
			if (i == 11) {
				// Tenths: "0585" gives 58.5.
				sndata.fomspeckmass = (double) getInt(inhalt.trim()) / 10;
			}
			if (i == 12) {
				sndata.fomfleischmass = (double) getInt(inhalt.trim()) / 10;
			}
			if (i == 13) {
				sndata.fommfl = (double) getInt(inhalt.trim()) / 10;
			}
			if (i == 14) {
				// Kept as an unscaled integer.
				sndata.reflexwert = getInt(inhalt.trim());
			}
			if (i == 27) {
				// Fields 27 to 32 are hundredths, for example "01234" gives 12.34.
				sndata.afomschinkensch = (double) getInt(inhalt.trim()) / 100;
			}
			if (i == 28) {
				sndata.afomlachs = (double) getInt(inhalt.trim()) / 100;
			}
			if (i == 29) {
				sndata.afomschulterschier = (double) getInt(inhalt.trim()) / 100;
			}
			if (i == 30) {
				sndata.afombauchkg = (double) getInt(inhalt.trim()) / 100;
			}
			if (i == 31) {
				sndata.afombauchprozent = (double) getInt(inhalt.trim()) / 100;
			}
			if (i == 32) {
				sndata.afompunkte = (double) getInt(inhalt.trim()) / 100;
			}
		}
		return sndata;
	}

	/**
	 * Zerlegt Zeile vom QS-Typ in einzelne Felder
	 * 
	 * @param zeile
	 *            String
	 * @throws LineParseException
	 * @return String[]
	 */
	public String[] splitQSLine(String zeile) throws LineParseException {
		// --------------------------------
		// QS ( 10 ) Format
		// --------------------------------
		int[] feldlaenge = { 6, 2, 6, 6, 6, 2 };
		String[] feld = new String[feldlaenge.length];
		for (int i = 0; i < feldlaenge.length; i++) {
			feld[i] = "";
		}
		if (zeile == null) {
			throw new LineParseException("Zeile ist null.");
		}
		if (!getLineType(zeile).equals("10")) {
			throw new LineParseException("Falscher Zeilentyp. (erwartet:10)");
		}
		// The six widths total 28. A 27-character line is accepted with the last field (offset 26,
		// width 2) left as "", so grund becomes 0.
		if (zeile.length() < 27) {
			throw new LineParseException("QS Zeile zu kurz!");
		}
		else {
			int start = 0;
			for (int i = 0; i < feldlaenge.length; i++) {
				if (start + feldlaenge[i] <= zeile.length()) {
					feld[i] = zeile.substring(start, start + feldlaenge[i]);
				}
				start += feldlaenge[i];
			}
		}
		return feld;
	}

	/**
	 * Wert der Felder wird in entsprechenden Wert im Bean konvertiert. (QS-Zeile)
	 * 
	 * @param zeile
	 *            String
	 * @throws LineParseException
	 * @return QSData
	 */
	public AAFData.QSData getQSLineData(String zeile) throws LineParseException {
		AAFData.QSData qsdata = new AAFData.QSData();
		String[] feld = splitQSLine(zeile);
		if (!feld[1].trim().equals("10")) {
			throw new LineParseException("Falscher Zeilentyp. (erwartet:01)");
		}
		// Only the last field is read; the caller fills the other QS values from the preceding SN
		// line.
		qsdata.grund = getInt(feld[5].trim());
		return qsdata;
	}

}
