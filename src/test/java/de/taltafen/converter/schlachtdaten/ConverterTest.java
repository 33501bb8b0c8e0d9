/*
 * Checks that two converters turn small input files into 214-column AAF output: one reads
 * delimited lines with decimal commas, the other fixed-width digit columns with implied decimals.
 * Each test writes its lines to a file in the temporary folder, converts into out.aaf beside it
 * and reads the result back. Expected lines are built by filling AAFData records and rendering
 * them through the same AAFFormat, so those tests pin down which values get extracted, and the
 * last test checks the columns themselves. The error tests expect messages that name the 1-based
 * input line.
 */
package de.taltafen.converter.schlachtdaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MD2AAF and WM2AAF on small files, checked against the lines AAFFormat builds. */
public class ConverterTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so inputs and out.aaf never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only renders expected lines; the converters never see this instance.
     */
    AAFFormat format = new AAFFormat();

    /**
     * 21 semicolon fields, counted from 0: 1 is the date, 2 the quoted sender mark, 3 the trichina
     * number, 4 the class, and 6 to 9 and 11 to 20 hold the measurements the tests expect; fields
     * 5 and 10 appear in no expected value. Dropping the last field gives "Nicht genug Felder", so
     * all 21 are needed.
     */
    static final String MD_SN = "100;02.03.2010;\"EZ-1\";4711001;U;x;57,8;16,2;61,5;45;y;"
            + "58,12;14,3;62,2;20,15;5,25;11,3;55,2;12,1;95,4;98,5";

    /**
     * 25 fields, with the reason code in field 24 after 23 filler fields.
     */
    static String mdQs(String grund) {
        StringBuilder line = new StringBuilder("110");
        for (int i = 1; i < 24; i++) line.append(";x");
        return line.append(';').append(grund).toString();
    }

    /**
     * 136 characters. Columns from 0: 8-13 date as yymmdd, 20-25 trichina number, 26-31 sender
     * mark, 40-43 where 0001 gives class U and 0100 class X, 45-49 weight in hundredths (09550
     * gives 95.5), 50-65 three values in tenths and one integer (0162 gives 16.2), 106-135 six
     * values in hundredths (02015 gives 20.15).
     */
    static final String WM_SN = "000001" + "01" + "100302" + "000000" + "471100" + "EZ0001" + "00000000"
            + "00" + "01" + "0" + "09550" + "0162" + "0615" + "0578" + "0045"
            + "0000000000000000000000000000" + "00" + "0" + "0" + "0000" + "0000"
            + "02015" + "00525" + "01130" + "01210" + "05520" + "09850";

    /**
     * 28 characters: the type at 6-7, the date at 8-13 and a two-digit reason at 26-27.
     */
    static String wmQs(String type, String grund) {
        return "000002" + type + "100302" + "000000" + "000000" + grund;
    }

    String file(String... lines) throws IOException {
        File f = folder.newFile();
        FileWriter out = new FileWriter(f);
        for (String line : lines) out.write(line + "\n");
        out.close();
        return f.getPath();
    }

    /**
     * convert must return true. Both helpers write the same out.aaf, so each result is read before
     * the next conversion replaces it.
     */
    List<String> mdConvert(MD2AAF md, String... lines) throws Exception {
        String target = folder.getRoot() + "/out.aaf";
        assertTrue(md.convert(file(lines), target));
        return Files.readAllLines(new File(target).toPath());
    }

    List<String> wmConvert(WM2AAF wm, String... lines) throws Exception {
        String target = folder.getRoot() + "/out.aaf";
        assertTrue(wm.convert(file(lines), target));
        return Files.readAllLines(new File(target).toPath());
    }

    /**
     * Fields the tests leave unset keep their AAFData defaults; the Mekodata test adds four values
     * that the fixed-width test does not expect.
     */
    static AAFData.SNData expectedSn(String einsender, String trichinen, String hkl) {
        AAFData.SNData sn = new AAFData.SNData();
        sn.schlachtdatumjahr = 2010;
        sn.schlachtdatummonat = 3;
        sn.schlachtdatumtag = 2;
        sn.einsenderzeichen = einsender;
        sn.trichinennummer = trichinen;
        sn.hkl = hkl;
        sn.fommfl = 57.8;
        sn.fomspeckmass = 16.2;
        sn.fomfleischmass = 61.5;
        sn.reflexwert = 45;
        sn.afomschinkensch = 20.15;
        sn.afomlachs = 5.25;
        sn.afomschulterschier = 11.3;
        sn.afombauchprozent = 55.2;
        sn.afombauchkg = 12.1;
        sn.afompunkte = 98.5;
        return sn;
    }

    /**
     * A QS line repeats the date and trichina number of the animal it follows.
     */
    static AAFData.QSData expectedQs(AAFData.SNData sn, int grund) {
        AAFData.QSData qs = new AAFData.QSData();
        qs.schlachtdatumjahr = sn.schlachtdatumjahr;
        qs.schlachtdatummonat = sn.schlachtdatummonat;
        qs.schlachtdatumtag = sn.schlachtdatumtag;
        qs.trichinennummer = sn.trichinennummer;
        qs.grund = grund;
        return qs;
    }

    @Test
    public void mekodataBecomesAafWithQsLinesAfterSnLines() throws Exception {
        MD2AAF md = new MD2AAF();
        // Lines: "000;Kopf", animal 4711001 with reason 0, an empty line, then animal 4711002 with
        // reason 12.
        List<String> out = mdConvert(md, "000;Kopf", MD_SN, mdQs("0"), "", MD_SN.replace("4711001", "4711002"), mdQs("12"));

        AAFData.SNData first = expectedSn("EZ-1", "4711001", "U");
        AAFData.SNData second = expectedSn("EZ-1", "4711002", "U");
        for (AAFData.SNData sn : new AAFData.SNData[] { first, second }) {
            sn.afommfl = 58.12;
            sn.afomspeckmass = 14.3;
            sn.afomfleischmass = 62.2;
            sn.schlachtgewicht = 95.4;
        }

        // One header line, then both SN lines ahead of both QS lines, each group in input order.
        assertEquals(5, out.size());
        assertEquals(214, out.get(0).length());
        // Columns 37-60 of the header carry the source format name.
        assertEquals("MEKODATA", out.get(0).substring(37, 61).trim());
        assertEquals(format.getsnzeile(first), out.get(1));
        assertEquals(format.getsnzeile(second), out.get(2));
        // Reason 0 is expected as 666, while 12 passes through unchanged.
        assertEquals(format.getqszeile(expectedQs(first, 666)), out.get(3));
        assertEquals(format.getqszeile(expectedQs(second, 12)), out.get(4));
        assertEquals(2, md.numsn);
        assertEquals(2, md.numqs);
        // Just 1 is counted as unknown, although two lines were neither SN nor QS.
        assertEquals(1, md.numunknown);
        // a separator that is a regex metacharacter splits as the plain character
        List<String> piped = mdConvert(new MD2AAF(), MD_SN.replace(';', '|'), mdQs("12").replace(';', '|'));
        assertEquals(format.getsnzeile(first), piped.get(1));
        assertEquals(format.getqszeile(expectedQs(first, 12)), piped.get(2));
    }

    @Test
    public void mekodataErrorsNameTheLine() throws Exception {
        String[][] inputs = {
            { mdQs("3") },
            { "000;Kopf", MD_SN.replace("57,8", "57,8x") },
            { MD_SN.replace(";98,5", "") },
            { MD_SN, mdQs("drei") },
            { MD_SN, "10" },
        };
        String[] messages = {
            "Fehler Zeile 1: QS-Satz kann keinem Tier zugeordnet werden.",
            "Fehler Zeile 2: Feld 6 Zahlformat:57,8x",
            "Fehler Zeile 1: Nicht genug Felder.",
            "Fehler Zeile 2: Feld 24 Ganzzahlformat:drei",
            "Fehler Zeile 2: Zeilentypbestimmung: Zeile ist zu kurz: 10",
        };
        for (int i = 0; i < inputs.length; i++) {
            try {
                mdConvert(new MD2AAF(), inputs[i]);
                // Passing the expected message makes a missing exception show which case got
                // through.
                fail(messages[i]);
            } catch (MD2AAF.FileConvertException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
        try {
            // A missing input file also gives FileConvertException, naming the file.
            new MD2AAF().convert(folder.getRoot() + "/fehlt.txt", folder.getRoot() + "/out.aaf");
            fail();
        } catch (MD2AAF.FileConvertException e) {
            assertTrue(e.getMessage().contains("fehlt.txt"));
        }
    }

    @Test
    public void weidemarkBecomesAafWithQsLinesAfterSnLines() throws Exception {
        WM2AAF wm = new WM2AAF();
        // Second animal: trichina number 471200 at 20-25 and 0100 instead of 0001 at 40-43.
        String other = WM_SN.substring(0, 20) + "471200" + WM_SN.substring(26, 40) + "01" + "00" + WM_SN.substring(44);
        // Only the two type-10 lines become QS lines; the type-11 and type-99 lines add no output.
        // The last line, cut to 27 characters, still parses.
        List<String> out = wmConvert(wm, WM_SN, wmQs("10", "07"), wmQs("11", "09"), wmQs("99", "01"), other,
                wmQs("10", "05").substring(0, 27));

        AAFData.SNData first = expectedSn("EZ0001", "471100", "U");
        first.schlachtgewicht = 95.5;
        AAFData.SNData second = expectedSn("EZ0001", "471200", "X");
        second.schlachtgewicht = 95.5;

        assertEquals(5, out.size());
        assertEquals("WEIDEMARK", out.get(0).substring(37, 61).trim());
        assertEquals(format.getsnzeile(first), out.get(1));
        assertEquals(format.getsnzeile(second), out.get(2));
        assertEquals(format.getqszeile(expectedQs(first, 7)), out.get(3));
        // Reason "05" cut to "0" comes out as 0, and 0 stays 0 here.
        assertEquals(format.getqszeile(expectedQs(second, 0)), out.get(4));
        assertEquals(2, wm.numsn);
        assertEquals(2, wm.numqs);
        assertEquals(1, wm.numunknown);
    }

    @Test
    public void weidemarkErrorsNameTheLine() throws Exception {
        String[][] inputs = {
            { wmQs("10", "07") },
            { WM_SN.substring(0, 126) },
            { "", WM_SN.replace("09550", "095x0") },
            { WM_SN, wmQs("10", "07").substring(0, 26) },
            { WM_SN, "000002" },
        };
        // Unlike MD2AAF, the message carries the class of the underlying exception, except for the
        // line-type check.
        String[] messages = {
            "Fehler Zeile 1: class de.taltafen.converter.schlachtdaten.WM2AAF$FileConvertException QS-Satz kann keinem Tier zugeordnet werden.",
            "Fehler Zeile 1: class de.taltafen.converter.schlachtdaten.WMParser$LineParseException SN Zeile zu kurz!",
            "Fehler Zeile 2: class de.taltafen.converter.schlachtdaten.WMParser$LineParseException Feld 10 Ganzzahlformat:095x0",
            "Fehler Zeile 2: class de.taltafen.converter.schlachtdaten.WMParser$LineParseException QS Zeile zu kurz!",
            "Fehler Zeile 2: Zeilentypbestimmung: Zeile ist zu kurz: 000002",
        };
        for (int i = 0; i < inputs.length; i++) {
            try {
                wmConvert(new WM2AAF(), inputs[i]);
                fail(messages[i]);
            } catch (WM2AAF.FileConvertException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void aafLinesKeepTheirColumns() {
        AAFData.HEADERData hd = new AAFData.HEADERData();
        hd.jahr = 2010;
        hd.monat = 3;
        hd.tag = 2;
        hd.stunde = 9;
        hd.minute = 5;
        hd.sekunde = 30;
        // Columns 22-35 hold yyyyMMddHHmmss: 2010-03-02 09:05:30 gives 20100302090530.
        assertEquals("990001ADED    2002/03 20100302090530", format.getHeader(hd).substring(0, 36));
        hd.sekunde = -1;
        // A negative second blanks all six time digits; the date stays and column 36 holds 0.
        assertEquals("20100302      0", format.getHeader(hd).substring(22, 37));
        hd.jahr = 10000;
        // A five-digit year must not lengthen the line.
        assertEquals(214, format.getHeader(hd).length());

        AAFData.SNData sn = new AAFData.SNData();
        sn.tieridlang = "123";
        sn.schlachtgewicht = 85.237;
        sn.afombauchkg = 12.1;
        sn.einsenderzeichen = " EZ";
        String line = format.getsnzeile(sn);
        assertEquals(214, line.length());
        // 610101, then the id zero-padded to 20 digits, so "123" fills columns 23-25.
        assertEquals("61010100000000000000000123", line.substring(0, 26));
        // Left-aligned in 15 columns, leading space kept.
        assertEquals(" EZ            ", line.substring(93, 108));
        // Hundredths, rounded, five digits: 85.237 gives 8523.7, written 08524.
        assertEquals("08524", line.substring(123, 128));
        // 12.1 becomes 1210 in four columns.
        assertEquals("1210", line.substring(185, 189));

        AAFData.QSData qs = new AAFData.QSData();
        qs.grund = 5;
        line = format.getqszeile(qs);
        assertEquals(214, line.length());
        // Reason zero-padded to three digits.
        assertEquals("005", line.substring(43, 46));
    }
}
