/*
 * Holds one lottery draw result with its payout table and moves it between two storage forms:
 * Base64-encoded Java-serialized objects in SharedPreferences, and a line-oriented ASCII text
 * format read from app assets or from a server. Every text load ends in plausibilitaetscheck. It
 * checks the main numbers, weekday, optional date window, digit games and Glücksspirale groups,
 * then hands off to plausibilitaetscheckQuoten for the payouts. equals and hashCode build on the
 * base class and are switched by two static flags shared by all instances, so changing a flag
 * changes how every existing set compares and hashes.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * Adds the payout table gewinn and a quality value to the drawn numbers of ZahlensatzOhneQuoten,
 * and is serializable so whole objects can be stored as Base64 strings.
 */
public class Zahlensatz
        extends ZahlensatzOhneQuoten
        implements Serializable
{
    // wird für Parser & Checker benötigt
    public static final int ANZ_GEWINNKLASSEN_INKL_0 = 10;

    /**
     * Java serialization compares this with the value in the stored bytes; on a mismatch,
     * readObject throws and load(prefs, key) logs it and returns null.
     */
    private static final long serialVersionUID = 4L;

    // Schlüssel der serialisierten Gewinnzahlen in den SharedPreferences
    public static final String KEY_SERIALIZED_GEWINNZAHLEN = "GewinnzahlenView.ser";

    /**
     * Per-weekday keys read by load(Context, prefs); the single older key above is only a fallback
     * when these yield nothing.
     */
    public static final String KEY_SERIALIZED_GEWINNZAHLEN_WED = "GewinnzahlenWed.ser";
    public static final String KEY_SERIALIZED_GEWINNZAHLEN_SAT = "GewinnzahlenSat.ser";

    /**
     * Digit count of each Glücksspirale group, indexed like glueckspirale; getGlücksspiraleMap
     * picks a map by draw date. This map has nine groups, so indices 5/6 and 7/8 form two
     * equal-length pairs that plausibilitaetscheck compares.
     */
    public static final int[] GS_GEWINNKLASSE_MAP_BIS_2017 = { 1, 2, 3, 4, 5, 6, 6, 7, 7 };

    /**
     * Eight groups: indices 5 and 6 share length 6 and index 7 stands alone, so the second pair
     * check (g7) is skipped for these draws.
     */
    public static final int[] GS_GEWINNKLASSE_MAP_AB_2018 = { 1, 2, 3, 4, 5, 6, 6, 7 };

    // cut-over
    public static final Calendar neueGlücksspirale = new GregorianCalendar(2018, Calendar.JANUARY, 1);

    // Quoten in equals/hashCode berücksichtigen
    private static boolean quotenBeruecksichtigen = true;

    // Qualitätswert in equals/hashCode berücksichtigen
    private static boolean qualitaetBeruecksichtigen = false;

    // Quoten für die 10 Gewinnklassen (Index = Gewinnklasse)
    public long[] gewinn;

    /**
     * Printed by toString as QUAL and compared in equals/hashCode only while
     * qualitaetBeruecksichtigen is set.
     */
    public int qualitaet;

    public Zahlensatz()
    {
    }

    /**
     * Arrays are stored by reference, not copied, so later changes by the caller show up in this
     * set. The date is midnight in MyUtils.lottoTimeZone, which makes getTimeInMillis equal for
     * two sets of the same day.
     */
    public Zahlensatz(int year,
                      int month,       // must start with 0
                      int dayOfMonth,  // must start with 1
                      int[] zahl,
                      int superzahl,
                      int[] spiel77,
                      int[] super6,
                      int[][] glückspirale,
                      long[] quoten)
    {
        // Monate müssen 1 kleiner angegeben werden als in den Text-Resources
        date = new GregorianCalendar(MyUtils.lottoTimeZone);
        date.set(year, month, dayOfMonth, 0, 0, 0);
        // A new GregorianCalendar carries the current milliseconds; clearing them keeps two sets
        // for the same day equal in the base-class equals.
        date.set(Calendar.MILLISECOND, 0);

        this.zahl      = zahl;
        this.superzahl = superzahl;
        this.spiel77   = spiel77;
        this.super6    = super6;
        this.glueckspirale    = glückspirale;
        this.gewinn    = quoten;
    }

    /**
     * Static, so it affects every instance at once; toggling it while sets sit in hash-based
     * collections changes their hash codes under them.
     */
    public static void setQuotenBeruecksichtigen(boolean q)
    {
        quotenBeruecksichtigen = q;
    }

    public static void setQualitaetBeruecksichtigen(boolean q)
    {
        qualitaetBeruecksichtigen = q;
    }

    /**
     * Chooses the stored set by the weekday preference. wed and sat read one key each; any other
     * value, including the default wedSat, loads both and keeps the later draw. Returns null when
     * no key gives a readable object.
     */
    public static Zahlensatz load(Context ctx, SharedPreferences prefs)
    {
        String wedSat = prefs.getString(ctx.getString(R.string.prefWedSatKey), "wedSat");
        Zahlensatz z = null;

        if("wed".equals(wedSat))
        {
            z = load(prefs, KEY_SERIALIZED_GEWINNZAHLEN_WED);
        }
        else if("sat".equals(wedSat))
        {
            z = load(prefs, KEY_SERIALIZED_GEWINNZAHLEN_SAT);
        }
        else // wedSat
        {
            Zahlensatz mi = load(prefs, KEY_SERIALIZED_GEWINNZAHLEN_WED);
            Zahlensatz sa = load(prefs, KEY_SERIALIZED_GEWINNZAHLEN_SAT);

            // Wednesday wins only if it has a date and Saturday is missing, undated or earlier; on
            // equal dates Saturday is taken, and if both are null z stays null.
            if(mi != null && mi.date != null &&
                    (sa == null || sa.date == null ||
                            mi.date.after(sa.date)))
                z = mi;
            else
                z = sa;
        }

        // Reached when the chosen per-weekday key is absent or unreadable, or, in the
        // both-weekdays case, when the Saturday set is chosen but is null.
        if(z == null)
            z = load(prefs, KEY_SERIALIZED_GEWINNZAHLEN);

        return z;
    }

    /**
     * Reverses the storage form: Base64 text to bytes to object. A missing key gives null. Errors
     * while reading the object, including a stored object of another class failing the cast, are
     * logged and also give null.
     */
    private static Zahlensatz load(SharedPreferences prefs, String key)
    {
        if(prefs.contains(key))
        {
            String serialized = prefs.getString(key, "");
            byte[] asBytes = Base64.decode(serialized, Base64.DEFAULT);

            ByteArrayInputStream bais = new ByteArrayInputStream(asBytes);

            try
            {
                ObjectInputStream ois = new ObjectInputStream(bais);
                return (Zahlensatz) ois.readObject();
            }
            catch(Exception e)
            {
                MyUtils.e("Zahlensatz", "load()", e);
            }
        }
        return null;
    }

    /**
     * Starts from the base-class comparison of date and drawn numbers, then adds payouts and
     * quality only as the static flags allow; with both flags off, two sets with different payouts
     * are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof Zahlensatz)) return false;

        Zahlensatz other = (Zahlensatz) o;

        if(!super.equals(other))
            return false;

        if(quotenBeruecksichtigen &&
                !Arrays.equals(gewinn, other.gewinn))
            return false;

        if(qualitaetBeruecksichtigen &&
                qualitaet != other.qualitaet)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int ret = super.hashCode();

        // With the flag off this adds 0 but still multiplies by 31, so hashCode keeps matching
        // equals for the current flag settings.
        ret = 31 * ret + (quotenBeruecksichtigen ? Arrays.hashCode(gewinn) : 0);

        // Added without the 31 multiplier; equal objects still hash alike because quality enters
        // only when equals also compares it.
        if(qualitaetBeruecksichtigen)
            ret = ret + Integer.valueOf(qualitaet).hashCode();

        return ret;
    }

    /**
     * Builds one debug line: short-format date in the lotto time zone, then the labelled groups L,
     * SZ, S77, S6, Q, GS and QUAL. Absent arrays print as null and a missing Glücksspirale group
     * as ---. Digits within a group are joined without a delimiter, so {1,2,3} prints as 123.
     */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(256);

        if(date != null)
        {
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            format.setTimeZone(MyUtils.lottoTimeZone);
            b.append(format.format(date.getTime()));
        }
        else
        {
            b.append("null");
        }
        b.append(" L:");
        if(zahl != null)
        {
            for(int z : zahl)
                b.append(' ').append(z);
        }
        else
            b.append(" null");

        b.append(" SZ: ").append(superzahl);

        b.append(" S77:");
        if(spiel77 != null)
        {
            for(int z : spiel77)
                b.append(' ').append(z);
        }
        else
            b.append(" null");

        b.append(" S6:");
        if(super6 != null)
        {
            for(int z : super6)
                b.append(' ').append(z);
        }
        else
            b.append(" null");

        b.append(" Q:");
        if(gewinn != null)
        {
            for(long q : gewinn)
                b.append(' ').append(q);
        }
        else
            b.append(" null");


        b.append(" GS:");
        if(glueckspirale != null)
        {
            for(int[] gz : glueckspirale)
            {
                if(gz != null)
                    b.append(' ').append(ZahlensatzOhneQuoten.format(gz, ""));
                else
                    b.append(" ---");
            }
        }
        else
            b.append(" null");

        b.append(" QUAL: ").append(qualitaet);

        return b.toString();
    }

    /**
     * Comma-joined main numbers, e.g. {3,7,12,20,33,41} gives "3, 7, 12, 20, 33, 41".
     */
    String getLotto()
    {
        return format(zahl);
    }

    String get77()
    {
        return format(spiel77);
    }

    String get6()
    {
        return format(super6);
    }

    /**
     * Passes futureOK true, so the date-window check runs.
     */
    public boolean plausibilitaetscheck(StringBuilder errors)
    {
        return plausibilitaetscheck(errors, true);
    }

    /**
     * Checks in a fixed order and stops at the first failure, appending a short code to errors: n
     * missing data, # wrong count, 0 for a first number below 1, the index i for an order or range
     * break, s superzahl, w weekday, d future, 8 too old, G/gl/gn/gz/g6/g7 Glücksspirale, then the
     * payout codes. Failures in the Spiel 77 and Super 6 checks append nothing.
     */
    public boolean plausibilitaetscheck(StringBuilder errors, boolean futureOK)
    {
        // ZAHLEN
        if(zahl == null || date == null)
        {
            errors.append('n');
            return false;
        }

        // 1. Lotto
        if(zahl.length != 6)
        {
            errors.append('#');
            return false;
        }

        if(zahl[0] < 1)
        {
            errors.append('0');
            return false;
        }

        // Strict increase means the numbers are sorted and distinct; e.g. 3, 7, 7 fails at i=2 and
        // appends 2. Only zahl[0] is checked against 1, which covers the rest since each later
        // number is larger.
        for(int i = 1; i < zahl.length; i++)
        {
            if(zahl[i] <= zahl[i-1] || zahl[i] > 49)
            {
                errors.append(i);
                return false;
            }
        }

        // 2. Superzahl
        if(superzahl < 0 || superzahl > 9)
        {
            errors.append('s');
            return false;
        }

        // 3. Wochentag
        int day = date.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK is taken in the calendar's own time zone, the lotto zone when the date was
        // built by this class.
        if(day != Calendar.WEDNESDAY &&
                day != Calendar.SATURDAY)
        {
            errors.append('w');
            return false;
        }

        // 3.1 Datum: nicht in der Zukunft, nicht älter als 8 Tage
        if(futureOK)
        {
            long nowM   = System.currentTimeMillis();
            long dateM  = date.getTimeInMillis();

            if(dateM > nowM)
            {
                errors.append('d');
                return false;
            }

            // Eight days is 8*24*60*60*1000 = 691,200,000 ms; a draw older than now minus that is
            // rejected.
            if(dateM < nowM - 8l * 24l * 60l * 60l * 1000l)
            {
                errors.append('8');
                return false;
            }
        }

        // 4. 77er & 6er
        if(spiel77 == null || spiel77.length != 7)
            return false;

        for(int z : spiel77)
        if(z < 0 || z > 9)
            return false;

        if(super6 == null || super6.length != 6)
            return false;

        for(int z : super6)
            if(z < 0 || z > 9)
                return false;

        // 5. Glücksspirale

        // mittwochs muss glückspirale null sein
        if(day == Calendar.WEDNESDAY && glueckspirale != null)
        {
            errors.append('G');
            return false;
        }
        // samstags muss glückspirale gesetzt sein
        else if(day == Calendar.SATURDAY && glueckspirale == null)
        {
            errors.append('G');
            return false;
        }
        // wenn glückspirale bekannt, dann gegen mapper checken
        else if(glueckspirale != null)
        {
            // The group count and each group's length depend on the draw date; date is non-null
            // here because null was rejected at the start.
            int[] map = getGlücksspiraleMap();

            if(glueckspirale.length != map.length)
            {
                errors.append("gl");
                return false;
            }

            for(int i=0; i<glueckspirale.length; i++)
            {
                if(glueckspirale[i] == null || glueckspirale[i].length != map[i])
                {
                    errors.append("gn").append(i);
                    return false;
                }
                for(int z : glueckspirale[i])
                    if(z < 0 || z > 9)
                    {
                        errors.append("gz").append(i);
                        return false;
                    }
            }

            // The two six-digit groups at indices 5 and 6 must differ. Both maps have at least
            // seven entries, and the length check above guarantees that many groups.
            if(Arrays.equals(glueckspirale[5], glueckspirale[6]))
            {
                errors.append("g6");
                return false;
            }

            // Only the nine-group map has a second pair; with eight groups index 8 does not exist,
            // hence the length guard.
            if(glueckspirale.length > 8 && Arrays.equals(glueckspirale[7], glueckspirale[8]))
            {
                errors.append("g7");
                return false;
            }
        }

        // 6. Quoten

        return plausibilitaetscheckQuoten(errors);
    }

    /**
     * Absent payouts pass. Otherwise exactly ANZ_GEWINNKLASSEN_INKL_0 entries are required, and
     * index 0 is never checked. For classes 1..9, a zero fails at once and negatives are tolerated
     * up to two, the third giving q-1. Class 9 must equal a fixed amount that switches at
     * MyUtils.MILLIS_22_SEPTEMBER_2020.
     */
    public boolean plausibilitaetscheckQuoten(StringBuilder returnErrors)
    {
        // QUOTEN
        if(gewinn == null)
            return true;

        // 1. Anzahl
        if(gewinn.length != ANZ_GEWINNKLASSEN_INKL_0)
        {
            returnErrors.append("ql");
            return false;
        }

        // 2. > 0
        int negCount = 0;
        for(int i = 1; i < gewinn.length; i++)
        {
            if(gewinn[i] == 0)
            {
                returnErrors.append("q0");
                return false;
            }
            else if(gewinn[i] < 0)
            {
                negCount++;
                if(negCount > 2)
                {
                    returnErrors.append("q-1");
                    return false;
                }
            }
        }

        // 3. Klasse 9
        long k9 = 500L;
        // Strictly after the switch instant; a draw dated exactly at it keeps 500.
        if(date.getTimeInMillis() > MyUtils.MILLIS_22_SEPTEMBER_2020 /*22.09.2020 00:00 MESZ*/)
            k9 = 600L;

        if(gewinn[9] != k9)
        {
            returnErrors.append("q9");
            return false;
        }

        return true;
    }

    /**
     * GLEICH when equal under the current flags, ÄHNLICH when only the base-class fields (date and
     * drawn numbers) match, otherwise NICHT GLEICH.
     */
    public String vergleich(Zahlensatz o)
    {
        if(equals(o))
            return "GLEICH";

        if(super.equals(o))
            return "ÄHNLICH";
        else
            return "NICHT GLEICH";
    }

    /**
     * Reads a set from a bundled asset with futureOK false, so no date window applies. A missing
     * asset returns false; other I/O errors are rethrown unchecked, and the stream is closed in
     * every case.
     */
    public boolean loadForDateFromAssets(Context ctx, String fileName)
    {
        InputStream in = null;

        try
        {
            in = ctx.getResources().getAssets().open(fileName);

            return loadFromInputStream(in, false);
        }
        catch(FileNotFoundException e)
        {
            // ist ok
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        finally
        {
            if(in != null)
                try {in.close();} catch(IOException e2) {}
        }
        return false;
    }

    /**
     * Reads from MyUtils.SERVER_ADRESSE plus fileName, again with futureOK false. An I/O failure
     * is logged and gives false instead of being rethrown.
     */
    public boolean loadForDateFromInternet(Context ctx, String fileName)
    {
        InputStream in = null;

        try
        {
            in = MyUtils.openUrl(MyUtils.SERVER_ADRESSE + fileName);

            return loadFromInputStream(in, false);
        }
        catch(IOException e)
        {
            MyUtils.e("Zahlensatz", "loadForDateFromInternet()", e);
        }
        finally
        {
            if(in != null)
                try {in.close();} catch(IOException e2) {}
        }
        return false;
    }

    /**
     * Parses the text format in order: year, month (1-based in the file, hence -1), day, six main
     * numbers, superzahl, one line of seven digit characters, then one of six. After that,
     * sections headed GS or Q may come in any order until both fields are set or input ends. Parse
     * errors are logged, not thrown; fields filled so far stay set and plausibilitaetscheck
     * decides the result. On an instance whose gewinn and glueckspirale are already set, no
     * sections are read.
     */
    public boolean loadFromInputStream(InputStream iStream, boolean futureOK)
    {
        BufferedReader in = null;

        try
        {
            in = new BufferedReader(new InputStreamReader(iStream, "US-ASCII"));

            // 1. Datum
            int year  = Integer.parseInt(in.readLine());
            int month = Integer.parseInt(in.readLine())-1;
            int day   = Integer.parseInt(in.readLine());

            date = new GregorianCalendar(MyUtils.lottoTimeZone);
            date.set(year, month, day, 0, 0, 0);
            date.set(Calendar.MILLISECOND, 0);

            // 2. Lotto 1..49
            zahl = new int[6];

            for(int i = 0; i < zahl.length; i++)
            {
                zahl[i] = Integer.parseInt(in.readLine());
            }

            // 3. Superzahl
            superzahl = Integer.parseInt(in.readLine());

            // 4. 77er
            spiel77 = new int[7];

            for(int i = 0; i < spiel77.length; i++)
            {
                spiel77[i] = in.read() - '0'; // also lokal angenommen ascii...
            }
            // Consumes the rest of the line so the next read starts on the Super 6 line.
            in.readLine(); // Rest der Zeile

            // 5. 6er
            super6 = new int[6];

            for(int i = 0; i < super6.length; i++)
            {
                super6[i] = in.read() - '0'; // also lokal angenommen ascii...
            }

            in.readLine(); // Rest der Zeile

            // 6. Sonder
            while(gewinn == null || glueckspirale == null)
            {
                String zeile = in.readLine();
                if(zeile == null)
                    break;
                zeile = zeile.trim();

                if("GS".equals(zeile))
                {
                    // The group layout comes from the date already parsed, so the GS block must
                    // have as many lines, with as many digits, as the map for that date.
                    int[] grpMap = getGlücksspiraleMap();

                    glueckspirale = new int[grpMap.length][];

                    // Gewinnzahlen
                    for(int i=0; i<glueckspirale.length; i++)
                    {
                        glueckspirale[i] = new int[grpMap[i]];
                        for(int j=0; j<glueckspirale[i].length; j++)
                            glueckspirale[i][j] = in.read() - '0'; // also lokal angenommen ascii...
                        in.readLine(); // Rest der Zeile
                    }
                }
                else if("Q".equals(zeile))
                {
                    // Index 0 stays 0; the file lists classes 1..9, one number per line.
                    gewinn = new long[ANZ_GEWINNKLASSEN_INKL_0];

                    // Gewinne
                    for(int i=1; i<gewinn.length; i++)
                    {
                        gewinn[i] = Long.parseLong(in.readLine());
                    }
                }
            }
        }
        catch(Exception e)
        {
            MyUtils.e(getClass().getName(), "loadFromInputStream()", e);
        }
        finally
        {
            if(in != null)
                try {in.close();} catch(IOException e2) {}
        }
        // prüfen
        return plausibilitaetscheck(new StringBuilder(), futureOK);
    }

    /**
     * Sorts groups with nulls last, shorter groups before longer, and equal lengths by their
     * digits from the first differing position, e.g. {3,1} before {3,2}. After sorting, group
     * indices may no longer line up with the map for the date.
     */
    public void sortGlücksspiraleGewinnzahlen()
    {
        if(glueckspirale != null)
        {
            Arrays.sort(glueckspirale, new Comparator<int[]>()
            {
                @Override
                public int compare(int[] o1, int[] o2)
                {
                    if(o1 == null)
                    {
                        if(o2 == null)
                            return 0;
                        else
                            return 1;
                    }
                    else if(o2 == null)
                        return -1;

                    if(o1.length > o2.length)
                        return 1;
                    else if(o1.length < o2.length)
                        return -1;

                    for(int i=0; i<o1.length; i++)
                    {
                        if(o1[i] > o2[i])
                            return 1;
                        else if(o1[i] < o2[i])
                            return -1;
                    }

                    return 0;
                }
            });
        }
    }

    /**
     * Needs a non-null date; draws before neueGlücksspirale get the nine-group map, all others the
     * eight-group map.
     */
    public int[] getGlücksspiraleMap()
    {
        if(date.before(neueGlücksspirale))
            return GS_GEWINNKLASSE_MAP_BIS_2017;
        else
            return GS_GEWINNKLASSE_MAP_AB_2018;
    }
}
