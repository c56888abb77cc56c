package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

/**
 * Verwaltet eine Lotto-Tippreihe
 * Erkennt zu bestimme (vom Spieler gesetzte) Tippmuster
 * Erzeugt zufällige Tippreihen, soweit diese nicht vom Spieler als Muster definiert wurden
 */
public class Tippreihe {
    public static final int TIPPS_PRO_TIPPREIHE = 6;
    public static final int ANZ_KUGELN = 49;

    // Grenzwerte der Mustererkennung:
    private static final int MAX_GLEICHER_ABSTAND = 2; // max. wieviele Tipps gleichen Abstand haben dürfen
    private static final int MAX_GERADE_UNGERADE = 4; // wieviele gerade bzw. ungerade Tipps der Spieler erlaubt
    private static final int MAX_RANDFELDER = 4; // wieviele Randfelder der Spieler erlaubt
    private static final int MAX_ABST1FELDER = 4; // wieviele Zwischenzahlenfelder der Spieler erlaubt
    private static final int MAX_ZENTRALFELDER = 3; // wieviel Zentralfelder der Spieler erlaubt
    private static final int MIN_WUERFEL_VERSUCHE_PRO_TIPPREIHE = 10; // mind. Anzahl von Tipprunden für eine Tippreihe

    // Spiel-bedingte Konstanten, wird nicht geändert:
    private static final int[] RANDFELDER = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 21, 22, 28, 29, 35, 36, 42, 43, 44, 45, 46, 47, 48,
            49};
    private static final int[] ABST1FELDER = {9, 10, 11, 12, 13, 16, 20, 23, 27, 30, 34, 37, 38, 39, 40, 41};
    private static final int[] ZENTRALFELDER = {17, 18, 19, 24, 26, 31, 32, 33};

    // Preferenzen Flags, wird bei Programmstart geladen und bei jeder Preferenzänderung aktualisiert
    // Vermeidet in den Zahlendreh-Schleifen permanentes Preferenzen auslesen !
    static boolean geb19 = true;
    /**
     * These defaults apply until loadPrefs has run: all pattern checks are on.
     */
    static boolean geb20 = true;
    static boolean abst = true;
    static boolean gerade = true;
    static boolean ungerade = true;
    static boolean rand = true;
    static boolean zwischen = true;
    static boolean zentral = true;
    static boolean[] zahlAusschließen = new boolean[ANZ_KUGELN];
    static SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = null;

    /**
     * Wird beim Start des Programms 1x aufgerufen PLUS nach Änderung einer Preferenz
     */
    static void loadPrefs(final Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        final String keyGeb19 = ctx.getString(R.string.prefMaxGeb19Key);
        final String keyGeb20 = ctx.getString(R.string.prefMaxGeb20Key);
        final String keyAbst = ctx.getString(R.string.prefMaxAbstKey);
        final String keyGerade = ctx.getString(R.string.prefMaxGeradeKey);
        final String keyUngerade = ctx.getString(R.string.prefMaxUngeradeKey);
        final String keyRand = ctx.getString(R.string.prefMaxRandKey);
        final String keyZwischen = ctx.getString(R.string.prefMaxZwischenKey);
        final String keyZentral = ctx.getString(R.string.prefMaxZentralKey);
        final String keyAuszuschließendeZahlen = ctx.getString(R.string.prefAuszuschließendeZahlenKey);

        geb19 = prefs.getBoolean(keyGeb19, true);
        geb20 = prefs.getBoolean(keyGeb20, true);
        abst = prefs.getBoolean(keyAbst, true);
        gerade = prefs.getBoolean(keyGerade, true);
        ungerade = prefs.getBoolean(keyUngerade, true);
        rand = prefs.getBoolean(keyRand, true);
        zwischen = prefs.getBoolean(keyZwischen, true);
        zentral = prefs.getBoolean(keyZentral, true);

        // Reset first so that numbers removed from the preference become selectable again.
        Arrays.fill(Tippreihe.zahlAusschließen, false);
        String z = prefs.getString(keyAuszuschließendeZahlen, "");
        for (int nummer : ZahlenfeldPreference.stringToZahlenfeld(z)) {
            // Numbers are 1-based; the array index is 0-based.
            Tippreihe.zahlAusschließen[nummer - 1] = true;
        }

        if (prefChangeListener != null)
            prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        // Listener im statischen Feld halten, da SharedPreferences ihn nur schwach referenziert:
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the keys read here trigger a reload. Other preference changes are ignored.
                if (key.equals(keyGeb19) || key.equals(keyGeb20) || key.equals(keyAbst) || key.equals(keyGerade)
                    || key.equals(keyUngerade) || key.equals(keyRand) || key.equals(keyZwischen) || key.equals(keyZentral)
                    || key.equals(keyAuszuschließendeZahlen))
                    loadPrefs(ctx);
            }
        };
        // Every reload creates and registers a new listener, which replaces the one held in the
        // static field; the one it replaces was unregistered above.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    /**
     * Anzahl der Kugeln
     */
    public final int n;

    /**
     * Anzahl der Tipps pro Tippreihe
     */
    public final int k;

    /**
     * Die getippten Zahlen, nach dem Wuerfeln aufsteigend sortiert
     */
    public int[] tipp;

    /**
     * Anzahl der Versuche für Zahlendrehen eines Tipps
     */
    public int anzWuerfelversuche;

    /**
     * Häufigkeit je Abstand zwischen zwei Tipps (falls zwei Tipps benachbart sind => Array[1]+1)
     */
    private int[] abstand;

    /**
     * Höchste Anzahl von Tipp-Paaren mit gleichem Abstand
     */
    private int abstandMax;

    /**
     * Wieviele Tipps auf den Randfeldern liegen
     */
    private int anzRandfelder;

    /**
     * Wieviele Tipps auf den Feldern direkt hinter / vor den Randfeldern liegen
     */
    private int anzAbst1felder;

    /**
     * Wieviele Tipps auf Feldern um den Mittelpunkt liegen
     */
    private int anzZentralfelder;

    /**
     * Legt eine Tippreihe mit k Tipps aus n Kugeln an
     *
     * @param k Anzahl der Tipps
     * @param n Anzahl der Kugeln
     */
    Tippreihe(int k, int n) {
        this.k = k;
        this.n = n;

        tipp = new int[k];
        // Holds one counter per possible difference between two numbers, from 1 to n-1.
        abstand = new int[n];
    }

    /**
     * Standard-Konstruktor fuer 6 Lotto-Zahlen von ANZ_KUGELN
     */
    public Tippreihe() {
        this(TIPPS_PRO_TIPPREIHE, ANZ_KUGELN);
    }

    /**
     * Wuerfelt Zahlen, solange bis ein gültige Tippreihe ohne Tippsmuster gefunden wurde
     *
     * @param timestampEnde Uhrzeit auf die Tippmuster-Erkennung endet
     * @return Erfolg der Operation
     */
    public boolean wuerfeln(long timestampEnde) {
        int i, r;
        int[] moeglich = new int[n]; // enthält jeweils die noch nicht eingewuerfelten Lottokugeln

        anzWuerfelversuche = 0;
        do {
            anzWuerfelversuche++;
            // Once the deadline has passed, at least MIN_WUERFEL_VERSUCHE_PRO_TIPPREIHE attempts
            // are still made before giving up. On false, tipp keeps the last draw, which matched a
            // pattern.
            if (System.currentTimeMillis() > timestampEnde && anzWuerfelversuche >= MIN_WUERFEL_VERSUCHE_PRO_TIPPREIHE)
                return false;

            // The pool is rebuilt on every attempt because the previous draw shrank and reordered
            // it. r ends as the number of balls not excluded.
            for (i = 1, r = 0; i <= n; i++) {
                if (!zahlAusschließen[i-1])
                    moeglich[r++] = i;
            }
            for (i = 0; i < k; i++) {
                // Gives an index from 0 to r-1. The drawn slot is then filled with the last pool
                // element, so each ball is drawn at most once.
                final int ziehung = (int) Math.floor(Math.random() * r);
                tipp[i] = moeglich[ziehung];
                r--;
                moeglich[ziehung] = moeglich[r]; // Element aus Pool entfernen ("ziehen")
            }
            // Sorting is required: geburtstagsreihe uses binarySearch and reads tipp[0] as the
            // smallest number, and equals compares element by element.
            Arrays.sort(tipp);
        } while (mustererkennung());

        return true;
    }

    /**
     * Does not re-sort. Callers must keep tipp ascending for mustererkennung and equals to work.
     */
    public void setTipp(int pos, int z) {
        tipp[pos] = z;
    }

    public int getTipp(int pos) {
        return tipp[pos];
    }

    public int getAnzTipps() {
        return k;
    }

    /**
     * Ermittelt den Abstand zwischen den jeweiligen Zahlen (zu wieviele Folgezahlen besteht ein Abstand?)
     */
    private void abstaendeErmitteln() {
        int i, j;

        Arrays.fill(abstand, 0);
        abstandMax = 0;

        for (i = 0; i < k; i++) {
            for (j = i + 1; j < k; j++) {
                // The index is the difference between two distinct numbers, so it runs from 1 to
                // n-1. This is why abstand has size n. Example: 3, 5, 7 gives differences 2, 2 and
                // 4, so abstand[2]=2 and abstandMax=2.
                abstandMax = Math.max(abstandMax, ++abstand[Math.abs(tipp[j] - tipp[i])]);
            }
        }
    }

    private int anzGeradeTipps() {
        int result = 0;

        for (int i = 0; i < k; i++) {
            // The lowest bit is 0 for even numbers.
            if ((tipp[i] & 0x01) == 0)
                result++;
        }

        return result;
    }

    private void zaehleRandAbst1Zentralfelder() {
        anzRandfelder = anzAbst1felder = anzZentralfelder = 0;

        // binarySearch only works because the three tables are sorted in ascending order. Each
        // number is counted in at most one class. 25 is in none of the tables and is not counted.
        for (int i = 0; i < k; i++)
            if (Arrays.binarySearch(RANDFELDER, tipp[i]) >= 0)
                anzRandfelder++;
            else if (Arrays.binarySearch(ABST1FELDER, tipp[i]) >= 0)
                anzAbst1felder++;
            else if (Arrays.binarySearch(ZENTRALFELDER, tipp[i]) >= 0)
                anzZentralfelder++;
    }

    // Tipp enthält die Zahl und beginnt mit einer möglichen Monatszahl (<= 12)
    private boolean geburtstagsreihe(int compare) {

        // Relies on tipp being sorted, so tipp[0] is the smallest number.
        return ((Arrays.binarySearch(tipp, compare) >= 0) && (tipp[0] <= 12));

    }

    /**
     * Prüft eine aufsteigend sortierte Tippreihe: genau TIPPS_PRO_TIPPREIHE verschiedene Zahlen
     * von 1 bis ANZ_KUGELN.
     *
     * @return true, wenn die Tippreihe gültig ist
     */
    public static boolean plausiCheck(int[] tippSorted) {
        if (tippSorted == null || tippSorted.length != TIPPS_PRO_TIPPREIHE)
            return false;
        for (int i = 0; i < tippSorted.length; i++) {
            if (tippSorted[i] < 1 || tippSorted[i] > ANZ_KUGELN || (i > 0 && tippSorted[i] <= tippSorted[i - 1]))
                return false;
        }
        return true;
    }

    /**
     * Erkennt, ob die Kombination wahrscheinlich ein häufig getipptes Muster ist
     * Wenn ein Muster gefunden wurde, wird Tippreihe komplett neu gewuerfelt
     *
     * @return true, falls ein Tippmuster gefunden wurde
     */
    public boolean mustererkennung() {
        int anzGeradeReihe;
        int anzUngeradeReihe;

        abstaendeErmitteln();
        zaehleRandAbst1Zentralfelder();
        anzGeradeReihe = anzGeradeTipps();
        anzUngeradeReihe = k - anzGeradeReihe;

        // The draw is rejected as soon as any enabled check goes over its limit. For example, 5
        // even numbers out of 6 exceed MAX_GERADE_UNGERADE=4.
        return (geb19 && geburtstagsreihe(19)) ||
            (geb20 && geburtstagsreihe(20)) ||
            (abst && abstandMax > MAX_GLEICHER_ABSTAND) ||
            (gerade && anzGeradeReihe > MAX_GERADE_UNGERADE) ||
            (ungerade && anzUngeradeReihe > MAX_GERADE_UNGERADE) ||
            (rand && anzRandfelder > MAX_RANDFELDER) ||
            (zwischen && anzAbst1felder > MAX_ABST1FELDER) ||
            (zentral && anzZentralfelder > MAX_ZENTRALFELDER);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof Tippreihe))
            return false;

        Tippreihe t = (Tippreihe) o;

        // Two series are equal only if they have the same numbers in the same order, and the same
        // n and k.
        return (n == t.n) && (k == t.k) && (tipp == null ? t.tipp == null : Arrays.equals(tipp, t.tipp));
    }
}
