/*
 * Exposes the app's lottery database through a content provider. A UriMatcher built in the static
 * block maps each content URI to an integer code, and query, insert, update and delete switch on
 * that code. The code picks a table, a fixed SQL statement, or a row filter taken from a path
 * segment. Plain table URIs go through SQLiteQueryBuilder with the caller's projection, selection
 * and sort order; the raw-SQL cases ignore those arguments. Writes notify their own URI and the
 * evaluation URI, with delete doing so only when rows were removed. notifyChange holds these back
 * while a transaction is open, and applyBatch sends them once after its transaction ends.
 */
package de.velnovan.lottozahlenmanager;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LottoProvider extends ContentProvider {
	/**
	 * The authority and the vendor MIME prefix are derived from the runtime package name, so
	 * moving the class to another package changes every public URI.
	 */
	private static final String PACKAGE_NAME = LottoProvider.class.getPackage().getName();
	public static final String AUTHORITY = PACKAGE_NAME + ".provider";
	/**
	 * SimpleDateFormat is not thread-safe and provider methods can run on several binder threads,
	 * so every use of this shared instance is wrapped in synchronized (dateFormat).
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * These codes are only keys for sUriMatcher and the switch statements. They must stay
	 * distinct, but their numeric order carries no meaning.
	 */
	private static final int TIPPSCHEINE = 1;
	private static final int TIPPSCHEIN_ID = 2;
	private static final int TIPPREIHEN = 3;
	private static final int TIPPREIHE_NR = 4;
	private static final int GEWINNAUSWERTUNG = 6;
	private static final int GEWINNUEBERSICHT_SUMME = 7;
	private static final int GEWINNUEBERSICHT_ALLE = 8;
	private static final int TEILNAHMEN = 5;
   private static final int TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG = 11;
   private static final int TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG = 12;
   private static final int TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN = 13;
   private static final int TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN = 14;
   private static final int TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN = 15;
   private static final int TREFFER_LOSNUMMER_LETZTE_ZIEHUNG = 16;
   private static final int ÜBERFLÜSSIGE_ZIEHUNGEN = 26;
   private static final int FEHLENDE_ZIEHUNGEN = 17;
	private static final int ZIEHUNGEN = 18;
	private static final int ZIEHUNGSZAHLEN_LOTTO = 19;
	private static final int ZIEHUNGSZAHLEN_GLUECKSSPIRALE = 20;
	private static final int QUOTEN = 21;
	private static final int TIPPS = 22;
	private static final int ALLE_TEILNAHMEN = 23;
	private static final int LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN = 24;
	private static final int FEHLENDE_QUOTEN = 25;
	/**
	 * getType joins these into strings such as MIME_DIR + "/" + MIME_VENDOR_PREFIX +
	 * "tippscheine".
	 */
	private static final String MIME_PREFIX = "vnd.android.cursor.";
	private static final String MIME_DIR = MIME_PREFIX + "dir";
	private static final String MIME_ITEM = MIME_PREFIX + "item";
	private static final String MIME_VENDOR_PREFIX = "vnd." + PACKAGE_NAME + ".";
	public static final String PATH_TIPPSCHEINE = "tippscheine";
	public static final String PATH_GEWINNAUSWERTUNG = "gewinnauswertung";
	public static final String PATH_GESAMTSUMME = "gesamtsumme";
	public static final String PATH_ALLE = "alle";
	public static final String PATH_GEWINNUEBERSICHT = "gewinnuebersicht";
	public static final String PATH_ÜBERFLÜSSIGE_ZIEHUNGEN = "überflüssigeZiehungen";
	public static final String PATH_FEHLENDE_ZIEHUNGEN = "fehlendeZiehungen";
	public static final String PATH_FEHLENDE_QUOTEN = "fehldendeQuoten";
	public static final String PATH_TIPPREIHEN = "tippreihen";
   /**
    * The treffer paths contain a slash and are registered below after tippscheine/#/, so the full
    * path is tippscheine/<id>/treffer/<name> and path segment 1 is always the ticket id.
    */
   public static final String PATH_TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG =
      "treffer/nurGewinneLetzteZiehung";
   public static final String PATH_TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG =
      "treffer/alleTrefferLetzteZiehung";
   public static final String PATH_TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN =
      "treffer/nurGewinneAlleZiehungen";
   public static final String PATH_TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN =
      "treffer/alleTrefferAlleZiehungen";
   public static final String PATH_TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN =
      "treffer/losnummerAlleZiehungen";
   public static final String PATH_TREFFER_LOSNUMMER_LETZTE_ZIEHUNG =
      "treffer/losnummerLetzteZiehung";
	public static final String PATH_ZIEHUNGEN = "ziehungen";
	public static final String PATH_ZIEHUNGSZAHLEN_LOTTO = PATH_ZIEHUNGEN + "/zahlen/lotto";
	public static final String PATH_ZIEHUNGSZAHLEN_GLUECKSSPIRALE =
		PATH_ZIEHUNGEN + "/zahlen/gluecksspirale";
	public static final String PATH_QUOTEN = PATH_ZIEHUNGEN + "/quoten";
	public static final String PATH_TIPPS = "tipps";
	public static final String PATH_TEILNAHMEN = "teilnahmen";
	public static final String PATH_ALLE_TEILNAHMEN = PATH_TEILNAHMEN;
	public static final String PATH_LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN =
		"letzteDauertippscheinTeilnahmen";
	public static final String COL_GEWINNKLASSE = "Gewinnklasse";
	public static final String COL_DATUM = "Datum";
	public static final String COL_SPIEL = "Spiel";
	public static final String COL_GEWINNZAHLEN = "Gewinnzahlen";
	public static final String COL_SUPERZAHL = "Superzahl";
	public static final String COL_GEWINN = "Gewinn";
	public static final String COL_GEWINN_LETZTE_ZIEHUNG = "GewinnLetzteZiehung";
	public static final String COL_UNGEFAEHR = "ungefaehr";
	public static final String COL_NOCH_NICHT_GESTARTET = "NochNichtGestartet";
	public static final String COL_BEENDET = "Beendet";
	public static final String COL_LOSNUMMER_NICHT_GESETZT = "LosnummerNichtGesetzt";
	public static final String COL_LETZTES_TEILNAHME_DATUM = "LetztesTeilnahmeDatum";
	private static final String URI_PREFIX = "content://";
	private static final String PATH_PREFIX = URI_PREFIX + AUTHORITY + "/";
	/**
	 * Each URI constant is PATH_PREFIX plus the matching path, so it matches the pattern
	 * registered for that path in the static block.
	 */
	public static final Uri URI_TIPPSCHEINE = Uri.parse(PATH_PREFIX + PATH_TIPPSCHEINE);
	public static final Uri URI_GEWINNAUSWERTUNG = Uri.parse(PATH_PREFIX + PATH_GEWINNAUSWERTUNG);
	public static final Uri URI_GEWINNUEBERSICHT_SUMME = Uri.parse(PATH_PREFIX +
		PATH_GEWINNUEBERSICHT + "/" + PATH_GESAMTSUMME);
	public static final Uri URI_GEWINNUEBERSICHT_ALLE = Uri.parse(PATH_PREFIX +
		PATH_GEWINNUEBERSICHT + "/" + PATH_ALLE);
	public static final Uri URI_ÜBERFLÜSSIGE_ZIEHUNGEN = Uri.parse(PATH_PREFIX +
		PATH_ÜBERFLÜSSIGE_ZIEHUNGEN);
	public static final Uri URI_FEHLENDE_ZIEHUNGEN = Uri.parse(PATH_PREFIX +
		PATH_FEHLENDE_ZIEHUNGEN);
	public static final Uri URI_FEHLENDE_QUOTEN = Uri.parse(PATH_PREFIX +
		PATH_FEHLENDE_QUOTEN);
	public static final Uri URI_ZIEHUNGEN = Uri.parse(PATH_PREFIX + PATH_ZIEHUNGEN);
	public static final Uri URI_ZIEHUNGSZAHLEN_LOTTO =
		Uri.parse(PATH_PREFIX + PATH_ZIEHUNGSZAHLEN_LOTTO);
	public static final Uri URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE = Uri.parse(PATH_PREFIX +
		PATH_ZIEHUNGSZAHLEN_GLUECKSSPIRALE);
	public static final Uri URI_QUOTEN = Uri.parse(PATH_PREFIX + PATH_QUOTEN);
	public static final Uri URI_TIPPS = Uri.parse(PATH_PREFIX + PATH_TIPPS);
	public static final Uri URI_ALLE_TEILNAHMEN = Uri.parse(PATH_PREFIX + PATH_ALLE_TEILNAHMEN);
	public static final Uri URI_LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN =
		Uri.parse(PATH_PREFIX + PATH_LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN);
	/**
	 * Builds one row per ticket: GROUP BY _id over a LEFT OUTER JOIN keeps tickets without any
	 * Gewinne row, and their sums come back NULL. The two flag columns compare the first and last
	 * participation with the newest SonderGewinnzahlen date and yield 1 or 0, or NULL when that
	 * table is empty. GewinnLetzteZiehung sums Gewinn only for the ticket's newest participation
	 * date that has drawing data; CASE without ELSE gives NULL for other rows, which SUM skips.
	 */
	private static final String SQL_GEWINNAUSWERTUNG = "SELECT _id, Name, " +
		"SUM(Gewinn) AS " + COL_GEWINN + ", " +
		" Teilnahme6aus49, TeilnahmeSpiel77, TeilnahmeSuper6, TeilnahmeGluecksspirale, " +
		" TeilnahmeMittwoch, TeilnahmeSamstag, ErsteTeilnahme, LetzteTeilnahme, " +
		" ErsteTeilnahme > (SELECT MAX(Datum) FROM SonderGewinnzahlen) AS " +
		COL_NOCH_NICHT_GESTARTET + ", " +
		" LetzteTeilnahme <= (SELECT MAX(Datum) FROM SonderGewinnzahlen) AS " +
		COL_BEENDET + ", " +
		" Losnummer IS NULL AS " + COL_LOSNUMMER_NICHT_GESETZT + ", " +
		"SUM(UNGEFAEHR) AS " + COL_UNGEFAEHR + ", " +
		" SUM(CASE        WHEN Datum=        (            SELECT MAX(Datum)            FROM SonderGewinnzahlen NATURAL JOIN Teilnahmen            WHERE Tippschein_ID = _id        )        THEN Gewinn      END) AS " +
		COL_GEWINN_LETZTE_ZIEHUNG + ", " +
		" AnzTeilnahmenBisher, AnzTeilnahmenBisherSamstag, AnzTeilnahmen, Anz6aus49Tippreihen" +
		" FROM TippscheineErweitert" +
		" LEFT OUTER JOIN Gewinne USING (_id)" +
		" GROUP BY _id;";
	/**
	 * Lists participation dates strictly before the bound date that have no SonderGewinnzahlen
	 * row. The bound is passed as yyyy-MM-dd text, and that pattern makes text comparison follow
	 * calendar order.
	 */
	private static final String SQL_FEHLENDE_ZIEHUNGEN = "SELECT DISTINCT Datum FROM " +
		"Teilnahmen WHERE Datum < ? AND " +
		"Datum NOT IN (SELECT DISTINCT Datum FROM " +
		"SonderGewinnzahlen) ORDER BY Datum";
	/**
	 * Lists drawing dates in Gewinnzahlen that no Teilnahmen row refers to.
	 */
	private static final String SQL_ÜBERFLÜSSIGE_ZIEHUNGEN = "SELECT DISTINCT Datum" +
		" FROM Gewinnzahlen WHERE Datum" +
		" NOT IN (SELECT DISTINCT Datum FROM Teilnahmen" +
		") ORDER BY Datum";
	/**
	 * Lists Ziehungstage dates without any Quoten row. EXCEPT removes the newest Ziehungstage
	 * date, so that date is never reported even when its Quoten are absent.
	 */
	private static final String SQL_FEHLENDE_QUOTEN = "SELECT Datum " +
		"FROM Ziehungstage " +
		"WHERE Datum NOT IN " +
		"(" +
		"SELECT DISTINCT Datum " +
		"FROM Quoten" +
		") " +
		"EXCEPT " +
		"SELECT MAX(Datum) " +
		"FROM Ziehungstage";
	/**
	 * Aggregates without GROUP BY return exactly one row; if Gewinne is empty, both sums in that
	 * row are NULL.
	 */
	private static final String SQL_GEWINNUEBERSICHT_SUMME = "SELECT SUM(" + COL_UNGEFAEHR +
		") AS " + COL_UNGEFAEHR + ", SUM(" +
		COL_GEWINN + ") AS " + COL_GEWINN + " FROM Gewinne;";
   /**
    * For ticket ?, lists each row number and tipped number that equals a drawn Lotto number. Only
    * rows present in Gewinne6aus49 are listed, and only for the ticket's newest participation date
    * that has SonderGewinnzahlen data.
    */
   private static final String SQL_TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG =
"SELECT Gewinne6aus49.Tippreihe_Nr, Tipp\n" +
"FROM Gewinne6aus49\n" +
"    INNER JOIN Tipps\n" +
"        ON _id = Tippschein_ID\n" +
"        AND Gewinne6aus49.Tippreihe_Nr = Tipps.Tippreihe_Nr\n" +
"    INNER JOIN Gewinnzahlen\n" +
"        ON Gewinne6aus49.Datum = Gewinnzahlen.Datum\n" +
"        AND Tipp = Zahl\n" +
"WHERE _id = ? AND Gewinne6aus49.Datum = \n" +
"(\n" +
"    SELECT MAX(Datum)\n" +
"    FROM SonderGewinnzahlen NATURAL JOIN Teilnahmen\n" +
"    WHERE Tippschein_ID = _id\n" +
");";
   /**
    * Same drawing date as the previous query, but takes every tipped number that equals a drawn
    * number, whether or not the row won. Tickets with Teilnahme6aus49 false yield no rows.
    */
   private static final String SQL_TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG =
"SELECT Tippreihe_Nr, Tipp\n" +
"FROM Tippscheine\n" +
"    INNER JOIN Tipps ON _id = Tippschein_ID\n" +
"    INNER JOIN Gewinnzahlen ON Tipp = Zahl\n" +
"WHERE _id = ? AND Teilnahme6aus49 AND Datum =\n" +
"(\n" +
"    SELECT MAX(Datum)\n" +
"    FROM SonderGewinnzahlen NATURAL JOIN Teilnahmen\n" +
"    WHERE Tippschein_ID = _id\n" +
");";
   /**
    * Like the winning-rows query above but without the date restriction, so a tipped number
    * appears once per winning drawing it matched.
    */
   private static final String SQL_TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN =
"SELECT Gewinne6aus49.Tippreihe_Nr, Tipp\n" +
"FROM Gewinne6aus49\n" +
"    INNER JOIN Tipps\n" +
"        ON _id = Tippschein_ID\n" +
"        AND Gewinne6aus49.Tippreihe_Nr = Tipps.Tippreihe_Nr\n" +
"    INNER JOIN Gewinnzahlen\n" +
"        ON Gewinne6aus49.Datum = Gewinnzahlen.Datum\n" +
"        AND Tipp = Zahl\n" +
"WHERE _id = ?;";
   /**
    * Checks every drawing inside the ticket's participation window. The CASE keeps only drawings
    * on weekdays the ticket plays: the Samstag column selects TeilnahmeSamstag, otherwise
    * TeilnahmeMittwoch applies. There is no DISTINCT, so a number matched in several drawings
    * appears several times.
    */
   private static final String SQL_TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN =
"SELECT Tippreihe_Nr, Tipp\n" +
"FROM Tippscheine\n" +
"    INNER JOIN Tipps ON _id = Tippschein_ID\n" +
"    INNER JOIN Gewinnzahlen ON Tipp = Zahl\n" +
"    INNER JOIN SonderGewinnzahlen ON Gewinnzahlen.Datum=SonderGewinnzahlen.Datum\n" +
"WHERE _id = ? AND Teilnahme6aus49\n" +
"    AND (Gewinnzahlen.Datum BETWEEN ErsteTeilnahme AND LetzteTeilnahme)\n" +
"    AND (CASE WHEN Samstag THEN TeilnahmeSamstag ELSE TeilnahmeMittwoch END);";
   /**
    * Merges the four win tables with UNION ALL, which requires them to have the same column count
    * for SELECT *. It derives AnzRichtige per table and keeps the maximum for the ticket's newest
    * drawn date. Example: a Spiel77 row with Gewinnklasse 3 gives 8 - 3 = 5. With no matching row,
    * MAX still returns one row holding NULL.
    */
   private static final String SQL_TREFFER_LOSNUMMER_LETZTE_ZIEHUNG =
"SELECT MAX(AnzRichtige) AS LosnummerTreffer FROM\n" +
"(\n" +
"    SELECT *, 8 - Gewinnklasse AS AnzRichtige FROM GewinneSpiel77 UNION ALL\n" +
"    SELECT *, 7 - Gewinnklasse AS AnzRichtige FROM GewinneSuper6 UNION ALL\n" +
"    SELECT *, Gewinnklasse AS AnzRichtige FROM GewinneGluecksspirale UNION ALL\n" +
"    SELECT *, Gewinnklasse % 2 AS AnzRichtige FROM Gewinne6aus49\n" +
")\n" +
"WHERE _id = ? AND Datum =\n" +
"(\n" +
"    SELECT MAX(Datum)\n" +
"    FROM SonderGewinnzahlen NATURAL JOIN Teilnahmen\n" +
"    WHERE Tippschein_ID = _id\n" +
");";
   /**
    * Same derivation as the previous query, taken over all dates of ticket ?.
    */
   private static final String SQL_TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN =
"SELECT MAX(AnzRichtige) AS LosnummerTreffer FROM\n" +
"(\n" +
"    SELECT *, 8 - Gewinnklasse AS AnzRichtige FROM GewinneSpiel77 UNION ALL\n" +
"    SELECT *, 7 - Gewinnklasse AS AnzRichtige FROM GewinneSuper6 UNION ALL\n" +
"    SELECT *, Gewinnklasse AS AnzRichtige FROM GewinneGluecksspirale UNION ALL\n" +
"    SELECT *, Gewinnklasse % 2 AS AnzRichtige FROM Gewinne6aus49\n" +
")\n" +
"WHERE _id = ?";

	static {
		// NO_MATCH makes match() return -1 for unknown URIs, which every switch sends to its
		// default branch and an IllegalArgumentException.
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE, TIPPSCHEINE);
		// # matches only digits, so the Long parsing of this segment in the CRUD methods never
		// meets non-numeric text.
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#", TIPPSCHEIN_ID);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TIPPREIHEN, TIPPREIHEN);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TIPPREIHEN + "/#/", TIPPREIHE_NR);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TEILNAHMEN, TEILNAHMEN);
		uriMatcher.addURI(AUTHORITY, PATH_GEWINNAUSWERTUNG, GEWINNAUSWERTUNG);
		uriMatcher.addURI(AUTHORITY, PATH_GEWINNUEBERSICHT + "/" + PATH_GESAMTSUMME, GEWINNUEBERSICHT_SUMME);
		uriMatcher.addURI(AUTHORITY, PATH_GEWINNUEBERSICHT + "/" + PATH_ALLE, GEWINNUEBERSICHT_ALLE);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG,
			TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG,
			TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN,
			TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN,
			TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN,
			TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPSCHEINE + "/#/" + PATH_TREFFER_LOSNUMMER_LETZTE_ZIEHUNG,
			TREFFER_LOSNUMMER_LETZTE_ZIEHUNG);
		uriMatcher.addURI(AUTHORITY, PATH_ÜBERFLÜSSIGE_ZIEHUNGEN, ÜBERFLÜSSIGE_ZIEHUNGEN);
		uriMatcher.addURI(AUTHORITY, PATH_FEHLENDE_ZIEHUNGEN, FEHLENDE_ZIEHUNGEN);
		uriMatcher.addURI(AUTHORITY, PATH_FEHLENDE_QUOTEN, FEHLENDE_QUOTEN);
		uriMatcher.addURI(AUTHORITY, PATH_ZIEHUNGEN, ZIEHUNGEN);
		uriMatcher.addURI(AUTHORITY, PATH_ZIEHUNGSZAHLEN_LOTTO, ZIEHUNGSZAHLEN_LOTTO);
		uriMatcher.addURI(AUTHORITY, PATH_ZIEHUNGSZAHLEN_GLUECKSSPIRALE,
			ZIEHUNGSZAHLEN_GLUECKSSPIRALE);
		uriMatcher.addURI(AUTHORITY, PATH_QUOTEN, QUOTEN);
		uriMatcher.addURI(AUTHORITY, PATH_TIPPS, TIPPS);
		uriMatcher.addURI(AUTHORITY, PATH_ALLE_TEILNAHMEN, ALLE_TEILNAHMEN);
		uriMatcher.addURI(AUTHORITY, PATH_LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN,
			LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN);
		// sUriMatcher is declared further down without an initializer, so this assignment is not
		// overwritten when static initialisation reaches that declaration.
		sUriMatcher = uriMatcher;
	}

	@Override
	public boolean onCreate() {
		// Datenbank supplies the SQLite helper. onCreate reports success only when an instance was
		// returned, and every other method dereferences mDb.
		mDb = Datenbank.getInstance(getContext());
		return mDb != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
		String sortOrder) {
		// The builder is only used by cases that break out of the switch; the other cases return
		// their own cursor directly.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
			// appendWhereEscapeString quotes the id, for example _id='5'. SQLiteQueryBuilder then
			// ANDs this clause with the caller's selection.
			case TIPPSCHEIN_ID:
				queryBuilder.appendWhere("_id=");
				queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
				// kein break: Tabelle wie bei TIPPSCHEINE
			case TIPPSCHEINE:
				queryBuilder.setTables("Tippscheine");
				break;
			// The id is parsed as a long before concatenation, so only digits reach the WHERE
			// clause.
			case TIPPREIHEN:
				queryBuilder.setTables("Tipps");
				queryBuilder.appendWhere("Tippschein_ID=" +
					getIdFromSecondLastPathSegment(uri));
				break;
			// For tippscheine/5/teilnahmen the segments are [tippscheine, 5, teilnahmen], so
			// get(1) is the ticket id 5.
			case TEILNAHMEN:
				queryBuilder.setTables("Teilnahmen");
				queryBuilder.appendWhere("Tippschein_ID=");
				queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;
			// Only this cursor gets a notification URI. Each insert, update and delete also
			// notifies URI_GEWINNAUSWERTUNG, so observers of this cursor see every change.
			case GEWINNAUSWERTUNG: {
				SQLiteDatabase db = mDb.getReadableDatabase();
				Cursor cursor = db.rawQuery(SQL_GEWINNAUSWERTUNG, null);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
			}
			// Unlike GEWINNAUSWERTUNG, no notification URI is set here or on the other raw-query
			// cursors below.
			case GEWINNUEBERSICHT_SUMME: {
				SQLiteDatabase db = mDb.getReadableDatabase();
				return db.rawQuery(SQL_GEWINNUEBERSICHT_SUMME, null);
			}
			case GEWINNUEBERSICHT_ALLE:
				queryBuilder.setTables("Tippscheine NATURAL JOIN Gewinne");
				break;
			case ÜBERFLÜSSIGE_ZIEHUNGEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_ÜBERFLÜSSIGE_ZIEHUNGEN, null);
				}
			case FEHLENDE_QUOTEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_FEHLENDE_QUOTEN, null);
				}
			// Today's date is computed at query time and bound as the single ? of
			// SQL_FEHLENDE_ZIEHUNGEN.
			case FEHLENDE_ZIEHUNGEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					String heute;
					synchronized (dateFormat) {
						heute = dateFormat.format(new Date());
					}
					return db.rawQuery(SQL_FEHLENDE_ZIEHUNGEN, new String[]{heute});
				}
			// Each treffer case binds path segment 1, the ticket id, to the single ? of its SQL
			// constant.
			case TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN, new String[]{uri.getPathSegments().get(1)});
				}
			case TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG, new String[]{uri.getPathSegments().get(1)});
				}
			case TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN, new String[]{uri.getPathSegments().get(1)});
				}
			case TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG, new String[]{uri.getPathSegments().get(1)});
				}
			case TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN, new String[]{uri.getPathSegments().get(1)});
				}
			case TREFFER_LOSNUMMER_LETZTE_ZIEHUNG:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					return db.rawQuery(SQL_TREFFER_LOSNUMMER_LETZTE_ZIEHUNG, new String[]{uri.getPathSegments().get(1)});
				}
			case ZIEHUNGEN:
				queryBuilder.setTables("SonderGewinnzahlen");
				break;
			case ZIEHUNGSZAHLEN_LOTTO:
				queryBuilder.setTables("Gewinnzahlen");
				break;
			case ZIEHUNGSZAHLEN_GLUECKSSPIRALE:
				queryBuilder.setTables("GluecksspiraleGewinnzahlen");
				break;
			case QUOTEN:
				queryBuilder.setTables("Quoten");
				break;
			case ALLE_TEILNAHMEN:
				queryBuilder.setTables("Teilnahmen");
				break;
			// Selects, per ticket whose LetzteTeilnahme is on or after
			// Datenbank.DAUERTIPPSCHEIN_LETZTE_TEILNAHME, the newest participation date. The
			// constant is embedded as a quoted literal.
			case LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN:
				{
					SQLiteDatabase db = mDb.getReadableDatabase();
					String sql = "SELECT _id, MAX(Datum) AS " +
						COL_LETZTES_TEILNAHME_DATUM + " FROM Tippscheine" +
						" INNER JOIN Teilnahmen ON _id" +
						" = Tippschein_ID WHERE " +
						"LetzteTeilnahme >= '" +
						Datenbank.DAUERTIPPSCHEIN_LETZTE_TEILNAHME + "' GROUP BY " +
						"_id";
					return db.rawQuery(sql, null);
				}
			default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Reached only by cases that configured the builder. grouping and having are passed as
		// null, so the caller controls projection, filter and order.
		SQLiteDatabase database = mDb.getReadableDatabase();
		return queryBuilder.query(database, projection, selection, selectionArgs, null, null,
			sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Only the two ticket URIs have a MIME type; every other URI, including unknown ones,
		// returns null.
		switch (sUriMatcher.match(uri)) {
			case TIPPSCHEIN_ID:
				return MIME_ITEM + "/" + MIME_VENDOR_PREFIX + "tippscheine";
			case TIPPSCHEINE:
				return MIME_DIR + "/" + MIME_VENDOR_PREFIX + "tippscheine";
			default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tabelle;

		int uriType = sUriMatcher.match(uri);

		// The chosen name goes straight to SQLiteDatabase.insert. Path-derived ids are written
		// into the caller's ContentValues.
		switch (uriType) {
			case TIPPSCHEINE:
				tabelle = "Tippscheine";
				break;
			// The ticket id from the path overrides any Tippschein_ID the caller put into values.
			case TEILNAHMEN:
				{
					long id = Long.valueOf(uri.getPathSegments().get(1));
					values.put("Tippschein_ID", id);
				}
				tabelle = "Teilnahmen";
				break;
			// Falls through so a row inserted under tippscheine/<id>/tippreihen lands in Tipps
			// with the ticket id set.
			case TIPPREIHEN:
				{
					long id = getIdFromSecondLastPathSegment(uri);
					values.put("Tippschein_ID", id);
				}
				// kein break: Tabelle wie bei TIPPS
			case TIPPS:
				tabelle = "Tipps";
				break;
			case ZIEHUNGEN:
				tabelle = "SonderGewinnzahlen";
				break;
			case ZIEHUNGSZAHLEN_LOTTO:
				tabelle = "Gewinnzahlen";
				break;
			case ZIEHUNGSZAHLEN_GLUECKSSPIRALE:
				tabelle = "GluecksspiraleGewinnzahlen";
				break;
			case QUOTEN:
				tabelle = "Quoten";
				break;
			case ALLE_TEILNAHMEN:
				tabelle = "Teilnahmen";
				break;
			default:
			throw new IllegalArgumentException("Unsupported URI for insert(): " + uri);
		}

		SQLiteDatabase db = mDb.getWritableDatabase();
		long neuerId = db.insert(tabelle, null, values);
		// Only new tickets are reported to Datenbank, with true as the second argument; the update
		// path passes false.
		if (uriType == TIPPSCHEINE)
			mDb.notifyTippscheinModified(neuerId, true);
		// Inside applyBatch these calls only queue the URIs; see notifyChange.
		notifyChange(db, uri);
		notifyChange(db, URI_GEWINNAUSWERTUNG);
		// Appends the new row id, for example .../tippscheine plus 7 gives .../tippscheine/7,
		// which matches TIPPSCHEIN_ID.
		return Uri.withAppendedPath(uri, String.valueOf(neuerId));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int numberOfRowsDeleted;
		SQLiteDatabase db = mDb.getWritableDatabase();

		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
			case TIPPSCHEINE:
				numberOfRowsDeleted = db.delete("Tippscheine", selection, selectionArgs);
				break;
			case TIPPSCHEIN_ID:
				// Dependent rows in Tipps and Teilnahmen are removed before the ticket row itself.
				// The caller's selection is ignored for this URI.
				long id = Long.parseLong(uri.getLastPathSegment());
				/*
				 * Zuerst die Tipps und Teilnahmen des Tippscheins löschen.
				 * Zurückgegeben wird die Anzahl der gelöschten Zeilen aus der Tabelle Tippscheine.
				 */
				db.delete("Tipps",
															"Tippschein_ID=" + id, null);
				db.delete("Teilnahmen",
															"Tippschein_ID=" + id, null);
				numberOfRowsDeleted = db.delete("Tippscheine",
				"_id=" + id, null);
				break;
			case TIPPREIHEN:
				/*
				 * Die ID des uebergeordneten Tippscheins steht im vorletzten Pfadsegment,
				 * die Auswahl wird auf diesen Tippschein eingeschraenkt.
				 */
				id = getIdFromSecondLastPathSegment(uri);
				// The caller's selection is wrapped in parentheses so an OR inside it cannot
				// escape the ticket filter. Example: id 5 with "Tippreihe_Nr=2" gives
				// Tippschein_ID=5 AND (Tippreihe_Nr=2).
				selection = "Tippschein_ID=" + id + (selection != null ? " AND (" +
					selection + ")" : "");
				numberOfRowsDeleted = db.delete("Tipps", selection,
				selectionArgs);
				break;
			case TIPPS:
				numberOfRowsDeleted =
					db.delete("Tipps", selection, selectionArgs);
				break;
			// This case deletes all participations of the ticket and ignores the caller's
			// selection and arguments.
			case TEILNAHMEN:
				numberOfRowsDeleted = db.delete("Teilnahmen",
					"Tippschein_ID=" + getIdFromSecondLastPathSegment(uri), null);
				break;
			case ZIEHUNGEN:
				numberOfRowsDeleted = db.delete("SonderGewinnzahlen", selection, selectionArgs);
				break;
			case ZIEHUNGSZAHLEN_LOTTO:
				numberOfRowsDeleted = db.delete("Gewinnzahlen", selection, selectionArgs);
				break;
			case ZIEHUNGSZAHLEN_GLUECKSSPIRALE:
				numberOfRowsDeleted = db.delete("GluecksspiraleGewinnzahlen", selection,
					selectionArgs);
				break;
			case QUOTEN:
				numberOfRowsDeleted = db.delete("Quoten", selection, selectionArgs);
				break;
			case ALLE_TEILNAHMEN:
				numberOfRowsDeleted = db.delete("Teilnahmen", selection, selectionArgs);
				break;
			default:
			throw new IllegalArgumentException("Unsupported URI for delete(): " + uri);
		}

		// Observers are notified only when something was actually deleted.
		if (numberOfRowsDeleted > 0) {
			notifyChange(db, uri);
			notifyChange(db, URI_GEWINNAUSWERTUNG);
		}
		return numberOfRowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDb.getWritableDatabase();
		int numberOfRowsUpdated;
		String where;

		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
			case TIPPSCHEIN_ID:
				// Only the row with this id is updated; any selection passed by the caller is
				// ignored.
				long id = Long.valueOf(uri.getLastPathSegment());
				numberOfRowsUpdated = db.update("Tippscheine", values,
					"_id=" + id, null);
				// Datenbank is told after the update, with false marking an existing ticket.
				mDb.notifyTippscheinModified(id, false);
				break;
			case TIPPREIHEN:
				id = getIdFromSecondLastPathSegment(uri);
				selection = "Tippschein_ID=" + id + (selection != null ? " AND (" + selection +
					")" : "");
				numberOfRowsUpdated =
					db.update("Tipps", values, selection, selectionArgs);
				break;
			case TEILNAHMEN:
				id = Long.valueOf(uri.getPathSegments().get(1));
				where = "Tippschein_ID=" + id;
				if (selection != null) {
					where += " AND (" + selection + ")";
				}
				numberOfRowsUpdated =
					db.update("Teilnahmen", values, where, selectionArgs);
				break;
			case ZIEHUNGEN:
				numberOfRowsUpdated =
					db.update("SonderGewinnzahlen", values, selection, selectionArgs);
				break;
			default:
			throw new IllegalArgumentException("Unsupported URI for update(): " + uri);
		}

		// Unlike delete, update notifies even when no row matched.
		notifyChange(db, uri);
		notifyChange(db, URI_GEWINNAUSWERTUNG);
		return numberOfRowsUpdated;
	}

	/**
	 * synchronized serialises batches on this provider, so the shared pendingNotificationsSet only
	 * collects URIs from one batch at a time.
	 */
	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
		throws OperationApplicationException {
		SQLiteDatabase db = mDb.getWritableDatabase();
		// While this transaction is open, insert, update and delete called by super.applyBatch see
		// inTransaction() and queue their notifications instead of sending them.
		db.beginTransaction();
		ContentProviderResult[] result;
		try {
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			// Ending the transaction without setTransactionSuccessful rolls back every operation
			// of the batch. The queued notifications are dropped because nothing changed.
			db.endTransaction();
			pendingNotificationsSet.clear();
			throw e;
		}
		// After a successful commit each collected URI is notified once; the HashSet has already
		// merged duplicates from repeated operations.
		db.endTransaction();
		// Benachrichtigungen, die waehrend der Transaktion gesammelt wurden
		for (Uri uri : pendingNotificationsSet) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		pendingNotificationsSet.clear();
		return result;
	}

	/**
	 * Example: tippscheine/5/tippreihen has three segments, so index 1 yields 5.
	 */
	private long getIdFromSecondLastPathSegment(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return Long.valueOf(segments.get(segments.size() - 2));
	}

	/**
	 * Notifies immediately outside a transaction; otherwise it records the URI for applyBatch to
	 * send after the commit.
	 */
	private void notifyChange(SQLiteDatabase db, Uri uri) {
		if (!db.inTransaction()) {
			getContext().getContentResolver().notifyChange(uri, null);
		} else {
			pendingNotificationsSet.add(uri);
		}
	}

	/**
	 * Shared helper from onCreate; all CRUD methods fetch their readable or writable database from
	 * it on each call.
	 */
	private Datenbank mDb;
	/**
	 * Filled only while applyBatch holds its transaction and emptied on both its success and
	 * failure paths.
	 */
	private Set<Uri> pendingNotificationsSet = new HashSet<>();
	private static UriMatcher sUriMatcher;
}
