package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein Tippschein besteht aus einer oder mehreren Tippreihen, einer Losnummer sowie vom Benutzer selbst wählbaren Spielen und Laufzeit.
 * Es können bis zu 30 Tippreihen auf einem Tippschein vorhanden sein.
 */
public class Tippschein {
	// Interne Datei, aus der Tippscheine alter Programmversionen zurückgesichert werden.
	private static final String	OLD_INTERNAL_FILENAME	= "Tippreihen.txt";

	// Datumsformate, u.a. für Datumsangaben am Anfang von Dateinamen
	private static final String[]	DATUMS_FORMATE	= { "yyyy-MM-dd", "yyyyMMdd" };

	private static final String	NAME_PREFIX						= "Name: ";
	private static final String	LOSNUMMER_PREFIX				= "LN: ";
	private static final String	LAUFZEIT_PREFIX					= "LZ: ";

	private static final String	SEPARATOR						= ";";
	private static final String	LOTTO6AUS49_KEYWORD				= "Lotto6aus49";
	private static final String	SPIEL77_KEYWORD					= "Spiel77";
	private static final String	SUPER6_KEYWORD					= "Super6";
	private static final String	GLUECKSSPIRALE_KEYWORD			= "Glücksspirale";
	private static final String	NAME_KEYWORD					= "Name";
	private static final String	LOSNUMMER_KEYWORD				= "LN";
	private static final String	MITTWOCH_KEYWORD				= "Mittwoch";
	private static final String	SAMSTAG_KEYWORD					= "Samstag";
	private static final String	LAUFZEIT_KEYWORD				= "LZ";
	private static final String	LAUFZEIT_SEPARATOR				= " - ";

	// Die maximale Zeit, um alle Tippreihen auszuwürfeln.
	private static final long	MAX_GESAMT_WUERFEL_ZEIT_MILLIS	= 1000;

	public static final int		MAX_TIPPREIHEN					= 30;
	public static final int		DEFAULT_ANZ_TIPPREIHEN			= 6;

	/**
	 * Seven digits, each 0 to 9.
	 */
	public static final int		LOSNUMMER_LAENGE				= 7;

	// Schlüssel und Werte der Einstellungen alter Programmversionen
	private static final String	OLD_PREF_SAT					= "sat";
	private static final String	OLD_PREF_WED					= "wed";
	private static final String	OLD_PREF_WED_SAT				= "wedSat";
	private static final String	OLD_PREF_WED_SAT_KEY			= "WednesdaysSaturdays";

	private static final String	OLD_PREF_KEY_6_AUS_49			= "6aus49";
	private static final String	OLD_PREF_KEY_SPIEL77			= "Spiel77";
	private static final String	OLD_PREF_KEY_SUPER6				= "Super6";
	private static final String	OLD_PREF_KEY_GLUECKSSPIRALE		= "Gluecksspirale";

	private static final String	OLD_PREF_BOOL_SAVED_FLAG		= "savedFlag";
	private static final String	OLD_PREF_STR_CURRENT_FILENAME	= "currentFilename";

	public static final String	PREF_KEY_TEILNAHME_6AUS49		= "teilnahme" + OLD_PREF_KEY_6_AUS_49;
	public static final String	PREF_KEY_TEILNAHME_SPIEL77		= "teilnahme" + OLD_PREF_KEY_SPIEL77;
	public static final String	PREF_KEY_TEILNAHME_SUPER6		= "teilnahme" + OLD_PREF_KEY_SUPER6;
	public static final String	PREF_KEY_TEILNAHME_GLUECKSSPIRALE	= "teilnahme" + OLD_PREF_KEY_GLUECKSSPIRALE;
	public static final String	PREF_KEY_TEILNAHME_MITTWOCH		= "teilnahmeMittwoch";
	public static final String	PREF_KEY_TEILNAHME_SAMSTAG		= "teilnahmeSamstag";

	public static final String	PREF_KEY_DAUERTIPPSCHEIN		= "dauertippschein";
	public static final String	PREF_KEY_LAUFZEIT_HALBE_WOCHEN	= "laufzeitHalbeWochen";

	public static final boolean	PREF_TEILNAHME_6AUS49_DEFAULT	= true;

	/**
	 * 8 half weeks, i.e. four weeks.
	 */
	public static final int		DEFAULT_PARTICIPATION_TIME_HALF_WEEKS	= 8;

	private final DateFormat		dateFormat	= new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** Enthält alle Tippreihen dieses Lottoschein. */
	public Vector<Tippreihe>		tippreihe	= new Vector<Tippreihe>();
	/**
	 * Enthält die Losnummer. Das Feld sollte entweder vollständig gesetzt sein, oder <code>null</code> für keine Losnummer.
	 */
	public int[]					losnummer;
	/** Wird zum Anzeigen oder Speichern des Lottoscheins verwendet. */
	public String					name;
	/** Falls <code>true</code>, wird am Wettspiel 6aus49 teilgenommen. */
	public boolean					teilnahme6aus49;
	/** Falls <code>true</code>, wird am Wettspiel Spiel77 teilgenommen. */
	public boolean					teilnahmeSpiel77;
	/** Falls <code>true</code>, wird am Wettspiel Super6 teilgenommen. */
	public boolean					teilnahmeSuper6;
	/** Falls <code>true</code>, wird an der Zusatzlotterie Glücksspirale teilgenommen. */
	public boolean					teilnahmeGluecksspirale;
	/** Falls <code>true</code>, wird an der Ziehung am Mittwoch teilgenommen. */
	public boolean					mittwoch;
	/** Falls <code>true</code>, wird an der Ziehung am Samstag teilgenommen. */
	public boolean					samstag;
	/**
	 * Beschreibt die erste Teilnahme an einer Lottoziehung. Es wird der erste Mittwoch/Samstag genommen, welcher ab Erstellung des Lottoscheines
	 * folgt.
	 */
	public Date						ersteTeilnahme;
	/**
	 * Beschreibt die letzte Teilnahme an einer Lottoziehung. NULL für unendliche Teilnahme (also für unbegrenzt lange Dauerlose/Laufzeiten).
	 */
	public Date						letzteTeilnahme;

	/**
	 * Erzeugt leeren Tippschein.
	 */
	public Tippschein() {
		// This format only writes the LZ line. It must use the same zone as ersteTeilnahme, which
		// is midnight in the lotto time zone, or a device zone west of it would print the previous
		// day.
		dateFormat.setTimeZone(MyUtils.lottoTimeZone);
	}

	/**
	 * Erzeugt einen Lottoschein ohne Tippreihen mit den angegebenen Spielen, Ziehungstagen und der Laufzeit (negativ für Dauertippschein).
	 */
	public Tippschein(boolean teilnahme6aus49,
			boolean teilnahmeSpiel77,
			boolean teilnahmeSuper6,
			boolean teilnahmeGluecksspirale,
			boolean mittwoch,
			boolean samstag,
			int laufzeitHalbeWochen) {
		this();

		this.teilnahme6aus49 = teilnahme6aus49;
		this.teilnahmeSpiel77 = teilnahmeSpiel77;
		this.teilnahmeSuper6 = teilnahmeSuper6;
		this.teilnahmeGluecksspirale = teilnahmeGluecksspirale;
		this.mittwoch = mittwoch;
		this.samstag = samstag;

		setTeilnahmeNaechstmoeglichNachDatum(new GregorianCalendar(MyUtils.lottoTimeZone), laufzeitHalbeWochen);
	}

	/**
	 * Erzeugt einen Tippschein mit Angaben aus preferences.
	 * @param anzTippreihen Anzahl der auszuwürfelnden Tippreihen. Dieser Wert wird ignoriert wenn der Parameter <code>wuerfeln</code> falsch ist.
	 * @param wuerfeln Wenn dieser Parameter = true, dann werden die Tippreihen ausgewürfelt. Wird das Würfeln abgebrochen, so wird
	 *            <code>tippreihe</code> auf <code>null</code> gesetzt.
	 * @param mitLosnummer Wenn dieser Parameter = true, so wird auch eine Losnummer (zufällig) ausgewählt.
	 */
	public Tippschein(SharedPreferences prefs, int anzTippreihen, boolean wuerfeln, boolean mitLosnummer) {
		this(prefs);

		Tippreihe tippreihe;

		boolean wahlAbgebrochen = false;
		if (wuerfeln) {
			// One deadline covers all rows together, not each row: the whole ticket must be drawn
			// within 1000 ms.
			long maxEndwaertezeit = System.currentTimeMillis() + MAX_GESAMT_WUERFEL_ZEIT_MILLIS;
			for (int i = 0; i < anzTippreihen; i++) {
				tippreihe = new Tippreihe();
				wahlAbgebrochen = !tippreihe.wuerfeln(maxEndwaertezeit);
				if (wahlAbgebrochen)
					break;
				else
					this.tippreihe.add(tippreihe);
			}
		}

		// On abort, the rows already drawn are dropped and tippreihe becomes null, not empty, and
		// no Losnummer is drawn. When wuerfeln is false this branch is never taken, so a Losnummer
		// is still drawn if requested.
		if (wahlAbgebrochen) {
			this.tippreihe = null;
		}
		else {
			if (mitLosnummer) {
				// losnummer wird nur ausgewürfelt wenn die Wahl der Tippreihen nicht abgebrochen wurde
				losnummer = new int[LOSNUMMER_LAENGE];
				// Math.random() stays below 1, so each digit is 0 to 9.
				for (int i = 0; i < LOSNUMMER_LAENGE; i++)
					losnummer[i] = (int) Math.floor(Math.random() * 10);
			}
		}
	}

	/**
	 * Erzeugt einen Tippschein mit Angaben aus preferences ohne Tippreihen und Losnummer.
	 */
	public Tippschein(Context context) {
		this(PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * Erzeugt einen Tippschein mit Angaben aus preferences ohne Tippreihen und Losnummer.
	 */
	public Tippschein(SharedPreferences prefs) {
		// The Dauertippschein preference overrides the stored run time with -1, which becomes an
		// open end.
		this(
				prefs.getBoolean(PREF_KEY_TEILNAHME_6AUS49, PREF_TEILNAHME_6AUS49_DEFAULT),
				prefs.getBoolean(PREF_KEY_TEILNAHME_SPIEL77, true),
				prefs.getBoolean(PREF_KEY_TEILNAHME_SUPER6, true),
				prefs.getBoolean(PREF_KEY_TEILNAHME_GLUECKSSPIRALE, true),
				prefs.getBoolean(PREF_KEY_TEILNAHME_MITTWOCH, true),
				prefs.getBoolean(PREF_KEY_TEILNAHME_SAMSTAG, true),
				prefs.getBoolean(PREF_KEY_DAUERTIPPSCHEIN, false) ? -1 : prefs.getInt(PREF_KEY_LAUFZEIT_HALBE_WOCHEN,
						DEFAULT_PARTICIPATION_TIME_HALF_WEEKS));
	}

	/**
	 * Lade Datei; fehlende Angaben werden aus den Einstellungen bzw. dem Dateinamen ergänzt.
	 * @param context - Kontext, aus dem die Einstellungen gelesen werden.
	 */
	public static Tippschein[] ladeVonPfad(Context context, File path) throws FileNotFoundException, IOException, ParseException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Tippschein[] tippscheine;
		try (FileInputStream in = new FileInputStream(path)) {
			tippscheine = ladeVonInputStream(context, in);
		}
		for (Tippschein tippschein : tippscheine) {
			if (tippschein.name == null) {
				// verwende Dateinamen als Tippscheinnamen wenn nicht anderweitig vergeben
				tippschein.name = path.getName();
			}
			// All four games false is read as "not given", so a file without any game keyword gets
			// the preference values rather than no games.
			if (!tippschein.teilnahme6aus49 && !tippschein.teilnahmeSpiel77 && !tippschein.teilnahmeSuper6 && !tippschein.teilnahmeGluecksspirale) {
				// Keine Angaben zu den Spielen: übernehme die Einstellungen
				tippschein.teilnahme6aus49 = prefs.getBoolean(PREF_KEY_TEILNAHME_6AUS49, true);
				tippschein.teilnahmeSpiel77 = prefs.getBoolean(PREF_KEY_TEILNAHME_SPIEL77, true);
				tippschein.teilnahmeSuper6 = prefs.getBoolean(PREF_KEY_TEILNAHME_SUPER6, true);
				tippschein.teilnahmeGluecksspirale = prefs.getBoolean(PREF_KEY_TEILNAHME_GLUECKSSPIRALE, true);
			}
			if (!tippschein.mittwoch && !tippschein.samstag) {
				// Keine Angaben zu den Ziehungstagen: übernehme die Einstellungen
				tippschein.mittwoch = prefs.getBoolean(PREF_KEY_TEILNAHME_MITTWOCH, true);
				tippschein.samstag = prefs.getBoolean(PREF_KEY_TEILNAHME_SAMSTAG, true);
			}
			// A date prefix in the file name wins over one in the ticket name.
			if (tippschein.ersteTeilnahme == null) {
				// Keine Angaben zur Laufzeit: verwende das Datum aus Dateinamen oder Tippscheinnamen, falls erkennbar, sonst das aktuelle Datum.
				Date d = parseDateMultiple(DATUMS_FORMATE, path.getName());
				if (d == null)
					d = parseDateMultiple(DATUMS_FORMATE, tippschein.name);
				if (d == null)
					d = new Date();
				tippschein.setTeilnahmeNaechstmoeglichNachDatum(d, prefs.getBoolean(PREF_KEY_DAUERTIPPSCHEIN, false) ? -1 : prefs.getInt(
						PREF_KEY_LAUFZEIT_HALBE_WOCHEN, DEFAULT_PARTICIPATION_TIME_HALF_WEEKS));
			}
		}
		return tippscheine;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		else if (!(o instanceof Tippschein)) {
			return false;
		}
		else {
			Tippschein t1 = this, t2 = (Tippschein) o;
			return (t1.name == null ? t2.name == null : t1.name.equals(t2.name))
					&& (t1.ersteTeilnahme == null ? t2.ersteTeilnahme == null : t1.ersteTeilnahme.equals(t2.ersteTeilnahme))
					&& (t1.letzteTeilnahme == null ? t2.letzteTeilnahme == null : t1.letzteTeilnahme.equals(t2.letzteTeilnahme))
					&& (t1.tippreihe == null ? t2.tippreihe == null : t1.tippreihe.equals(t2.tippreihe))
					&& (t1.losnummer == null ? t2.losnummer == null : Arrays.equals(t1.losnummer, t2.losnummer))
					&& t1.mittwoch == t2.mittwoch
					&& t1.samstag == t2.samstag
					&& t1.teilnahme6aus49 == t2.teilnahme6aus49
					&& t1.teilnahmeSpiel77 == t2.teilnahmeSpiel77
					&& t1.teilnahmeSuper6 == t2.teilnahmeSuper6
					&& t1.teilnahmeGluecksspirale == t2.teilnahmeGluecksspirale;
		}
	}

	private static Date parseDateMultiple(String[] formate, String parse) {
		for (String format : formate) {
			DateFormat df = new SimpleDateFormat(format, Locale.US);
			// Parsed dates are midnight in the lotto time zone, matching the weekday arithmetic in
			// setTeilnahmeNaechstmoeglichNachDatum.
			df.setTimeZone(MyUtils.lottoTimeZone);
			try {
				// Only as many leading characters as the pattern has are parsed: 10 for yyyy-MM-dd
				// and 8 for yyyyMMdd, so trailing text such as the rest of a file name is ignored.
				// A shorter string raises IndexOutOfBoundsException and falls through to the next
				// pattern. Returns null if none fits.
				return df.parse(parse.substring(0, format.length()));
			}
			catch (ParseException | IndexOutOfBoundsException e) {
				// versuche das nächste date format
			}
		}
		return null;
	}

	/**
	 * Setze die erste Teilnahme auf die nächstmögliche Ziehung ab dem angegebenen Datum.
	 */
	private void setTeilnahmeNaechstmoeglichNachDatum(Calendar c, int laufzeitHalbeWochen) {
		int daysmin;
		if (mittwoch) {
			// Calendar.DAY_OF_WEEK counts Sunday as 1, so Wednesday is 4 and Saturday is 7. 4
			// minus the weekday is the day offset to Wednesday: Monday (2) gives 2, and a
			// Wednesday itself gives 0, so a draw day counts as its own next draw. 7 minus the
			// weekday likewise gives the offset to Saturday: Thursday (5) gives 2.
			daysmin = MyUtils.modulo(Calendar.WEDNESDAY - c.get(Calendar.DAY_OF_WEEK), 7);
		}
		else
			daysmin = Integer.MAX_VALUE;
		// Tage bis zum nächsten Mittwoch bzw. Samstag, je nachdem welcher früher kommt
		if (samstag)
			daysmin = Math.min(daysmin, MyUtils.modulo(Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK), 7));
		// This moves the caller's Calendar itself; the public Date overload passes a fresh one.
		c.add(Calendar.DAY_OF_YEAR, daysmin);
		// Rebuilt at midnight in the lotto time zone so the stored date carries no time of day.
		// Two tickets starting on the same draw day then compare equal and format to the same
		// yyyy-MM-dd string.
		Calendar cDayOnly = new GregorianCalendar(MyUtils.lottoTimeZone);
		cDayOnly.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cDayOnly.set(Calendar.MILLISECOND, 0);
		ersteTeilnahme = cDayOnly.getTime();
		// A negative run time marks a Dauertippschein; a null letzteTeilnahme means no end.
		if (laufzeitHalbeWochen < 0)
			letzteTeilnahme = null;
		else
			letzteTeilnahme = MyUtils.letzteTeilnahmeNachLaufzeit(ersteTeilnahme, laufzeitHalbeWochen, mittwoch, samstag);
	}

	/**
	 * @return Anzahl der gespeicherten Tippreihen.
	 */
	public int getAnzTippreihen() {
		return tippreihe == null ? 0 : tippreihe.size();
	}

	/**
	 * @return Anzahl der Zahlen pro Tippreihe - ermittelt durch die erste Tippreihe.
	 */
	public int getAnzTippsProTippreihe() {
		// Assumes all rows have the same length; only the first row is read.
		return tippreihe == null || tippreihe.isEmpty() ? 0 : tippreihe.firstElement().getAnzTipps();
	}

	/**
	 * Schreibt den Tippschein im Dateiformat in den Writer.
	 */
	public void speichernInOutputStream(Writer w) {
		// PrintWriter does not throw IOException, so write errors on w are not reported from this
		// method.
		PrintWriter p = new PrintWriter(w);

		p.print(NAME_PREFIX);
		p.println(name);
		// Row numbers are separated by ';', which the tokenizer returns as an ordinary character
		// that the parser ignores.
		for (Tippreihe t : tippreihe) {
			int i;
			for (i = 0; i < t.k - 1; i++) {
				p.print(t.getTipp(i));
				p.print(SEPARATOR);
			}
			// letzter Tipp mit Zeilenumbruch statt Separator
			p.println(t.getTipp(i));
		}
		if (losnummer != null) {
			p.print(LOSNUMMER_PREFIX);
			for (int i : losnummer)
				p.print(i);
			p.println();
		}
		if (teilnahme6aus49)
			p.println(LOTTO6AUS49_KEYWORD);
		if (teilnahmeSpiel77)
			p.println(SPIEL77_KEYWORD);
		if (teilnahmeSuper6)
			p.println(SUPER6_KEYWORD);
		if (teilnahmeGluecksspirale)
			p.println(GLUECKSSPIRALE_KEYWORD);
		if (mittwoch)
			p.println(MITTWOCH_KEYWORD);
		if (samstag)
			p.println(SAMSTAG_KEYWORD);
		// No line break follows the LZ line. speichereMehrereInDatei adds it, plus one blank line
		// between tickets, which the parser skips as an empty line.
		p.print(LAUFZEIT_PREFIX);
		p.print(dateFormat.format(ersteTeilnahme));
		if (letzteTeilnahme != null) {
			p.print(LAUFZEIT_SEPARATOR);
			p.print(dateFormat.format(letzteTeilnahme));
		}
	}

	/**
	 * Speichere den Tippschein in Datei im Pfad "fname".
	 * @throws IOException Dateizugriffsfehler
	 */
	public void speichereInDatei(File fname) throws IOException {
		Tippschein[] t = { this };
		speichereMehrereInDatei(t, fname);
	}

	/**
	 * Speichere mehrere Tippscheine in Datei im Pfad "fname".
	 * @throws IOException Dateizugriffsfehler
	 */
	public static void speichereMehrereInDatei(Tippschein[] t, File fname) throws IOException {
		try (FileWriter f = new FileWriter(fname)) {
			for (int i = 0; i < t.length; i++) {
				t[i].speichernInOutputStream(f);
				if (i < t.length - 1)
					f.write('\n');
				f.write('\n');
			}
		}
	}

	/**
	 * Gebe als String den Inhalt im Zeichenformat zurück.
	 */
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		// Methode toString muss eine Ausprägung zurückgeben - daher Exceptions hier unterdrücken
		try {
			speichernInOutputStream(sw);
		}
		catch (Exception e) {
			return "***ERROR***";
		}
		return sw.toString();
	}

	/**
	 * Lade Datei mit bis zu 30 Tippreihen für Lotto 6aus49, Spiel77, Super6 und Glücksspirale als Reinzahlen aus Datei "f".
	 * @param context - Anwendungskontext, in dem diese Funktion aufgerufen wird.
	 * @throws IOException Dateizugriffsfehler.
	 */
	public static Tippschein[] ladeVonDatei(Context context, String f) throws IOException, ParseException {
		MyUtils.checkMediaState(true);
		File fp = new File(MyUtils.getExternalStorageDir(context), f);
		try (FileInputStream in = new FileInputStream(fp)) {
			return ladeVonInputStream(context, in);
		}
	}

	/**
	 * Lade bis zu 30 Tippreihen für Lotto 6aus49, Spiel77, Super6 und Glücksspirale. Format: Reinzahlen, Beispiel:
	 *
	 * <pre>
	 * 1;2;3;4;5;6
	 * 7;8;9;10;11;12
	 * 13;14;15;16;17;18
	 * </pre>
	 * @param context - Anwendungskontext, in dem diese Funktion aufgerufen wird.
	 * @param in - Eingabestream.
	 * @throws IOException Dateizugriffsfehler
	 */
	public static Tippschein[] ladeVonInputStream(Context context, InputStream in) throws IOException, ParseException {
		Vector<Tippschein> ts = new Vector<Tippschein>();
		Tippschein t = new Tippschein();
		ts.add(t);
		Tippreihe tr = null;

		// Uses the platform default charset, as FileWriter in speichereMehrereInDatei does. The
		// keyword Glücksspirale only reads back if both agree.
		InputStreamReader r = new InputStreamReader(in);
		StreamTokenizer st = new StreamTokenizer(r);
		st.parseNumbers(); // Ziffern als Zahlen erkennen
		st.ordinaryChar('-'); // Strich NICHT als Zahl/Bindestrich erkennen
		st.eolIsSignificant(true); // Zeilenumbrüche erkennen
		boolean erstesElement = true; // ein "Name" im ersten Token erzeugt keinen neuen Tippschein
		int iTipp = -1;
		boolean neueTippReihe = true;
		while (true) {
			/*
			 * Wörter sind Schlüsselwörter (Name, LN, Spiele, Ziehungstage, LZ); ein unbekanntes Wort erzeugt einen Parser-Error.
			 * Zahlen sind die Tipps der aktuellen Tippreihe.
			 * Zeilenumbruch oder Dateiende schließen die aktuelle Tippreihe ab, beim Dateiende wird das Lesen beendet.
			 */
			int token = st.nextToken();
			if (token == StreamTokenizer.TT_WORD) {
				if (st.sval.equals(NAME_KEYWORD)) {
					if (!erstesElement) {
						// erzeuge neuen Tippschein
						t = new Tippschein();
						ts.add(t);
					}
					// Lese Namen aus
					r.read(); // überspringe das Trennzeichen nach dem Schlüsselwort
					t.name = readUntilChar(r, '\n');
				}
				else if (st.sval.equals(LOSNUMMER_KEYWORD)) {
					t.losnummer = new int[LOSNUMMER_LAENGE];
					int iNum = 0;
					int digit;
					// Non-digits such as the blank after the keyword are skipped. At most 7 digits
					// are taken, and a shorter number leaves the remaining places 0. Once 7 digits
					// are read, the rest of the line, including its '\n', is left to the
					// tokenizer.
					while (iNum < LOSNUMMER_LAENGE && (digit = r.read()) >= 0 && digit != '\n') {
						if (digit >= '0' && digit <= '9')
							t.losnummer[iNum++] = digit - '0';
					}
				}
				else if (st.sval.equals(LOTTO6AUS49_KEYWORD)) {
					t.teilnahme6aus49 = true;
				}
				else if (st.sval.equals(SPIEL77_KEYWORD)) {
					t.teilnahmeSpiel77 = true;
				}
				else if (st.sval.equals(SUPER6_KEYWORD)) {
					t.teilnahmeSuper6 = true;
				}
				else if (st.sval.equals(GLUECKSSPIRALE_KEYWORD)) {
					t.teilnahmeGluecksspirale = true;
				}
				else if (st.sval.equals(MITTWOCH_KEYWORD)) {
					t.mittwoch = true;
				}
				else if (st.sval.equals(SAMSTAG_KEYWORD)) {
					t.samstag = true;
				}
				else if (st.sval.equals(LAUFZEIT_KEYWORD)) {
					String laufzeitStr = readUntilChar(r, '\n'); // Format: erste Teilnahme[ - letzte Teilnahme]
					// A date is a run starting with '2' followed by digits, dots or hyphens. The
					// blanks of " - " split start and end, so the first match becomes
					// ersteTeilnahme and the second letzteTeilnahme. A missing end leaves
					// letzteTeilnahme unchanged.
					Matcher m = Pattern.compile("(2[\\d\\.\\-]+)").matcher(laufzeitStr);
					if (m.find())
						t.ersteTeilnahme = parseDateMultiple(DATUMS_FORMATE, m.group(1));
					if (m.find())
						t.letzteTeilnahme = parseDateMultiple(DATUMS_FORMATE, m.group(1));
				}
				else {
					// unknown keyword
					throw new ParseException("Unknown keyword", st.lineno());
				}
			}
			else if (token == StreamTokenizer.TT_NUMBER) {
				// Speichere diese Zahl in aktuellem Tippschein
				if (neueTippReihe) {
					// erzeuge neue Tippreihe
					tr = new Tippreihe();
					t.tippreihe.add(tr);
					// The 31st row has already been added when this fires, but the exception ends
					// the whole load.
					if (t.tippreihe.size() > MAX_TIPPREIHEN)
						throw new ParseException(context.getString(R.string.errTooManyTippreihen), st.lineno());
					neueTippReihe = false;
					// The index is pre-incremented below, so the first number goes to index 0.
					iTipp = -1;
				}
				// Numbers beyond the row length tr.k fail at once; too few are caught at end of
				// line.
				if (++iTipp >= tr.k)
					throw new ParseException(context.getString(R.string.errTooManyNumbers), st.lineno());
				// nval is a double, so 1.5 would be stored as 1.
				tr.setTipp(iTipp, (int) st.nval);
			}
			if (st.ttype == StreamTokenizer.TT_EOL || st.ttype == StreamTokenizer.TT_EOF) {
				// Blank lines and lines holding only keywords start no row and pass this check.
				if (!neueTippReihe) {
					if (iTipp < tr.k - 1)
						throw new ParseException(context.getString(R.string.errTooFewNumbers), st.lineno());
					neueTippReihe = true;
				}
				// Only the last ticket is required to have rows; earlier tickets in the stream are
				// not checked.
				if (st.ttype == StreamTokenizer.TT_EOF) {
					// Beim Dateiende muss der zuletzt gelesene Tippschein Tippreihen enthalten
					if (t.tippreihe.isEmpty())
						throw new ParseException(context.getString(R.string.errTooFewTippreihen), st.lineno());
					return ts.toArray(new Tippschein[0]);
				}
			}
			// Any token, even a leading blank line, clears this flag, so a later Name then opens a
			// new ticket.
			erstesElement = false; // marker: Name: erzeugt nun einen neuen Tippschein
		}
	}

	/**
	 * Lese aus dem Eingabestream alle Bytes bis einschließlich des Stoppzeichens "stop" (d.h. das Stoppzeichen wird gelesen und im String kommt
	 * es aber nicht vor) oder EOF und gebe den String zurück.
	 * @throws IOException
	 */
	private static String readUntilChar(Reader r, int stop) throws IOException {
		StringBuilder ret = new StringBuilder(30);
		int c;
		while ((c = r.read()) != stop && c != -1)
			ret.append((char) c);
		return ret.toString();
	}

	public static Tippschein restoreFromOldLottozahlenmanagerVersion(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// Importiere den Tippschein einer alten Programmversion
			Tippschein t;
			// Old versions stored either an external file name under savedFlag or the internal
			// Tippreihen.txt. Only the first ticket found is used.
			if (sharedPref.getBoolean(OLD_PREF_BOOL_SAVED_FLAG, false)) {
				// lade über den Dateinamen, der aus preferences entnommen wird
				String fileName = sharedPref.getString(OLD_PREF_STR_CURRENT_FILENAME, null);
				t = Tippschein.ladeVonDatei(context, fileName)[0];
			}
			else {
				// lade aus der internen Datei Tippreihen.txt
				t = Tippschein.ladenIntern(context)[0];
			}
			// übernehme die alten Einstellungen
			t.teilnahme6aus49 = sharedPref.getBoolean(OLD_PREF_KEY_6_AUS_49, true);
			t.teilnahmeSpiel77 = sharedPref.getBoolean(OLD_PREF_KEY_SPIEL77, true);
			t.teilnahmeSuper6 = sharedPref.getBoolean(OLD_PREF_KEY_SUPER6, true);
			t.teilnahmeGluecksspirale = sharedPref.getBoolean(OLD_PREF_KEY_GLUECKSSPIRALE, true);
			// The old default wedSat selects both draw days.
			String keySamstagMittwoch = sharedPref.getString(OLD_PREF_WED_SAT_KEY, OLD_PREF_WED_SAT);
			t.mittwoch = OLD_PREF_WED.equals(keySamstagMittwoch) || OLD_PREF_WED_SAT.equals(keySamstagMittwoch);
			t.samstag = OLD_PREF_SAT.equals(keySamstagMittwoch) || OLD_PREF_WED_SAT.equals(keySamstagMittwoch);
			// Laufzeit aus dem Datum im Namen ableiten, falls vorhanden
			if (t.name != null) {
				Date d = parseDateMultiple(DATUMS_FORMATE, t.name);
				if (d != null) {
					// The start from the name is moved forward to no earlier than
					// LaufzeitWheelAdapter.minDatum. The run time is the default 8 half weeks, not
					// a preference. Without a date in the name, the run time read from the file
					// stays.
					Date minDate = LaufzeitWheelAdapter.minDatum.getTime();
					// Startpunkt ist das spätere von Datum aus Name und minimalem Datum
					if (d.before(minDate)) {
						d = minDate;
					}
					t.setTeilnahmeNaechstmoeglichNachDatum(d, DEFAULT_PARTICIPATION_TIME_HALF_WEEKS);
				}
			}
			// Copies the imported settings into the current preference keys so that
			// Tippschein(prefs) picks them up.
			SharedPreferences.Editor e = sharedPref.edit();
			e.putBoolean(PREF_KEY_TEILNAHME_6AUS49, t.teilnahme6aus49);
			e.putBoolean(PREF_KEY_TEILNAHME_SPIEL77, t.teilnahmeSpiel77);
			e.putBoolean(PREF_KEY_TEILNAHME_SUPER6, t.teilnahmeSuper6);
			e.putBoolean(PREF_KEY_TEILNAHME_GLUECKSSPIRALE, t.teilnahmeGluecksspirale);
			e.putBoolean(PREF_KEY_TEILNAHME_MITTWOCH, t.mittwoch);
			e.putBoolean(PREF_KEY_TEILNAHME_SAMSTAG, t.samstag);
			e.commit();
			return t;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lade Datei mit bis zu 30 Tippreihen für Lotto 6aus49, Spiel77, Super6 und Glücksspirale als Reinzahlen aus internem Datenbereich.
	 * Benutzerspezifischer Pfad, nicht öffentlicher Zugriff.
	 * @param context - Anwendungskontext, in dem diese Funktion aufgerufen wird.
	 * @return Tippschein[]
	 * @throws FileNotFoundException
	 * @throws ParseException
	 */
	private static Tippschein[] ladenIntern(Context context) throws FileNotFoundException, IOException, ParseException {
		try (FileInputStream in = context.openFileInput(OLD_INTERNAL_FILENAME)) {
			return Tippschein.ladeVonInputStream(context, in);
		}
	}

	public void setTeilnahmeNaechstmoeglichNachDatum(Date d, int laufzeitHalbeWochen) {
		Calendar c = new GregorianCalendar(MyUtils.lottoTimeZone);
		// The calendar is in the lotto time zone, so DAY_OF_WEEK refers to the day there rather
		// than on the device.
		c.setTime(d);
		setTeilnahmeNaechstmoeglichNachDatum(c, laufzeitHalbeWochen);
	}
}
