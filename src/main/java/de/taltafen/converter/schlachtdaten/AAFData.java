/*
 * Plain records with public fields, each carrying one converted record. HEADERData feeds
 * AAFFormat.getHeader. SNData goes from MDParser.getSNLineData to AAFFormat.getsnzeile. QSData
 * goes from MDParser.getQSLineData, is completed in MD2AAF, and ends in AAFFormat.getqszeile.
 * Defaults of 0 and empty strings end up as zero-filled or blank-filled columns.
 */
package de.taltafen.converter.schlachtdaten;

/** Daten fuer eine AAF Datei*/
public class AAFData
{
    /**
     * Creation time and parties for the file's first line. MD2AAF fills the time from the clock
     * and sets absender, but leaves empfaenger empty, which becomes 24 blanks.
     */
    public static class HEADERData
    {
        public int jahr =0;
        public int monat=0;
        public int tag=0;
        public int stunde=0;
        public int minute=0;
        public int sekunde=0;

        public String empfaenger="";
        public String absender ="";
    }

    public static class SNData
    {
        /**
         * getSNLineData leaves tieridlang, esnummer, abrechnungsnummer, lieferbetrieb,
         * klassifizierer, schlagstempel, status, tierid and abschnittgewicht at these defaults.
         */
        public String tieridlang="";
        public String esnummer  ="";
        public int schlachtdatumjahr=0;
        public int schlachtdatummonat=0;
        public int schlachtdatumtag=0;
        public String trichinennummer="";
        public String abrechnungsnummer="";
        public String lieferbetrieb="";
        public String einsenderzeichen="";
        public String klassifizierer="";
        public double schlachtgewicht=0;
        public double fommfl=0;
        public double fomspeckmass=0;
        public double fomfleischmass=0;
        public double afommfl=0;
        public double afomspeckmass=0;
        public double afomfleischmass=0;
        public double afombauchprozent=0;
        public double afomschinkensch=0;
        public double afomlachs=0;
        public double afomschulterschier=0;
        public double reflexwert=0;
        public String hkl="";
        public String schlagstempel="";
        public String status="";
        public double afombauchkg=0;
        public String tierid="";
        public double afompunkte=0;
        public double abschnittgewicht=0;
    }

    public static class QSData
    {
        public String esnummer="";
        public int schlachtdatumjahr=0;
        public int schlachtdatummonat=0;
        public int schlachtdatumtag=0;
        public String trichinennummer="";
        public int grund=0;
        public String status="";
        public String abrechnungsnummer="";
        public String pruefbefund="";
    }

}
