/*
 * Splits MEKODATA lines into fields and turns them into AAFData records. The separator is taken
 * once, from the fourth character of the first SN or QS line parsed. It is then reused for every
 * later line of the same instance, and MD2AAF creates a new instance per conversion. Numbers are
 * read with German symbols and dates as TT.MM.JJJJ. curFeld holds the index of the field being
 * read, so each LineParseException names it.
 */
package de.taltafen.converter.schlachtdaten;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.regex.Pattern;

public class MDParser
{
    public String seperator="";

    private int curFeld=0;

    DecimalFormatSymbols unusualSymbols =
    new DecimalFormatSymbols(Locale.GERMANY);

    /**
     * German symbols make ',' the decimal separator, so "85,3" parses as 85.3.
     */
    DecimalFormat doubleformat= new DecimalFormat("########.###",unusualSymbols);


    public class LineParseException extends Exception
    {
        public LineParseException(String e)
        {
            super(e);
        }
    }

    /** Bestimme Zeilentyp der Datei*/
    public String getLineType(String line) throws LineParseException
    {
        // The type is simply the first three characters, e.g. "100" or "110".
        if (line.length() < 3)
        {
            throw new LineParseException("Zeilentypbestimmung: Zeile ist zu kurz: " + line);
        }
        String la = line.substring(0,3);

        return la;
    }

    public void setSeperator(String line)throws LineParseException
    {
        if (line.length() < 4)
        {
            throw new LineParseException("Trennzeichenbestimmung: Zeile ist zu kurz: " + line);
        }
        // Only the first call sets the separator; later lines are split with the same character,
        // yet the length check still applies to them.
        if(seperator.equals(""))
        {
            String la = line.substring(3,4);
            seperator=la;
            System.out.println("seperator is: "+la);
        }
    }

    public String getSeperator()
    {
        return this.seperator;
    }

    public double getDouble(String st) throws LineParseException
    {
        double dd=0;

        //move string
        ParsePosition pos=new ParsePosition(0);

        try{
        dd= doubleformat.parse(st,pos).doubleValue();

        // The whole string must be consumed, so "85,3x" fails. An unparsable string makes parse
        // return null, and the resulting exception also becomes a LineParseException.
        if(pos.getIndex()!=st.length())
            throw new LineParseException("Feld "+this.curFeld+" Zahlformat:"+st);

        }
        catch(Exception ex)
        {
            throw new LineParseException("Feld "+this.curFeld+" Zahlformat:"+st);
        }
        return dd;
    }

    public int getInt(String st) throws LineParseException
    {
        int dd=0;

        try{
        // Integer.valueOf rejects empty strings and decimals such as "12,5".
        dd= Integer.valueOf(st).intValue();
        }
        catch(Exception ex)
        {
            throw new LineParseException("Feld "+this.curFeld+" Ganzzahlformat:"+st);
        }
        return dd;
    }

    public int getJahr(String st) throws LineParseException
    {
        int dd=0;

        try{
        // Expects TT.MM.JJJJ: "07.03.2004" gives year 2004, and getMonat and getTag read 3 and 7
        // from the same string. Shorter input throws.
        dd= Integer.valueOf(st.substring(6,10)).intValue();
        }
        catch(Exception ex)
        {
            throw new LineParseException("Feld "+this.curFeld+" Datumsformat:"+st);
        }

        return dd;
    }

    public int getMonat(String st) throws LineParseException
    {
        int dd=0;

        try{
        dd= Integer.valueOf(st.substring(3,5)).intValue();
        }
        catch(Exception ex)
        {
            throw new LineParseException("Feld "+this.curFeld+" Datumsformat:"+st);
        }

        return dd;
    }

    public int getTag(String st) throws LineParseException
    {
        int dd=0;

        try{
        dd= Integer.valueOf(st.substring(0,2)).intValue();
        }
        catch(Exception ex)
        {
            throw new LineParseException("Feld "+this.curFeld+" Datumsformat:"+st);
        }

        return dd;
    }

    /** Erstellt SN Daten aus MD-Zeile.
     * @return AAFData.SNData
     */
    public AAFData.SNData getSNLineData(String line)
        throws LineParseException
    {
        setSeperator(line);

        AAFData.SNData snd=new AAFData.SNData();

        // The separator is split on as a plain character; String.split drops trailing empty
        // fields, which count against the minimum of 21.
        String[] felder = line.split(Pattern.quote(this.seperator));

        // Succeeds only when the separator directly follows the three-character type.
        if( ! felder[0].trim().equals("100"))
            throw new LineParseException("Falscher Zeilentyp. (erwartet:100)");
        if(felder.length<21)
            throw new LineParseException("Nicht genug Felder.");

        for (int i = 1; i <= 20; i++)
        {
            this.curFeld=i;
            //nimm feld her
            String feld = felder[i].trim();

            //stringbereich, wenn in <" .. "> eingebettet
            if (feld.length() > 2 && feld.charAt(0) == '"' && feld.charAt(feld.length() - 1) == '"')
            {
                // Quotes are removed only when something lies between them, so a field of just two
                // quote characters stays unchanged.
                feld = feld.substring(1, feld.length() - 1);
            }

            //Feldinhalte auslesen
            if (i == 1)
            {
                // Field 1 holds the date. Of fields 2 to 20, fields 5 and 10 are read but not
                // stored, reflexwert at field 9 goes through getInt, and fields past 20 are
                // ignored.
                snd.schlachtdatumjahr = getJahr(feld);
                snd.schlachtdatummonat = getMonat(feld);
                snd.schlachtdatumtag = getTag(feld);
            }
            if (i == 2) snd.einsenderzeichen = feld;
            if (i == 3) snd.trichinennummer = feld;
            if (i == 4) snd.hkl = feld;
            if (i == 6) snd.fommfl = getDouble(feld);
            if (i == 7) snd.fomspeckmass = getDouble(feld);
            if (i == 8) snd.fomfleischmass = getDouble(feld);
            if (i == 9) snd.reflexwert = getInt(feld);
            if (i == 11) snd.afommfl = getDouble(feld);
            if (i == 12) snd.afomspeckmass = getDouble(feld);
            if (i == 13) snd.afomfleischmass = getDouble(feld);
            if (i == 14) snd.afomschinkensch = getDouble(feld);
            if (i == 15) snd.afomlachs = getDouble(feld);
            if (i == 16) snd.afomschulterschier = getDouble(feld);
            if (i == 17) snd.afombauchprozent = getDouble(feld);
            if (i == 18) snd.afombauchkg = getDouble(feld);
            if (i == 19) snd.schlachtgewicht = getDouble(feld);
            if (i == 20) snd.afompunkte = getDouble(feld);
        }

        return snd;
    }

    /** Erstellt QS Daten aus MD-Zeile.
     * @return QSData
     */
    public AAFData.QSData getQSLineData(String line) throws LineParseException
    {
        setSeperator(line);

        AAFData.QSData qsd= new AAFData.QSData();

        String[] felder = line.split(Pattern.quote(this.seperator));

        if( ! felder[0].trim().equals("110"))
            throw new LineParseException("Falscher Zeilentyp (erwartet:110)");
        if(felder.length<25)
            throw new LineParseException("Nicht genug Felder.");

        // Only field 24, the reason code, is read; MD2AAF fills the remaining keys from the
        // preceding SN record.
        this.curFeld=24;
        qsd.grund = getInt(felder[24].trim());

        return qsd;
    }

}
