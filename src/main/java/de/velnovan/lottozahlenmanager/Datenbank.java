/*
 * Keeps the app's single SQLite database: it creates the seven tables, migrates older layouts and,
 * on each open, builds temporary views that turn stored tickets, draws and payout quotas into win
 * rows and stake totals. Callers obtain the shared helper once through getInstance(Context). After
 * that, getInstance() without arguments returns the same object. Table and column names are public
 * constants for queries elsewhere, but the view SQL spells those names out literally, so renaming
 * a constant means editing the matching SQL too. Registered listeners are called back through
 * notifyTippscheinModified with a ticket id and a flag telling whether it is new.
 */
package de.velnovan.lottozahlenmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The inherited getReadableDatabase and getWritableDatabase open the file on demand and run
 * onCreate, onUpgrade and onOpen as needed, so every read or write through this helper sees the
 * views built in onOpen.
 */
public class Datenbank extends SQLiteOpenHelper {

    /**
     * Wird benachrichtigt, wenn Tippscheine in der Datenbank verändert werden.
     */
    public interface DataModifiedListener{
        /**
         * Es wurde ein Tippschein in der Datenbank verändert.
         * @param id Nummer des Tippscheins, der verändert wurde.
         */
        void onTippscheinModified(long id, boolean istNeu);
    };

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and the new
     * version, so each increase needs a matching step there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "lottozahlen.db";

    /**
     * Tippscheine holds one row per ticket, and Tipps and Teilnahmen point back to it through
     * Tippschein_ID.
     */
    public static final String TABLE_NAME_TIPPSCHEINE = "Tippscheine";
    public static final String TABLE_NAME_TIPPS = "Tipps";
    public static final String TABLE_NAME_TEILNAHMEN = "Teilnahmen";
    /**
     * One row per drawn number and date; the 6aus49 view cross-joins it with Tipps and keeps the
     * pairs where Tipp equals Zahl.
     */
    public static final String TABLE_NAME_GEWINNZAHLEN = "Gewinnzahlen";
    /**
     * For each date, one row per winning ending; the Glücksspirale view matches Losnummer endings
     * against these rows.
     */
    public static final String TABLE_NAME_GLUECKSSPIRALE = "GluecksspiraleGewinnzahlen";
    /**
     * Payout in cents per date and class; when no positive value exists, the 6aus49 view falls
     * back to fixed amounts.
     */
    public static final String TABLE_NAME_QUOTEN = "Quoten";
    /**
     * One row per draw date, since Datum is UNIQUE; its Samstag value decides whether a ticket's
     * Mittwoch or Samstag flag applies.
     */
    public static final String TABLE_NAME_SSS = "SonderGewinnzahlen";
    /**
     * These columns are computed by the TippscheineErweitert view and are not stored.
     * AnzTeilnahmen counts all Teilnahmen rows of a ticket. AnzTeilnahmenBisher counts only those
     * on or before the latest date in SonderGewinnzahlen. AnzTeilnahmenBisherSamstag counts those
     * whose date appears in GluecksspiraleGewinnzahlen.
     */
    public static final String COL_ANZ_TEILNAHMEN_GESAMT = "AnzTeilnahmen";
    public static final String COL_ANZ_TEILNAHMEN_BISHER = "AnzTeilnahmenBisher";
    /**
     * Glücksspirale adds 500 cents per Saturday participation. For EinsatzGesamt, integer division
     * halves this part when Mittwoch is also played, e.g. 10 participations give 500 * 10 / 2 =
     * 2500.
     */
    public static final String COL_ANZ_TEILNAHMEN_BISHER_SAMSTAG = "AnzTeilnahmenBisherSamstag";
    /**
     * Counts the distinct Tippreihe_Nr of a ticket. The view charges 100 cents per row and draw,
     * plus 250 for Spiel77 and 125 for Super6, so 4 rows with both extras cost 400 + 250 + 125 =
     * 775.
     */
    public static final String COL_ANZ_6AUS49_TIPPREIHEN = "Anz6aus49Tippreihen";

    /**
     * Spalten der Tabelle Gewinnzahlen
     */
    public static final String GEWINNZAHL_ZAHL = "Zahl";
    /**
     * All date columns are TEXT and are compared with <, <= and BETWEEN, so they need a format
     * whose text order equals date order.
     */
    public static final String GEWINNZAHL_DATUM = "Datum";

    /**
     * Spalten der Tabelle Tipps
     */
    public static final String TIPP_ZAHL = "Tipp";
    /**
     * Each number of a row is its own Tipps row; this number groups them into one row of a ticket.
     */
    public static final String TIPP_TIPPREIHE_NR = "Tippreihe_Nr";
    public static final String TIPP_TIPPSCHEIN_ID = "Tippschein_ID";

    /**
     * Spalten der Tabelle Teilnahmen
     */
    public static final String TEILNAHME_TIPPSCHEIN_ID = "Tippschein_ID";
    public static final String TEILNAHME_DATUM = "Datum";

    /**
     * Being the INTEGER PRIMARY KEY, this column is SQLite's rowid, and its name is the key name
     * Android cursor adapters expect.
     */
    public static final String TIPPSCHEIN_ID = "_id";
    public static final String QUOTE_GEWINNKLASSE = "Gewinnklasse";
    /**
     * The 6aus49 view treats NULL or values <= 0 as unknown.
     */
    public static final String QUOTE_QUOTE = "Quote_in_Cent";

    /**
     * Spalten der Tabelle GluecksspiraleGewinnzahlen
     */
    public static final String GLUECKSSPIRALE_DATUM = "Datum";
    /**
     * Stored as TEXT because its length becomes the Glücksspirale class, so leading zeros must
     * survive.
     */
    public static final String GLUECKSSPIRALE_GEWINNZAHL = "Gewinnzahl";

    public static final String QUOTE_DATUM = "Datum";

    public static final String TIPPSCHEIN_NAME = "Name";
    /**
     * The views read Losnummer digits by positions 1 to 7 and by endings, which assumes seven
     * characters. Its last character is also compared with the Superzahl.
     */
    public static final String TIPPSCHEIN_LOSNUMMER = "Losnummer";
    public static final String TIPPSCHEIN_TEILNAHME_6AUS49 = "Teilnahme6aus49";
    public static final String TIPPSCHEIN_TEILNAHME_SPIEL77 = "TeilnahmeSpiel77";
    public static final String TIPPSCHEIN_TEILNAHME_SUPER6 = "TeilnahmeSuper6";
    public static final String TIPPSCHEIN_TEILNAHME_GLUECKSSPIRALE = "TeilnahmeGluecksspirale";
    public static final String TIPPSCHEIN_TEILNAHME_MITTWOCH = "TeilnahmeMittwoch";
    /**
     * A draw counts for a ticket only if the flag matching the draw's Samstag value is set.
     */
    public static final String TIPPSCHEIN_TEILNAHME_SAMSTAG = "TeilnahmeSamstag";
    public static final String TIPPSCHEIN_ERSTE_TEILNAHME = "ErsteTeilnahme";
    /**
     * Compared as text with draw dates by BETWEEN. DAUERTIPPSCHEIN_LETZTE_TEILNAHME sorts after
     * every real date, so open-ended tickets match all later draws and get EinsatzGesamt -1.
     */
    public static final String TIPPSCHEIN_LETZTE_TEILNAHME = "LetzteTeilnahme";

    public static final String SSS_DATUM = "Datum";
    public static final String SSS_SAMSTAG = "Samstag";
    public static final String SSS_SUPERZAHL = "Superzahl";
    public static final String SSS_SPIEL77 = "Spiel77";
    public static final String SSS_SUPER6 = "Super6";
    /**
     * Added in version 3 and nullable, so ALTER TABLE can add it to rows that already exist.
     */
    public static final String SSS_QUALITAET = "Qualitaet";

    private static Datenbank instance = null;
    /**
     * ArrayList allows duplicates, so a listener added twice is also notified twice.
     */
    private ArrayList<DataModifiedListener> dataModifiedListener = new ArrayList<>();

    /**
     * Wert für die letzte Teilnahme, der einen Dauertippschein ohne Ende kennzeichnet.
     */
    public static final String DAUERTIPPSCHEIN_LETZTE_TEILNAHME = "9999-99-99";

    private Datenbank(Context context){
        // A null CursorFactory makes SQLite use its default cursor class.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call's context is kept; later calls return the existing helper, whatever
     * context they pass.
     */
    public static Datenbank getInstance(Context context){
        if(instance == null)
            instance = new Datenbank(context);
        return instance;
    }

    /**
     * Throws until getInstance(Context) has run at least once.
     */
    public static Datenbank getInstance(){
        if(instance == null)
            throw new RuntimeException("Datenbank.getInstance() darf nur verwendet werden, wenn zuvor bereits " +
                    "eine Instanz mit Datenbank.getInstance(Context) erzeugt wurde.");
        return instance;
    }

    /**
     * Runs only when no database file exists, after which the version is recorded as
     * DATABASE_VERSION. Fresh installs therefore never run onUpgrade, so this schema must equal
     * the result of all upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // ON CONFLICT ROLLBACK means a duplicate Name rolls back the whole surrounding
        // transaction, not just the failing statement.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_TIPPSCHEINE +
                " (" + TIPPSCHEIN_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                TIPPSCHEIN_NAME + " TEXT NOT NULL UNIQUE ON CONFLICT ROLLBACK, " +
                TIPPSCHEIN_LOSNUMMER + " TEXT, " +
                TIPPSCHEIN_TEILNAHME_6AUS49 + " BOOLEAN, " +
                TIPPSCHEIN_TEILNAHME_SPIEL77 + " BOOLEAN, " +
                TIPPSCHEIN_TEILNAHME_SUPER6 + " BOOLEAN, " +
                TIPPSCHEIN_TEILNAHME_GLUECKSSPIRALE + " BOOLEAN, " +
                TIPPSCHEIN_TEILNAHME_MITTWOCH + " BOOLEAN, " +
                TIPPSCHEIN_TEILNAHME_SAMSTAG + " BOOLEAN, " +
                TIPPSCHEIN_ERSTE_TEILNAHME + " TEXT NOT NULL, " +
                TIPPSCHEIN_LETZTE_TEILNAHME + " TEXT NOT NULL);");

        // No constraints or keys here; the 6aus49 view relies on one row per number.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_TIPPS +
                " (" + TIPP_TIPPSCHEIN_ID + " INTEGER, " +
                TIPP_TIPPREIHE_NR + " INTEGER, " + TIPP_ZAHL + " INTEGER);");

        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_TEILNAHMEN +
                " (" + TEILNAHME_DATUM + " TEXT NOT NULL, " +
                TEILNAHME_TIPPSCHEIN_ID + " INTEGER NOT NULL);");

        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_GEWINNZAHLEN +
                " (" + GEWINNZAHL_DATUM + " TEXT NOT NULL, " +
                GEWINNZAHL_ZAHL + " INTEGER NOT NULL);");

        // The UNIQUE Datum gives replace() in onUpgrade its conflict key.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_SSS +
                " (" + SSS_DATUM + " TEXT NOT NULL UNIQUE, " +
                SSS_SAMSTAG + " BOOLEAN NOT NULL, " +
                SSS_SUPERZAHL + " INTEGER NOT NULL, " +
                SSS_SPIEL77 + " TEXT NOT NULL, " +
                SSS_SUPER6 + " TEXT NOT NULL, " +
                SSS_QUALITAET + " INTEGER);");

        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_GLUECKSSPIRALE +
                " (" + GLUECKSSPIRALE_DATUM + " TEXT NOT NULL, " +
                GLUECKSSPIRALE_GEWINNZAHL + " TEXT NOT NULL);");

        // Date and class act as a key only through the join in the 6aus49 view. No constraint
        // enforces it, so a duplicate pair would duplicate win rows.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME_QUOTEN +
                " (" + QUOTE_DATUM + " TEXT NOT NULL, " +
                QUOTE_GEWINNKLASSE + " INTEGER NOT NULL, " +
                QUOTE_QUOTE + " INTEGER NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int altVersion, int neuVersion) {
        // The steps chain, so going from 1 to 3 runs this block and then the next one. This block
        // must run before the ALTER, because it reads the old layout, column by column name.
        if(altVersion == 1 && neuVersion >= 2) {
            // Reads every row with all columns, so the column lookups below find the old names.
            Cursor sgz = sqLiteDatabase.query(TABLE_NAME_SSS, null, null, null, null, null, null);
            ContentValues newValues = new ContentValues();
            for(sgz.moveToFirst(); !sgz.isAfterLast(); sgz.moveToNext()){
                newValues.clear();
                // Reusing the same Datum makes replace() hit the UNIQUE constraint, so the old row
                // is deleted and the cleaned one inserted instead of a second row being added.
                newValues.put(SSS_DATUM, sgz.getString(sgz.getColumnIndexOrThrow(SSS_DATUM)));
                // Samstag is NOT NULL, so replace() would refuse a row without it.
                newValues.put(SSS_SAMSTAG, sgz.getInt(sgz.getColumnIndexOrThrow(SSS_SAMSTAG)));
                newValues.put(SSS_SUPERZAHL, sgz.getInt(sgz.getColumnIndexOrThrow(SSS_SUPERZAHL)));
                // Strips every non-digit, e.g. "12 34-5" becomes "12345", so the views' SUBSTR
                // ending comparisons see digits only.
                newValues.put(SSS_SPIEL77, sgz.getString(sgz.getColumnIndexOrThrow(SSS_SPIEL77)).replaceAll("\\D", ""));
                newValues.put(SSS_SUPER6, sgz.getString(sgz.getColumnIndexOrThrow(SSS_SUPER6)).replaceAll("\\D", ""));
                sqLiteDatabase.replace(TABLE_NAME_SSS, null, newValues);
            }
            sgz.close();
        }
        if(altVersion <= 2 && neuVersion >= 3) {
            // Existing rows get NULL in the new column.
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_NAME_SSS + " ADD COLUMN " + SSS_QUALITAET + " INTEGER;");
        }
    }

    /**
     * Runs on every open, after any create or upgrade. TEMP views belong to the connection and
     * vanish with it, so they are rebuilt each time and never written to the file.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // Gewinne6aus49 counts, per ticket, row and draw, the tipped numbers equal to a drawn
        // Zahl, and keeps the Superzahl only if it equals the last Losnummer character. Class is
        // (7 - hits) * 2, minus 1 with Superzahl: 6 hits with it give 1, 3 without give 8, 2 with
        // give 9, and 2 without give 10, which is dropped. Rows with no hit never form a group.
        // Gewinn is the Quoten value if positive, else a fixed amount chosen by class and a cutoff
        // date; ungefaehr marks such fallbacks except class 9.
        super.onOpen(db);
        /**
         * Gewinne im Spiel 6aus49 je Tippreihe und Ziehung, mit Gewinnklasse und Gewinn in Cent
         */
        db.execSQL("CREATE TEMP VIEW Gewinne6aus49 AS\n" +
                "SELECT _id,Datum,'6aus49' AS Spiel,Gewinnklasse,Tippreihe_Nr,\n" +
                "(Quote_in_Cent IS NULL OR Quote_in_cent <= 0) AND NOT Gewinnklasse = 9 AS ungefaehr,\n" +
                "CASE WHEN Quote_in_Cent NOT NULL AND Quote_in_Cent > 0 THEN Quote_in_Cent ELSE\n" +
                "    CASE WHEN Datum < '2020-09-23' THEN\n" +
                "        CASE Gewinnklasse\n" +
                "            WHEN 1 THEN 894964220\n" +
                "            WHEN 2 THEN 57459650\n" +
                "            WHEN 3 THEN 1002200\n" +
                "            WHEN 4 THEN 334060\n" +
                "            WHEN 5 THEN 19080\n" +
                "            WHEN 6 THEN 4240\n" +
                "            WHEN 7 THEN 2090\n" +
                "            WHEN 8 THEN 1040\n" +
                "            WHEN 9 THEN 500\n" +
                "        END\n" +
                "    ELSE\n" +
                "        CASE Gewinnklasse\n" +
                "            WHEN 1 THEN 1258543440\n" +
                "            WHEN 2 THEN 100350930\n" +
                "            WHEN 3 THEN 1213540\n" +
                "            WHEN 4 THEN 401920\n" +
                "            WHEN 5 THEN 19110\n" +
                "            WHEN 6 THEN 5030\n" +
                "            WHEN 7 THEN 2120\n" +
                "            WHEN 8 THEN 1110\n" +
                "            WHEN 9 THEN 600\n" +
                "        END\n" +
                "    END\n" +
                "END AS Gewinn,\n" +
                "Gewinnzahlen, Superzahl\n" +
                "FROM\n" +
                "    (\n" +
                "    SELECT *, (7 - Anz_Richtige) * 2 - CASE WHEN Superzahl NOT NULL THEN 1 ELSE 0 END AS Gewinnklasse FROM\n" +
                "        (\n" +
                "        SELECT _id, Datum, Tippreihe_Nr, Anz_Richtige, Gewinnzahlen,\n" +
                "        CASE WHEN SUBSTR(Losnummer, -1) = Superzahl THEN Superzahl ELSE NULL END AS Superzahl\n" +
                "        FROM\n" +
                "            (\n" +
                "            SELECT Tippschein_ID,Datum,Tippreihe_Nr,COUNT(Zahl) AS Anz_Richtige,GROUP_CONCAT(Zahl) AS Gewinnzahlen\n" +
                "            FROM Tipps CROSS JOIN Gewinnzahlen\n" +
                "            WHERE Tipp=Zahl\n" +
                "            GROUP BY Tippschein_ID, Datum, Tippreihe_Nr\n" +
                "            )\n" +
                "        JOIN SonderGewinnzahlen USING (Datum) JOIN Tippscheine ON _id=Tippschein_ID\n" +
                "        WHERE Teilnahme6aus49 AND (Datum BETWEEN ErsteTeilnahme AND LetzteTeilnahme)\n" +
                "            AND (CASE WHEN Samstag THEN TeilnahmeSamstag ELSE TeilnahmeMittwoch END)\n" +
                "        )\n" +
                "    )\n" +
                "LEFT OUTER JOIN Quoten USING(Datum,Gewinnklasse)\n" +
                "WHERE Gewinnklasse BETWEEN 1 AND 9;\n");
        // Compares Losnummer and Spiel77 endings, longest first: all seven digits give class 1,
        // only the last digit gives 7, and no match gives 0, which is dropped. For example,
        // endings ...345 and ...845 match on two digits, so the class is 6. Gewinnzahlen lists the
        // matched Losnummer digits by fixed positions, and class 1 is flagged ungefaehr. A draw
        // counts only within ErsteTeilnahme to LetzteTeilnahme and when the ticket's Mittwoch or
        // Samstag flag matches the draw.
        db.execSQL("CREATE TEMP VIEW GewinneSpiel77 AS\n" +
                "SELECT _id,Datum,'Spiel77' AS Spiel,Gewinnklasse,NULL AS Tippreihe_Nr,\n" +
                "Gewinnklasse = 1 AS ungefaehr,\n" +
                "CASE Gewinnklasse\n" +
                "    WHEN 1 THEN 77777700\n" +
                "    WHEN 2 THEN  7777700\n" +
                "    WHEN 3 THEN   777700\n" +
                "    WHEN 4 THEN    77700\n" +
                "    WHEN 5 THEN     7700\n" +
                "    WHEN 6 THEN     1700\n" +
                "    WHEN 7 THEN      500\n" +
                "END AS Gewinn,\n" +
                "CASE Gewinnklasse\n" +
                "    WHEN 1 THEN SUBSTR(Losnummer, 1, 1) || ',' || SUBSTR(Losnummer, 2, 1) || ',' || SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 2 THEN SUBSTR(Losnummer, 2, 1) || ',' || SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 3 THEN SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 4 THEN SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 5 THEN SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 6 THEN SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 7 THEN SUBSTR(Losnummer, 7, 1)\n" +
                "END AS Gewinnzahlen,\n" +
                "NULL AS Superzahl\n" +
                "FROM\n" +
                "    (\n" +
                "    SELECT _id,Datum,Losnummer,\n" +
                "    CASE\n" +
                "        WHEN SUBSTR(Losnummer,-7)=SUBSTR(Spiel77,-7) THEN 1\n" +
                "        WHEN SUBSTR(Losnummer,-6)=SUBSTR(Spiel77,-6) THEN 2\n" +
                "        WHEN SUBSTR(Losnummer,-5)=SUBSTR(Spiel77,-5) THEN 3\n" +
                "        WHEN SUBSTR(Losnummer,-4)=SUBSTR(Spiel77,-4) THEN 4\n" +
                "        WHEN SUBSTR(Losnummer,-3)=SUBSTR(Spiel77,-3) THEN 5\n" +
                "        WHEN SUBSTR(Losnummer,-2)=SUBSTR(Spiel77,-2) THEN 6\n" +
                "        WHEN SUBSTR(Losnummer,-1)=SUBSTR(Spiel77,-1) THEN 7\n" +
                "        ELSE 0\n" +
                "    END AS Gewinnklasse\n" +
                "    FROM Tippscheine, SonderGewinnzahlen\n" +
                "    WHERE TeilnahmeSpiel77 AND (Datum BETWEEN ErsteTeilnahme AND LetzteTeilnahme)\n" +
                "        AND (CASE WHEN Samstag THEN TeilnahmeSamstag ELSE TeilnahmeMittwoch END)\n" +
                "    )\n" +
                "WHERE Gewinnklasse BETWEEN 1 AND 7;\n");
        // Uses the same ending scheme over six digits: six matching give class 1, and only the
        // last digit gives 6. Gewinnzahlen takes Losnummer positions 2 to 7, so the last six of
        // seven characters are compared, and no row is flagged ungefaehr.
        db.execSQL("CREATE TEMP VIEW GewinneSuper6 AS\n" +
                "SELECT _id,Datum,'Super6' AS Spiel,Gewinnklasse,NULL AS Tippreihe_Nr,0 as ungefaehr,\n" +
                "CASE Gewinnklasse\n" +
                "    WHEN 1 THEN 10000000\n" +
                "    WHEN 2 THEN   666600\n" +
                "    WHEN 3 THEN    66600\n" +
                "    WHEN 4 THEN     6600\n" +
                "    WHEN 5 THEN      600\n" +
                "    WHEN 6 THEN      250\n" +
                "END AS Gewinn,\n" +
                "CASE Gewinnklasse\n" +
                "    WHEN 1 THEN SUBSTR(Losnummer, 2, 1) || ',' || SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 2 THEN SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 3 THEN SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 4 THEN SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 5 THEN SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 6 THEN SUBSTR(Losnummer, 7, 1)\n" +
                "END AS Gewinnzahlen,\n" +
                "NULL AS Superzahl\n" +
                "FROM\n" +
                "    (\n" +
                "    SELECT _id,Datum,Losnummer,\n" +
                "    CASE\n" +
                "        WHEN SUBSTR(Losnummer,-6)=SUBSTR(Super6,-6) THEN 1\n" +
                "        WHEN SUBSTR(Losnummer,-5)=SUBSTR(Super6,-5) THEN 2\n" +
                "        WHEN SUBSTR(Losnummer,-4)=SUBSTR(Super6,-4) THEN 3\n" +
                "        WHEN SUBSTR(Losnummer,-3)=SUBSTR(Super6,-3) THEN 4\n" +
                "        WHEN SUBSTR(Losnummer,-2)=SUBSTR(Super6,-2) THEN 5\n" +
                "        WHEN SUBSTR(Losnummer,-1)=SUBSTR(Super6,-1) THEN 6\n" +
                "        ELSE 0\n" +
                "    END AS Gewinnklasse\n" +
                "    FROM Tippscheine, SonderGewinnzahlen\n" +
                "    WHERE TeilnahmeSuper6 AND (Datum BETWEEN ErsteTeilnahme AND LetzteTeilnahme)\n" +
                "        AND (CASE WHEN Samstag THEN TeilnahmeSamstag ELSE TeilnahmeMittwoch END)\n" +
                "    )\n" +
                "WHERE Gewinnklasse BETWEEN 1 AND 6;\n");
        // LIKE '%' || Gewinnzahl keeps each winning number that Losnummer ends with, and
        // MAX(LENGTH) picks the longest per ticket and date. The class therefore rises with
        // length: one digit is class 1, seven digits class 7. This view needs TeilnahmeSamstag and
        // does not join SonderGewinnzahlen. All four views return the same nine columns in the
        // same order, because the Gewinne view joins them by position with UNION ALL; a column
        // added to one must be added to all.
        db.execSQL("CREATE TEMP VIEW GewinneGluecksspirale AS\n" +
                "SELECT _id,Datum,'Glücksspirale' AS Spiel,Gewinnklasse,NULL AS Tippreihe_Nr,0 as ungefaehr,\n" +
                "CASE WHEN Datum <= '2018-01-01' THEN\n" +
                "    CASE Gewinnklasse\n" +
                "        WHEN 1 THEN 1000\n" +
                "        WHEN 2 THEN 2000\n" +
                "        WHEN 3 THEN 5000\n" +
                "        WHEN 4 THEN 50000\n" +
                "        WHEN 5 THEN 500000\n" +
                "        WHEN 6 THEN 10000000\n" +
                "        WHEN 7 THEN 210000000\n" +
                "    END\n" +
                "ELSE\n" +
                "    CASE Gewinnklasse\n" +
                "        WHEN 1 THEN 1000\n" +
                "        WHEN 2 THEN 2500\n" +
                "        WHEN 3 THEN 10000\n" +
                "        WHEN 4 THEN 100000\n" +
                "        WHEN 5 THEN 1000000\n" +
                "        WHEN 6 THEN 10000000\n" +
                "        WHEN 7 THEN 210000000\n" +
                "    END\n" +
                "END AS Gewinn,\n" +
                "CASE Gewinnklasse\n" +
                "    WHEN 1 THEN SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 2 THEN SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 3 THEN SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 4 THEN SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 5 THEN SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 6 THEN SUBSTR(Losnummer, 2, 1) || ',' || SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "    WHEN 7 THEN SUBSTR(Losnummer, 1, 1) || ',' || SUBSTR(Losnummer, 2, 1) || ',' || SUBSTR(Losnummer, 3, 1) || ',' || SUBSTR(Losnummer, 4, 1) || ',' || SUBSTR(Losnummer, 5, 1) || ',' || SUBSTR(Losnummer, 6, 1) || ',' || SUBSTR(Losnummer, 7, 1)\n" +
                "END AS Gewinnzahlen,\n" +
                "NULL AS Superzahl\n" +
                "FROM\n" +
                "    (\n" +
                "    SELECT _id,Datum,MAX(LENGTH(Gewinnzahl)) AS Gewinnklasse,Losnummer\n" +
                "    FROM Tippscheine,GluecksspiraleGewinnzahlen\n" +
                "    WHERE TeilnahmeGluecksspirale AND TeilnahmeSamstag\n" +
                "        AND (Datum BETWEEN ErsteTeilnahme AND LetzteTeilnahme)\n" +
                "        AND (Losnummer LIKE '%'||Gewinnzahl)\n" +
                "    GROUP BY _id,Datum\n" +
                "    )\n" +
                "GROUP BY _id,Datum;\n");
        /**
         * Vereinigt alle Gewinndatensätze in einer Tabelle
         */
        db.execSQL("CREATE TEMP VIEW Gewinne AS SELECT * FROM Gewinne6aus49 UNION ALL SELECT * FROM GewinneSpiel77 UNION ALL SELECT * FROM GewinneSuper6 UNION ALL SELECT * FROM GewinneGluecksspirale;");

        /**
         * Erweitert die Tippscheine um die Anzahl der Teilnahmen (gesamt, bisher und bisher an Samstagen),
         * die Anzahl der 6aus49-Tippreihen sowie den Einsatz in Cent ("EinsatzBisher" und "EinsatzGesamt").
         * Für Dauertippscheine ist "EinsatzGesamt" -1.
         */
        db.execSQL("CREATE TEMP VIEW TippscheineErweitert AS\n" +
                "SELECT\n" +
                "  *,\n" +
                "  EinsatzProTeilnahme * AnzTeilnahmenBisher + EinsatzProTeilnahmeSamstag * AnzTeilnahmenBisherSamstag\n" +
                "  AS EinsatzBisher,\n" +
                "  CASE WHEN LetzteTeilnahme < '9999-99-99'\n" +
                "    THEN EinsatzProTeilnahme * AnzTeilnahmen + EinsatzProTeilnahmeSamstag * AnzTeilnahmen /\n" +
                "      CASE WHEN TeilnahmeMittwoch THEN 2 ELSE 1 END\n" +
                "    ELSE -1 END\n" +
                "  AS EinsatzGesamt\n" +
                "FROM\n" +
                "  (SELECT\n" +
                "    *,\n" +
                "    CASE WHEN Teilnahme6aus49 THEN 100 * Anz6aus49Tippreihen ELSE 0 END\n" +
                "    + CASE WHEN TeilnahmeSpiel77 THEN 250 ELSE 0 END\n" +
                "    + CASE WHEN TeilnahmeSuper6 THEN 125 ELSE 0 END\n" +
                "    AS EinsatzProTeilnahme,\n" +
                "    CASE WHEN TeilnahmeGluecksspirale AND TeilnahmeSamstag THEN 500 ELSE 0 END\n" +
                "    AS EinsatzProTeilnahmeSamstag\n" +
                "  FROM\n" +
                "    (SELECT\n" +
                "      *,\n" +
                "      (SELECT COUNT(Datum) FROM Teilnahmen WHERE Tippschein_ID = _id) AS AnzTeilnahmen,\n" +
                "      (SELECT COUNT(Datum) FROM Teilnahmen WHERE Tippschein_ID = _id\n" +
                "        AND Datum <= (SELECT MAX(Datum) FROM SonderGewinnzahlen)) AS AnzTeilnahmenBisher,\n" +
                "      (SELECT COUNT(Datum) FROM Teilnahmen WHERE Tippschein_ID = _id AND\n" +
                "        Datum IN (SELECT DISTINCT Datum FROM GluecksspiraleGewinnzahlen)) AS AnzTeilnahmenBisherSamstag,\n" +
                "      (SELECT COUNT(*) FROM (SELECT DISTINCT Tippreihe_Nr FROM Tipps WHERE Tippschein_ID = _id)) AS Anz6aus49Tippreihen\n" +
                "    FROM Tippscheine\n" +
                "    )\n" +
                "  );\n");

        /**
         * Erzeugt eine Sicht aller Tage, an denen es Ziehungen gab.
         */
        db.execSQL("CREATE TEMP VIEW Ziehungstage AS SELECT DISTINCT Datum FROM SonderGewinnzahlen");
    }

    public void registerDataModifiedListener(DataModifiedListener listener) {
        // No check is made against the list, so registering the same listener again makes it fire
        // twice per change.
        dataModifiedListener.add(listener);
    }
    public void unregisterDataModifiedListener(DataModifiedListener listener) {
        // ArrayList.remove drops only the first equal entry and ignores a listener that was never
        // registered.
        dataModifiedListener.remove(listener);
    }
    /** LottoProvider calls this when it inserts or updates a row of Tippscheine. */
    void notifyTippscheinModified(long id, boolean istNeu) {
        // Looping over a copy lets a listener register or unregister during its callback without a
        // ConcurrentModificationException.
        for (DataModifiedListener listener : new ArrayList<>(dataModifiedListener))
            listener.onTippscheinModified(id, istNeu);
    }
}
