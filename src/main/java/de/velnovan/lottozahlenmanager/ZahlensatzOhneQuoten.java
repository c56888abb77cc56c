/*
 * Holds the drawn numbers of one draw: date, six main numbers, superzahl, Spiel 77 and Super 6
 * digits and Glücksspirale groups. It defines value equality and a matching hash over all of them;
 * Zahlensatz extends it with payouts and quality.
 */
package de.velnovan.lottozahlenmanager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class ZahlensatzOhneQuoten
    implements Serializable
{
    private static final long serialVersionUID = 3L;

    public Calendar date;

    public int[] zahl;    // 1..49
    public int superzahl = -1; // 0..9
    public int[] spiel77;
    public int[] super6;
    public int[][] glueckspirale; // generischer Zugriff

    ZahlensatzOhneQuoten()
    {
    }

    static String format(int[] zz)
    {
        return Zahlensatz.format(zz, ", ");
    }

    /**
     * Joins the values with delim between them; an empty array gives an empty string, and {1,2,3}
     * with ", " gives "1, 2, 3".
     */
    static String format(int[] zz, String delim)
    {
        String s ="";
        String del = "";
        for(int x : zz)
        {
            s += del + String.valueOf(x);
            del = delim;
        }
        return s;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof ZahlensatzOhneQuoten)) return false;

        ZahlensatzOhneQuoten other = (ZahlensatzOhneQuoten) o;

        // Dates are equal when both are null or both give the same millisecond instant; time zones
        // are not compared.
        if(date == null ? other.date != null : other.date == null || date.getTimeInMillis() != other.date.getTimeInMillis())
            return false;

        if(!Arrays.equals(zahl,       other.zahl)) return false;
        if(!Arrays.equals(spiel77,    other.spiel77)) return false;
        if(!Arrays.equals(super6,     other.super6)) return false;
        if(superzahl != other.superzahl) return false;
        if(!Arrays.deepEquals(glueckspirale,  other.glueckspirale)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        int ret = 17;
        // Folds the 64-bit millis into an int. A null date counts 0, as equals takes null dates as equal.
        ret = 31 * ret + (date == null ? 0 : (int) (date.getTimeInMillis()^(date.getTimeInMillis()>>>32)));
        ret = 31 * ret + Arrays.hashCode(zahl);
        ret = 31 * ret + Arrays.hashCode(spiel77);
        ret = 31 * ret + Arrays.hashCode(super6);
        ret = 31 * ret + superzahl;
        ret = 31 * ret + Arrays.deepHashCode(glueckspirale);
        return ret;
    }
}
