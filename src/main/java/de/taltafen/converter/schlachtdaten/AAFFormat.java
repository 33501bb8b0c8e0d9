/*
 * Turns AAFData records into fixed-width text lines: one header line, SN lines and QS lines, each
 * built by appending fields of set width in a set order. Text goes through cutfill (left-padded)
 * or cutfillr (right-padded). Numbers go through trimmer, which fixes the digit count and drops
 * the decimal point, and dates and times go through zero-padding helpers. No state is kept between
 * calls. As long as every value fits its width, each of the three line kinds is 214 characters
 * long.
 */
package de.taltafen.converter.schlachtdaten;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Class zur Umwandlung der AAF Datensaetze aus den entsprechenden Java-Objekten  */
public class AAFFormat
{
    /**
     * Layout: a 22-character constant prefix, date (8), time (6), a '0', then sender before
     * recipient (24 each, blank-padded). Fixed blanks and a second '0' follow, reaching 120
     * characters, and 94 more blanks bring the line to 214.
     */
    public String getHeader(AAFData.HEADERData hd)
    {
        String header="";
        String zeile="";
        String datum=getdatumstring(hd.jahr,hd.monat,hd.tag);
        String zeitstr=getzeitstring(hd.stunde, hd.minute, hd.sekunde);
        String empf=cutfillr(hd.empfaenger,' ',24);
        String absend=cutfillr(hd.absender,' ',24);

        zeile=
            "990001ADED    2002/03 "+
            datum+zeitstr+
            "0"+
            absend+empf+
            "        "+
            "        "+
            "0"+
            "          "+
            "        ";

        //nochmal 89 leerzeichen
        for(int i=1; i<=89;i++) zeile+=" ";

        //schlussfuellzeichen
        for(int i=1; i<=5;i++) zeile+=" ";

        header=zeile;

        System.out.println("Datum:"+datum);
        System.out.println("Zeit:"+zeitstr);

        return header;
    }

    ///Loeche alle "." aus einem String.
    private String loesche_punkte(String str)
    {
        StringBuffer sb=new StringBuffer(str);

        int idxPunkt=-1;

        // The search restarts from the beginning each time, so every '.' is removed, e.g. "085.24"
        // becomes "08524".
        while((idxPunkt=sb.toString().indexOf("."))>=0)
        {
            sb=sb.replace(idxPunkt,idxPunkt+1,"");
        }

        return sb.toString();
    }

    /** Zahl mit fuehrenden Nullen und ohne Punkt formatieren (fmlen: Stellen vor und nach dem Komma)*/
    private String trimmer(double val,int fmlen)
    {
        // Format fuer AAF Datensatz
        DecimalFormatSymbols usdot = new DecimalFormatSymbols( Locale.US );

        // US symbols make the decimal separator '.', which is the character loesche_punkte strips.
        DecimalFormat form1 = new DecimalFormat("00.0",usdot);
        DecimalFormat form2 = new DecimalFormat("000.00",usdot);
        DecimalFormat form3 = new DecimalFormat("00.00",usdot);
        DecimalFormat form4 = new DecimalFormat("00.",usdot);
        DecimalFormat form5 = new DecimalFormat("000.",usdot);


        String dstr="";
        // fmlen gives total digits, then decimals: 20 and 30 round to 2 or 3 whole digits, 31
        // gives 3 digits with 1 decimal, 42 gives 4 with 2, and 52 gives 5 with 2. Example: 85.237
        // with 52 formats as "085.24" and returns "08524". Any other code returns an empty string,
        // and a value with more whole digits than its pattern yields a longer field.
        switch(fmlen)
        {
        case 20:
            dstr=this.loesche_punkte(form4.format(val));
            break;
        case 30:
            dstr=this.loesche_punkte(form5.format(val));
            break;
        case 31:
            dstr=this.loesche_punkte(form1.format(val));
            break;
        case 42:
            dstr=this.loesche_punkte(form3.format(val));
            break;
        case 52:
            dstr=this.loesche_punkte(form2.format(val));
            break;
        }
        return dstr;
    }

    /**
     * Trims, keeps at most the first len characters, then pads on the left with fillchar, e.g.
     * ("123", '0', 6) gives "000123". Null counts as empty and yields len fill characters.
     */
    private String cutfill(String s1,char fillchar,int len)
    {
        String s2="";

        if(s1==null) s1="";
        s1=s1.trim();

        if(s1.length()>len)
        {
            s1=s1.substring(0,len);
        }

        while(s1.length()<len)
        {
            s1=fillchar+s1;
        }

        s2=s1;

        return s2;
    }

    /**
     * Same as cutfill but pads on the right, e.g. ("AB", ' ', 4) gives "AB  ".
     */
    private String cutfillr(String s1,char fillchar,int len)
    {
        String s2="";

        if(s1==null) s1="";
        s1=s1.trim();

        if(s1.length()>len)
        {
            s1=s1.substring(0,len);
        }

        while(s1.length()<len)
        {
            s1+=fillchar;
        }

        s2=s1;

        return s2;
    }

    /**Die verschiedenen Ziffernstellen liegen vor.*/
    private String getdatumstring(int jahr,int monat,int tag)
    {
        String datumstr=""; //JJJJ MM TT

        // Builds JJJJMMTT with zero padding, e.g. (2004, 3, 7) gives "20040307". Input outside the
        // bounds gives eight blanks, so later columns stay aligned.
        if(jahr<10000 && jahr >=0 && monat<100 && monat>=0 && tag <100 && tag>=0)
        {
            if(jahr<1000) datumstr+="0";
            if(jahr<100) datumstr+="0";
            if(jahr<10) datumstr+="0";

            datumstr+=jahr;

            if(monat<10)
                datumstr+="0";
            datumstr+=monat;

            if(tag<10)
                datumstr+="0";
            datumstr+=tag;
        }
        else
            datumstr="        ";

        return datumstr;
    }

    private String getzeitstring(int std,int min,int sek)
    {
        String zeitstr=""; //HHMMSS

        // Builds two-digit hour, minute and second, e.g. (9, 5, 30) gives "090530". When the check
        // fails, six blanks keep the width.
        if(std<100 && std >=0 && min<100 && min>=0 && sek <100 && sek>=0)
        {
            if(std<10)
                zeitstr+="0";
            zeitstr+=std;

            if(min<10)
                zeitstr+="0";
            zeitstr+=min;

            if(sek<10)
                zeitstr+="0";
            zeitstr+=sek;
        }
        else
            zeitstr="      ";

        return zeitstr;
    }

    /**Erzeuge String mit AAF Zeile fuer eine Schlachtdatenzeile.*/
    public String getsnzeile(AAFData.SNData s)
    {
        // The order below makes 214 characters: id 6, tieridlang 20, esnummer 14, date 8, five
        // 15-wide text fields, 44 digits of measurements, hkl 2, schlagstempel 15, status 1,
        // afombauchkg 4, tierid 15 and two 5-digit values. An oversized number shifts every later
        // column.
        String snzeile="";

        //SN Satzkennung
        snzeile+="610101";

        //Primaercode
        snzeile+=cutfill(s.tieridlang,'0',20);

        //Esnummer
        String esn=s.esnummer;
        snzeile+=cutfillr(esn,' ',14);

        //Schlachtdatum
        snzeile+=getdatumstring(s.schlachtdatumjahr,s.schlachtdatummonat,s.schlachtdatumtag);
        //Trichinenprobennummer
        snzeile+=cutfill(s.trichinennummer,'0',15);
        //Abrechnungsnummer
        snzeile+=cutfill(s.abrechnungsnummer,'0',15);
        //Lieferbetrieb
        snzeile+=cutfillr(s.lieferbetrieb,' ',15);
        //Einsendezeichen
        String ezst=s.einsenderzeichen;
        // Unlike cutfillr, this path does not trim einsenderzeichen, so leading blanks stay within
        // its 15 characters.
        if(ezst==null) ezst="";
        if(ezst.length()>15)
            ezst=ezst.substring(0,15);
        while(ezst.length()<15) ezst+=" ";
        snzeile+=ezst;
        //Klassifizierer
        snzeile+=cutfill(s.klassifizierer,'0',15);
        //Schlachtgewicht
        snzeile+=trimmer(s.schlachtgewicht,52);
        //FoM fleischanteil nach MFA
        snzeile+=trimmer(s.fommfl,31);
        //FoM Speckmass
        snzeile+=trimmer(s.fomspeckmass,31);
        //FoM Fleischmass
        snzeile+=trimmer(s.fomfleischmass,31);
        //AFoM fleischanteil nach MFA
        snzeile+=trimmer(s.afommfl,42);
        //AFoM speckmass
        snzeile+=trimmer(s.afomspeckmass,42);
        //AFoM fleisch mas
        snzeile+=trimmer(s.afomfleischmass,42);
        //AFoM bauchprozent
        snzeile+=trimmer(s.afombauchprozent,42);
        //AFoM schinkenprozent
        snzeile+=trimmer(s.afomschinkensch,42);
        //AFoM lachsprozent
        snzeile+=trimmer(s.afomlachs,42);
        //AFoM Schulterschierprozent
        snzeile+=trimmer(s.afomschulterschier,42);
        //Reflexwert
        snzeile+=trimmer(s.reflexwert,20);
        //HKL
        snzeile+=cutfillr(s.hkl,' ',2);
        //Schlagstempel
        snzeile+=cutfill(s.schlagstempel,' ',15);
        //Status
        snzeile+=cutfill(s.status,' ',1);
        //AFoM bauch kg
        snzeile+=trimmer(s.afombauchkg,42);
        //TierID (kurz)
        snzeile+=cutfill(s.tierid,' ',15);
        //AFoM Punkte
        snzeile+=trimmer(s.afompunkte,52);
        //Abschnittgewicht
        snzeile+=trimmer(s.abschnittgewicht,52);

        return snzeile;
    }

    /**
     * Layout: id 6, esnummer 14, date 8, trichinennummer 15, grund as 3 digits (5 becomes "005"),
     * status 1, abrechnungsnummer 15 and pruefbefund 20, then 127 plus 5 blanks, 214 in all. The
     * short primary code adds nothing.
     */
    public String getqszeile(AAFData.QSData d)
    {
        String qs="";

        //QS Satz-ID
        qs="610105";

        //Primaercode kurz
        qs+="";

        //Esnummer
        String esn=d.esnummer;
        qs+=cutfillr(esn,' ',14);

        //Schlachtdatum
        qs+=getdatumstring(d.schlachtdatumjahr,d.schlachtdatummonat,d.schlachtdatumtag);
        //Trichinenprobennummer
        qs+=cutfill(d.trichinennummer,'0',15);
        //Grund
        qs+=trimmer(d.grund,30);
        //Status
        qs+=cutfill(d.status,' ',1);
        //Abrechnungsnummer
        qs+=cutfill(d.abrechnungsnummer,'0',15);

        //Pruefbefund
        String pfb=d.pruefbefund;
        qs+=cutfillr(pfb,' ',20);

        //Zeilenpuffer
        for(int i=21; i<=147;i++) qs+=" ";

        //Abschlussfuellzeichen
        for(int i=1; i<=5;i++) qs+=" ";

        return qs;
    }
}
