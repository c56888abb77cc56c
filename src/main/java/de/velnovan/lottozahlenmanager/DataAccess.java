package de.velnovan.lottozahlenmanager;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes tickets, tip rows, participations and draw data through the ContentResolver of
 * LottoProvider. Dates are stored as yyyy-MM-dd strings, and "9999-99-99" as LetzteTeilnahme marks
 * a standing ticket without an end.
 */
public class DataAccess {
    /**
     * Standing tickets whose last participation is closer than this many days get their
     * participations rebuilt.
     */
    private static final int DAUERTIPPSCHEIN_TEILNAHMEN_IM_VORAUS_MIN_TAGE = 7;
    private static final int DAUERTIPPSCHEIN_TEILNAHMEN_IM_VORAUS_WOCHEN = 5;
    
    private static DataAccess sDataAccess;
	/**
	 * Locale.US keeps the digits ASCII, so stored dates sort and compare as strings.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Context context;
    private ContentResolver contentResolver;

	private DataAccess() {}

    public static DataAccess getInstance(final Context context) {
	    // There is one shared instance. It is rebuilt whenever a different Context is passed, so
	    // it never keeps using a ContentResolver from an old Context.
	    if (sDataAccess == null || sDataAccess.context != context) {	// bei geändertem Context neu anlegen
	    	sDataAccess = new DataAccess();
	        sDataAccess.context = context;
	        sDataAccess.contentResolver = context.getContentResolver();
	        // The shared static dateFormat only gets the lotto time zone here. Until getInstance
	        // has run once, stringToDate parses in the default zone.
	        dateFormat.setTimeZone(MyUtils.lottoTimeZone);
	    }

	    return sDataAccess;
    }


    public static boolean isDauertippschein(String letzteTeilnahme) {
        // Only the first character is compared: a LetzteTeilnahme beginning with '9' counts as a
        // standing ticket. That is the marker "9999-99-99" written by insertNewTippschein and
        // replaceLaufzeit. Dates written through dateFormat before year 9000 begin with another
        // digit.
        return letzteTeilnahme.charAt(0) == Datenbank.DAUERTIPPSCHEIN_LETZTE_TEILNAHME.charAt(0);
    }


    /**
     * Fügt den Tippschein unter einem eindeutigen Namen ein. Ist der Name bereits vergeben,
     * wird ein Zahlensuffix angehängt; ohne Namen wird ein Standardname erzeugt.
     *
     * @param tippschein	einzufügender Tippschein
     * @return  ID der Tippscheinzeile, die nun hinzugefügt wurde
     */
	public long insertNewTippschein(Tippschein tippschein) {
		String insertName;
		// Eindeutigen Namen für den neuen Tippschein ermitteln und Tippschein einfügen
		if (tippschein.name != null) {
			insertName = tippschein.name.trim();
			int anh = 1;
			// The first candidate is the trimmed name; the numbered variants are built from
			// tippschein.name as passed.
			while (tippscheinNameExists(insertName)) {
				insertName = context.getString(R.string.tippscheinAutoReplaceName, tippschein.name, anh);
				anh++;
			}
		} else {
			// Numbering starts after the current ticket count. Example: 3 tickets → tries 4, then
			// 5, … until a name is free.
			int neuNum = getAnzTippscheine();
			do {		// Standardnamen mit fortlaufender Nummer suchen, der noch nicht vergeben ist
				neuNum++;
				insertName = context.getString(R.string.tippscheinDefaultName, neuNum);
			} while (tippscheinNameExists(insertName));
		}
		return insertNewTippschein(insertName, tippschein);
    }


	public boolean tippscheinNameExists(String neuerName) {
		Cursor cur;
		boolean tippscheinNameExists = false;
		cur = contentResolver.query(LottoProvider.URI_TIPPSCHEINE, new String[]{"Name"}, "Name=?", new String[]{neuerName}, null);
		if (cur.getCount() != 0)
			tippscheinNameExists = true;
		cur.close();
		return tippscheinNameExists;
	}


	public int getAnzTippscheine() {
		final Cursor cur = contentResolver.query(LottoProvider.URI_TIPPSCHEINE, new String[]{"COUNT(*)"}, null, null, null);
        final int anzTippscheine = cur.moveToFirst() ? cur.getInt(0) : 0;
        cur.close();
        return anzTippscheine;
	}
	
	
	public int getAnzTippreihen(final long id) {
	    // getMaxTippreihenNr gives -1 without rows, so an empty ticket has 0 rows. The count
	    // assumes row numbers run from 0 without gaps.
	    return getMaxTippreihenNr(generateTippreihenUri(id)) + 1;
	  }


	public boolean getTeilnahme6aus49(final long id) {
	    final Cursor cur = contentResolver.query(generateTippscheinUri(id), new String[]{"Teilnahme6aus49"}, null, null, null);
	    final boolean teilnahmeEintrag = cur.moveToFirst() && !cur.isAfterLast() && cur.getInt(0) != 0;
	    cur.close();
		return teilnahmeEintrag;
	}
	
	
	public void setTeilnahme6aus49(final long id, final boolean newValue) {
        // Wert im Tippschein aktualisieren
        final ContentValues values = new ContentValues();
        values.put("Teilnahme6aus49", newValue);
        final Uri uri = generateTippscheinUri(id);
        contentResolver.update(uri, values, null, null);
	}

	// stellt fest, ob an der Ziehung am übergebenen Datum mindestens ein Tippschein teilnimmt
	//
	public boolean teilnahmeAnZiehung(final String datum) {
		final Cursor cur = contentResolver.query(LottoProvider.URI_ALLE_TEILNAHMEN, new String[]{"COUNT(*)"}, "Datum=?", new String [] {datum}, null);
		final boolean teilnahmeMind1Tippschein = cur.moveToFirst() && cur.getInt(0) > 0;
		cur.close();
		return teilnahmeMind1Tippschein;
	}


	/**
	  * Erzeuge Tippscheinobjekt aus DB-Daten des Tippscheins mit übergebener ID.
	  * 
	  * @param id		_ID in der Tippschein-Tabelle
	  * @return Tippscheinobjekt oder <code>null</code>, falls kein Tippschein gefunden wurde
	  * @throws RuntimeException ungültiges Datumsformat in der DB hinterlegt
	  */
	public Tippschein getTippschein(final long id) {
		final Tippschein tippschein = new Tippschein();
	
		final Uri tippscheinUri = generateTippscheinUri(id);
		final Uri tippreihenUri = generateTippreihenUri(id);
	
		Cursor cur = contentResolver.query(tippscheinUri, new String[]{"Losnummer", "Name", "Teilnahme6aus49", "TeilnahmeSpiel77", "TeilnahmeSuper6", "TeilnahmeGluecksspirale", "TeilnahmeMittwoch", "TeilnahmeSamstag", "ErsteTeilnahme", "LetzteTeilnahme"}, null, null, null);
	
		if (cur.moveToFirst()) {
			final String losnummerString = cur.getString(0);
			if (losnummerString != null) {
				tippschein.losnummer = new int[losnummerString.length()];
				for (int i = 0; i < losnummerString.length(); i++)
					// Ziffernzeichen in Zahl umwandeln
					tippschein.losnummer[i] = losnummerString.charAt(i) - '0';
			}
			tippschein.name = cur.getString(1);
			tippschein.teilnahme6aus49 = cur.getInt(2) != 0;		// ungleich 0 bedeutet Teilnahme
			tippschein.teilnahmeSpiel77 = cur.getInt(3) != 0;
			tippschein.teilnahmeSuper6 = cur.getInt(4) != 0;
			tippschein.teilnahmeGluecksspirale = cur.getInt(5) != 0;
			tippschein.mittwoch = cur.getInt(6) != 0;
			tippschein.samstag = cur.getInt(7) != 0;
	
			// finally closes the ticket cursor on success and on parse failure, before cur is
			// reused for the tip rows.
			try {
				tippschein.ersteTeilnahme = dateFormat.parse(cur.getString(8));
				if (!isDauertippschein(cur.getString(9)))
					tippschein.letzteTeilnahme = dateFormat.parse(cur.getString(9));
			} catch (final ParseException e) {
				e.printStackTrace();
				throw new RuntimeException("DataAccess.getTippschein(): ungültiges Erste- oder Letzte-Teilnahme-Datum");
			} finally {
				cur.close();
			}
	
			// Sorting by row number, then tip, delivers each row's numbers ascending and the rows
			// in order. The position counter i is only reset when a new Tippreihe is appended, so
			// it relies on this order.
			cur = contentResolver.query(tippreihenUri, new String[]{"Tippreihe_Nr", "Tipp"}, null, null, "Tippreihe_Nr,Tipp");
			// Tippreihen befüllen
			int i = 0;
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				final int tippreiheNr = cur.getInt(0);
				// Tippreihe erzeugen, falls neue
				while (tippschein.tippreihe.size() <= tippreiheNr) {
					tippschein.tippreihe.add(new Tippreihe());
					i = 0;
				}
				// überzählige Tipps einer Tippreihe ignorieren
				if (i < tippschein.tippreihe.elementAt(tippreiheNr).tipp.length) {
					tippschein.tippreihe.elementAt(tippreiheNr).tipp[i] = cur.getInt(1);
					i++;
				}
			}
			cur.close();
	
			return tippschein;
		} else		// kein Tippschein zur ID gefunden
			return null;
	}


	/**
	 * Retourniert die Treffer zu allen Tippreihen. 
	 * @param tippscheinID Tippschein, welcher auf Gewinne bei den vergangenen Ziehungen hin geprüft werden soll
	 * @param nurGewinne true, falls nur Gewinne zurückgeliefert werden, ansonsten alle Treffer
	 * @param allZiehungen true, wenn alle Ziehungen vergleichen
	 */
	public List<Pair<Integer, Integer>> getTippscheinWinningNumbers(final long tippscheinID, final boolean nurGewinne, final boolean allZiehungen) {
        final String trefferPfad;
        // The two flags select one of four treffer sub-paths under the ticket URI.
        if (nurGewinne)
            if (allZiehungen)
                trefferPfad = LottoProvider.PATH_TREFFER_NUR_GEWINNE_ALLE_ZIEHUNGEN;
            else
            	trefferPfad = LottoProvider.PATH_TREFFER_NUR_GEWINNE_LETZTE_ZIEHUNG;
        else
            if (allZiehungen)
            	trefferPfad = LottoProvider.PATH_TREFFER_ALLE_TREFFER_ALLE_ZIEHUNGEN;
            else
            	trefferPfad = LottoProvider.PATH_TREFFER_ALLE_TREFFER_LETZTE_ZIEHUNG;
        final Uri lottoUri = Uri.withAppendedPath(generateTippscheinUri(tippscheinID), trefferPfad);

        final Cursor cur = contentResolver.query(lottoUri, new String[]{"Tippreihe_Nr", "Tipp"}, null, null, null);

		final List<Pair<Integer, Integer>> gewinne = new ArrayList<Pair<Integer, Integer>>();
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			gewinne.add(new Pair<Integer, Integer>(cur.getInt(0), cur.getInt(1)));
		
		cur.close();
		
		return gewinne; 
	}


	/**
	 * 
	 * @param tippscheinID Tippschein, welcher auf Gewinne bei den vergangenen Ziehungen hin geprüft werden soll
	 * @param allZiehungen true, wenn alle Ziehungen vergleichen
	 * @return Zahl an getroffenen Losnummer-Ziffern
	 */
	public int getTippscheinLosnummerTreffer(final long tippscheinID, final boolean allZiehungen) {
		final String trefferPfad;
        if (allZiehungen)
        	trefferPfad = LottoProvider.PATH_TREFFER_LOSNUMMER_ALLE_ZIEHUNGEN;
        else
        	trefferPfad = LottoProvider.PATH_TREFFER_LOSNUMMER_LETZTE_ZIEHUNG;

        final Cursor cur = contentResolver.query(Uri.withAppendedPath(generateTippscheinUri(tippscheinID), trefferPfad)
        		, null, null, null, null);
        
        // Without a result row the best Losnummer match is 0.
        final boolean ergebnisVorhanden = cur.moveToFirst();
        final int bestesLosnummerErgebnis;
        if (ergebnisVorhanden)
			bestesLosnummerErgebnis = cur.getInt(0);
        else
        	bestesLosnummerErgebnis = 0;
        
        cur.close();
        
        return bestesLosnummerErgebnis;
	}


	// löscht einzelnen Tippschein
	//
	public void deleteTippschein(final long id) {
        final Uri uri = generateTippscheinUri(id);
        contentResolver.delete(uri, null, null);
	}


	// löscht alle Tippscheine
	//
    public void deleteAllTippscheine() {
        // Tickets, tips and participations are cleared separately.
        contentResolver.delete(LottoProvider.URI_TIPPSCHEINE, null, null);
        contentResolver.delete(LottoProvider.URI_TIPPS, null, null);
        contentResolver.delete(LottoProvider.URI_ALLE_TEILNAHMEN, null, null);
    }


    /**
     * Row numbers are the list indexes 0..n-1, independent of earlier numbering.
     */
    private void insertTippreihen(final List<ContentProviderOperation> operations, final Uri tippreihenUri, final List<Tippreihe> tippreihen) {
    	for (int ti = 0; ti < tippreihen.size(); ti++) {
    		final int[] tippreihe = tippreihen.get(ti).tipp;
    		for (final int tippreiheTipp : tippreihe)
    			operations.add(ContentProviderOperation.newInsert(tippreihenUri)
    					.withValue("Tippreihe_Nr", ti)
    					.withValue("Tipp", tippreiheTipp)
    					.build());
    	}
    }


	private long insertNewTippschein(final String name, final Tippschein tippschein) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // 1. Eintrag in die Tippschein-Tabelle
        // ------------------------
        final String tippscheinName = name != null ? name : "Neuer Tippschein";
        // Die ID des neuen Tippscheins ist erst nach dem Insert bekannt. Die folgenden Einträge
        // verweisen daher per Backreference auf das Ergebnis der Operation mit Index 0.
        operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_TIPPSCHEINE)
				.withValue("Name", tippscheinName)
				.withValue("Losnummer", MyUtils.intArrayToString(tippschein.losnummer))
				.withValue("Teilnahme6aus49", tippschein.teilnahme6aus49)
				.withValue("TeilnahmeSpiel77", tippschein.teilnahmeSpiel77)
				.withValue("TeilnahmeSuper6", tippschein.teilnahmeSuper6)
				.withValue("TeilnahmeGluecksspirale", tippschein.teilnahmeGluecksspirale)
				.withValue("TeilnahmeMittwoch", tippschein.mittwoch)
				.withValue("TeilnahmeSamstag", tippschein.samstag)
				.withValue("ErsteTeilnahme", dateFormat.format(tippschein.ersteTeilnahme))
				.withValue("LetzteTeilnahme",
						tippschein.letzteTeilnahme != null ? dateFormat.format(tippschein.letzteTeilnahme) : Datenbank.DAUERTIPPSCHEIN_LETZTE_TEILNAHME)
				.build());

        // 2. Einträge in die Tipps-Tabelle
        // -------------------------
        for (int ti = 0; ti < tippschein.tippreihe.size(); ti++) {
        	final int[] tippreihe = tippschein.tippreihe.get(ti).tipp;
        	for (final int tippreiheTipp : tippreihe)
        		operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_TIPPS)
        				.withValueBackReference("Tippschein_ID", 0)
        				.withValue("Tippreihe_Nr", ti)
        				.withValue("Tipp", tippreiheTipp)
        				.build());
        }

        // 3. Einträge in die Teilnahmen-Tabelle
        // -------------------------
        // erzeugen mithilfe ersteTeilnahme, letzteTeilnahme und Mittwoch/Samstag-Kennzeichen
        for (final String datum : calculateTeilnahmen(tippschein.ersteTeilnahme, tippschein.letzteTeilnahme, tippschein.mittwoch, tippschein.samstag))
        	operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_ALLE_TEILNAHMEN)
        			.withValueBackReference("Tippschein_ID", 0)
        			.withValue("Datum", datum)
        			.build());

        ///////////////////////////////////////////////
        // Alle Einträge mit einem Mal in die Datenbank schreiben
        ///////////////////////////////////////////////
        final ContentProviderResult[] results = executeBatch(operations);
        
        // This runs after the batch, so the new participations are seen when missing draws are
        // searched.
        ensureDrawsAvailability();
        
        // Aus dem ersten ContentProviderResult-Element - das zur insert-Operation von URI_TIPPSCHEINE gehört -
        // die eingefügte ID ermitteln
        return ContentUris.parseId(results[0].uri);
	}


	/**
	 * 
	 * @param ersteTeilnahme
	 * @param letzteTeilnahme Wenn null, wird ein Datum fünf Wochen ab jetzt angenommen.
	 * @param teilnahmeMittwoch
	 * @param teilnahmeSamstag
	 * @return Liste der Teilnahmedaten
	 * @throws IllegalArgumentException letzteTeilnahme liegt nach dem 1.1.2100
	 * @throws IllegalStateException weder Mittwoch- noch Samstagsteilnahme gesetzt
	 */
	private List<String> calculateTeilnahmen(final Date ersteTeilnahme,
			final Date letzteTeilnahme,
			final boolean teilnahmeMittwoch, final boolean teilnahmeSamstag) {
		final List<String> datenListe = new ArrayList<String>();

		final Date letzteTeilnahmeVal;
		if (letzteTeilnahme != null)
			letzteTeilnahmeVal = letzteTeilnahme;
		else {
			// The L suffixes keep the product in long. Five weeks is 3,024,000,000 ms, which is
			// more than Integer.MAX_VALUE.
			final long laufzeit = DAUERTIPPSCHEIN_TEILNAHMEN_IM_VORAUS_WOCHEN * 7L * 24L * 60L * 60L * 1000L;
			letzteTeilnahmeVal = new Date(System.currentTimeMillis() + laufzeit);
		}
		
		// The bound is 1 January 2100 in the default time zone. Later end dates are refused before
		// any dates are generated.
		if (new GregorianCalendar(2100, Calendar.JANUARY, 1).getTime().before(letzteTeilnahmeVal))
			throw new IllegalArgumentException("unplausibles letzteTeilnahme-Datum");

		final Calendar cal = new GregorianCalendar(MyUtils.lottoTimeZone);
		// cal auf den Tag der ersten Teilnahme setzen
		cal.setTime(ersteTeilnahme);

        // Without a draw day both distances would be 7, so the loop would emit dates on no draw
        // day.
        if (!teilnahmeMittwoch && !teilnahmeSamstag)
            throw new IllegalStateException("Weder Mittwoch- noch Samstagsteilnahme gesetzt");

		int currentDay;			// 1 = Sonntag, 2 = Montag, ...
		while (true) {
			currentDay = cal.get(Calendar.DAY_OF_WEEK);
			// Abstand (dT) in Tagen zum nächsten Ziehungstag
			final int dTMittwoch = teilnahmeMittwoch ? Math.min(7, MyUtils.modulo(Calendar.WEDNESDAY - currentDay, 7)) : 7;
			final int dTSamstag = teilnahmeSamstag ? MyUtils.modulo(Calendar.SATURDAY - currentDay, 7) : 7;
			final int dT = Math.min(dTMittwoch, dTSamstag);
			cal.add(Calendar.DAY_OF_YEAR, dT);
			
			// after() is strict, so a draw on exactly the last date is still listed when both
			// carry the same time of day.
			if (cal.getTime().after(letzteTeilnahmeVal))
				break;
			
			datenListe.add(dateToString(cal.getTime()));

			// ab dem Folgetag weitersuchen
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return datenListe;
	}


	/**
	 * Löscht alle Tippreihen des Tippscheins mit übergebener ID und
	 * schreibt die im Tippschein enthaltenen Tippreihen neu.
	 * 
	 * @param tippscheinID		ID des Tippscheins
	 * @param tippschein		Tippschein mit den neuen Zahlen
	 * @param replaceLosnummer	true, falls auch die Losnummer ersetzt werden soll
	 */
	public void replaceTippreihenUndGgfLosnummer(final long tippscheinID, final Tippschein tippschein, final boolean replaceLosnummer) {
		final Uri tippscheinUri = generateTippscheinUri(tippscheinID);
		final Uri tippreihenUri = generateTippreihenUri(tippscheinID);

		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Zuerst alle bisherigen Tipps löschen...
        operations.add(ContentProviderOperation.newDelete(tippreihenUri)
                .build());
        // ...und dann neue Tipps einzeln einfügen
        insertTippreihen(operations, tippreihenUri, tippschein.tippreihe);

        // Optional Losnummer im Hauptdatensatz ändern
        if (replaceLosnummer)
            operations.add(ContentProviderOperation.newUpdate(tippscheinUri)
                    .withValue("Losnummer", MyUtils.intArrayToString(tippschein.losnummer))
                    .build());

        ///////////////////////////////////////////////
        // Alle Änderungen mit einem Mal in die Datenbank schreiben
        ///////////////////////////////////////////////
        executeBatch(operations);
	}
	

	public String getTippscheinName(final long id) {
        final Uri uri = generateTippscheinUri(id);
		
        final Cursor cur = contentResolver.query(uri, new String[]{"Name"}, null, null, null);
		if (cur.getCount() > 1)
			throw new IllegalStateException("Mehrere Tippscheinnamen zu einer ID gefunden");

		final String name = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		
		return name;
	}
	

	public void replaceTippscheinName(final long id, final String name) {
		final Uri uri = generateTippscheinUri(id);
	    
		final ContentValues values = new ContentValues();
		values.put("Name", name);

		contentResolver.update(uri, values, null, null);
	}
	

	public void replaceLosnummer(final long id, final int[] losnummer) {
		// This is the same URI as generateTippscheinUri(id), built by string concatenation.
		final Uri uri = Uri.parse(LottoProvider.URI_TIPPSCHEINE + "/" + id);
		replaceLosnummer(uri, losnummer);
	}


	private void replaceLosnummer(final Uri uri, final int[] losnummer) {
		// A null Losnummer is stored as null.
		final String losnummerString = losnummer == null ? null : MyUtils.intArrayToString(losnummer);

		final ContentValues values = new ContentValues();
		values.put("Losnummer", losnummerString);
		
		contentResolver.update(uri, values, null, null);
	}


	/**
	 * 
	 * @param id
	 * @param teilnahme6aus49
	 * @param teilnahmeSpiel77
	 * @param teilnahmeSuper6
	 * @param teilnahmeGluecksspirale
	 * @param teilnahmeMittwoch
	 * @param teilnahmeSamstag
	 * @throws RuntimeException Sofern kein Tippschein gefunden wurde oder die Teilnahmedaten nicht als Datum interpretiert werden konnten
	 */
	public void replaceTeilnahmen(final long id, final boolean teilnahme6aus49, final boolean teilnahmeSpiel77,
			final boolean teilnahmeSuper6, final boolean teilnahmeGluecksspirale,
			final boolean teilnahmeMittwoch, final boolean teilnahmeSamstag) {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final Uri uri = Uri.parse(LottoProvider.URI_TIPPSCHEINE + "/" + id);
        // 1. Eintrag in der Tippschein-Tabelle
        // -------------

        // Hier müssen vorher noch ersteTeilnahme und letzteTeilnahme geprüft werden - sofern sich Mittwoch oder Samstag-Teilnahme
        // geändert hat, müssen diese Daten u.U. korrigiert werden

        final Cursor cur = contentResolver.query(uri, new String[]{"ErsteTeilnahme", "LetzteTeilnahme", "TeilnahmeMittwoch", "TeilnahmeSamstag"}, null, null, null);
		// A missing ticket throws before anything is changed.
		if (!cur.moveToFirst()) {
			cur.close();
			throw new RuntimeException("keine Daten zu TippscheinUri " + uri + "gefunden");
		}

		final String ersteTeilnahmeString = cur.getString(0);
		final String letzteTeilnahmeString = cur.getString(1);
		final boolean alterTeilnahmeMittwoch = cur.getInt(2) != 0;
		final boolean alterTeilnahmeSamstag = cur.getInt(3) != 0;
		cur.close();
		
		final Date ersteTeilnahme;
		final Date letzteTeilnahme;
		try {
			ersteTeilnahme = dateFormat.parse(ersteTeilnahmeString);
			letzteTeilnahme = !isDauertippschein(letzteTeilnahmeString)
					? dateFormat.parse(letzteTeilnahmeString)
					: null;
		} catch (final ParseException e) {
			throw new RuntimeException("falsches Datumsformat", e);
		}

        final Pair<Date, Date> korrigierteErsteLetzteTeilnahme = korrigiereStartEndDatum(ersteTeilnahme, letzteTeilnahme, alterTeilnahmeMittwoch, alterTeilnahmeSamstag,
        		teilnahmeMittwoch, teilnahmeSamstag);
        final Date korrErsteTeilnahme;
        final Date korrLetzteTeilnahme;
        // At least one side changed. replaceLaufzeit leaves ErsteTeilnahme alone when first is
        // null. When second is null it writes the standing-ticket marker, which matches, because
        // second is null only when the stored end was that marker.
        if (korrigierteErsteLetzteTeilnahme != null && (korrigierteErsteLetzteTeilnahme.first != null || korrigierteErsteLetzteTeilnahme.second != null)) {
            korrErsteTeilnahme = korrigierteErsteLetzteTeilnahme.first != null ? korrigierteErsteLetzteTeilnahme.first : ersteTeilnahme;
            korrLetzteTeilnahme = korrigierteErsteLetzteTeilnahme.second != null ? korrigierteErsteLetzteTeilnahme.second : letzteTeilnahme;
            replaceLaufzeit(operations, uri, korrigierteErsteLetzteTeilnahme.first, korrigierteErsteLetzteTeilnahme.second);
        } else {
            korrErsteTeilnahme = ersteTeilnahme;
            korrLetzteTeilnahme = letzteTeilnahme;
        }

        // This update comes after any Laufzeit update in the same batch; both target the same
        // ticket row.
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withValue("Teilnahme6aus49", teilnahme6aus49)
                .withValue("TeilnahmeSpiel77", teilnahmeSpiel77)
                .withValue("TeilnahmeSuper6", teilnahmeSuper6)
                .withValue("TeilnahmeGluecksspirale", teilnahmeGluecksspirale)
                .withValue("TeilnahmeMittwoch", teilnahmeMittwoch)
                .withValue("TeilnahmeSamstag", teilnahmeSamstag)
                .build());

		// 2. Einträge in der Teilnahmen-Tabelle zu diesem Tippschein neu erzeugen

        updateTeilnahmenTabelle(operations, uri, korrErsteTeilnahme, korrLetzteTeilnahme, teilnahmeMittwoch, teilnahmeSamstag);

        ///////////////////////////////////////////////
        // Alle Änderungen mit einem Mal in die Datenbank schreiben
        ///////////////////////////////////////////////
        executeBatch(operations);

        ensureDrawsAvailability();
	}


    /**
     * Ermittelt für einen gegebenen Bereich starteDat - stoppDat, wie der Bereich sich ändert,
     * wenn die Lottotage neu gesetzt werden (Mittwoch, Samstag Ja/Nein)
     *
     * @param starteDat
     * @param stoppDat
     * @param mittwoch bisherige Mittwochsteilnahme
     * @param samstag bisherige Samstagsteilnahme
     * @param neuMittwoch
     * @param neuSamstag
     * @return Paar aus neuem Start- und Enddatum (jeweils <code>null</code>, falls unverändert)
     * oder <code>null</code>, falls keine Korrektur nötig ist
     */
    private Pair<Date, Date> korrigiereStartEndDatum(final Date starteDat,
    			final Date stoppDat, final boolean mittwoch, final boolean samstag,
    			final boolean neuMittwoch, final boolean neuSamstag) {
		// Prüfe, ob neue Lottotag-Einstellungen identisch zu alten sind;
		// ggf. gar nichts zu prüfen
		if ((mittwoch == neuMittwoch) && (samstag == neuSamstag))
			return null;
		
		Date neuerStart = null, neuesStoppDat = null;

		// 1) erste Teilnahme ggf. anpassen
		if (!neuMittwoch || !neuSamstag) {
			neuerStart = korrigiereDatum(starteDat, neuMittwoch);
		}

		// 2) letzte Teilnahme anpassen, sofern kein Dauertippschein
		if (stoppDat != null) {
			final Date nachLaufzeitStart = neuerStart != null ? neuerStart : starteDat;
			// The run length is measured on the old draw days and laid out again on the new ones,
			// starting at the possibly moved start date.
			neuesStoppDat = MyUtils.letzteTeilnahmeNachLaufzeit(nachLaufzeitStart,
					MyUtils.laufzeitLaenge(starteDat, stoppDat, mittwoch, samstag), neuMittwoch, neuSamstag);
		}

		// No correction is reported when the start stays and the recomputed end equals the old
		// one.
		if (neuerStart == null && (neuesStoppDat == null || neuesStoppDat.equals(stoppDat))) {
			return null;
		} else {
			return new Pair<Date, Date>(neuerStart, neuesStoppDat);
		}
	}

    /**
     * Setzt das übergebene Datum innerhalb derselben Kalenderwoche auf Mittwoch oder Samstag.
     * @param dateOrigin
     * @param forWednesday
     * @return  Das Datum am Mittwoch (<code>forWednesday</code> = <code>true</code>) oder Samstag (<code>forWednesday</code> = <code>false</code>)
     * oder <code>null</code>, falls das ursprüngliche Datum bereits auf diesem Wochentag liegt
     */
	private Date korrigiereDatum(final Date dateOrigin, final boolean forWednesday) {
		final Date korrigiertesDatum;
		final Calendar datumKorr = new GregorianCalendar(MyUtils.lottoTimeZone);
		datumKorr.setTime(dateOrigin);
		final int weekday = datumKorr.get(Calendar.DAY_OF_WEEK);
		final int wochentagWant = forWednesday ? Calendar.WEDNESDAY : Calendar.SATURDAY;
		if (weekday != wochentagWant) {
			// set(DAY_OF_WEEK) stays within the calendar week as defined by the default locale's
			// first weekday, so the result may lie before the original date. Example: Thursday →
			// Wednesday is one day earlier; Friday → Saturday is one day later.
			datumKorr.set(Calendar.DAY_OF_WEEK, wochentagWant);
			korrigiertesDatum = datumKorr.getTime();
		} else
			korrigiertesDatum = null;
		return korrigiertesDatum;
	}

	
	/**
	 * 
	 * @param tippscheinUri
	 * @return first=teilnahmeMittwoch, second=teilnahmeSamstag
	 */
	private Pair<Boolean, Boolean> getMittwochSamstagTeilnahme(final Uri tippscheinUri) {
        final Cursor cur = contentResolver.query(tippscheinUri, new String[]{"TeilnahmeMittwoch", "TeilnahmeSamstag"},
				null, null, null);
		// Throws when the ticket row does not exist.
		if (!cur.moveToFirst())
			throw new IllegalStateException("Keinen Eintrag zu tippscheinUri " + tippscheinUri + " gefunden");
		final boolean teilnahmeMittwoch = cur.getInt(0) != 0;
		final boolean teilnahmeSamstag = cur.getInt(1) != 0;
		cur.close();
		return new Pair<Boolean, Boolean>(teilnahmeMittwoch, teilnahmeSamstag);
	}


	private void updateTeilnahmenTabelle(final List<ContentProviderOperation> operations, final Uri tippscheinUri,
			final Date ersteTeilnahme, final Date letzteTeilnahme,
			final boolean mittwoch, final boolean samstag) {
		// The ticket ID is already in the URI, so these inserts need no back reference.
		final Uri tippscheinTeilnahmenUri = Uri.withAppendedPath(tippscheinUri, LottoProvider.PATH_TEILNAHMEN);

		// 1. alte Teilnahmen löschen
		operations.add(ContentProviderOperation.newDelete(tippscheinTeilnahmenUri)
				.build());

		// 2. neue Teilnahmen anlegen
		for (final String datum : calculateTeilnahmen(ersteTeilnahme, letzteTeilnahme, mittwoch, samstag)) {
			operations.add(ContentProviderOperation.newInsert(tippscheinTeilnahmenUri)
					.withValue("Datum", datum)
					.build());
		}
	}


	/**
	 * Verändert ersteTeilnahme und/oder letzteTeilnahme des Tippscheins und
	 * erzeugt anschließend dessen Teilnahmen neu (Löschen aller Teilnahmen und Neu-Einfügen).
	 * 
	 * @param id
	 * @param ersteTeilnahme
	 * @param letzteTeilnahme
	 */
	public void replaceLaufzeit(final long id, final Date ersteTeilnahme, final Date letzteTeilnahme) {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		final Uri uri = generateTippscheinUri(id);

        // Tippschein aktualisieren
        replaceLaufzeit(operations, uri, ersteTeilnahme, letzteTeilnahme);

		// Teilnahmen aktualisieren
		final Pair<Boolean, Boolean> mittwochSamstagTeilnahme = getMittwochSamstagTeilnahme(uri);
        // The draw days are read from the database before the batch runs, so they are the stored
        // ones, not new ones.
        updateTeilnahmenTabelle(operations, uri, ersteTeilnahme, letzteTeilnahme, mittwochSamstagTeilnahme.first, mittwochSamstagTeilnahme.second);

        ///////////////////////////////////////////////
        // Alle Operations mit einem Mal in die Datenbank schreiben
        ///////////////////////////////////////////////
        executeBatch(operations);
        
        ensureDrawsAvailability();
	}

	
	/**
	 * Erstellt eine Operation zum Ändern von ersteTeilnahme/letzteTeilnahme und
	 * hängt diese an <code>operations</code> an. Ist ersteTeilnahme <code>null</code>,
	 * bleibt sie unverändert; ist letzteTeilnahme <code>null</code>, wird ein Dauertippschein gespeichert.
	 *
	 * @param operations
	 * @param uri
	 * @param ersteTeilnahme
	 * @param letzteTeilnahme
	 */
	private void replaceLaufzeit(final ArrayList<ContentProviderOperation> operations, final Uri uri,
                                 final Date ersteTeilnahme, final Date letzteTeilnahme) {
        final ContentValues values = new ContentValues();
        // A null ErsteTeilnahme leaves the column unchanged; a null LetzteTeilnahme stores the
        // standing-ticket marker.
        if (ersteTeilnahme != null)
            values.put("ErsteTeilnahme", dateFormat.format(ersteTeilnahme));
        values.put("LetzteTeilnahme",
				letzteTeilnahme == null
						? Datenbank.DAUERTIPPSCHEIN_LETZTE_TEILNAHME
						: dateFormat.format(letzteTeilnahme));
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withValues(values)
                .build());
	}

	public void insertTippreihe(final long id, final int tippreiheNr, final int[] tippreihe) {
		final Uri tippreihenUri = generateTippreihenUri(id);
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Nr bei allen Reihen, die >= tippreiheNr sind, um 1 erhöhen,
		// beginnend bei der höchsten Nummer
		final int maxTippreihenNr = getMaxTippreihenNr(tippreihenUri);
		// Renumbering runs from the highest number down so that no two rows share a number
		// mid-batch. Example: rows 0..2, insert at 1: 2→3, then 1→2, then the new row is inserted
		// as 1. Counting upward would first turn 1 into 2 and merge it with the old row 2.
		for (int i = maxTippreihenNr; i >= tippreiheNr; i--)
			operations.add(ContentProviderOperation.newUpdate(tippreihenUri)
					.withSelection("Tippreihe_Nr=" + i, null)
					.withValue("Tippreihe_Nr", i + 1)
					.build());

		insertTippreihe(operations, tippreihenUri, tippreiheNr, tippreihe);

		executeBatch(operations);
	}


	public void appendTippreihe(final long id, final int[] tippreihe) {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		final Uri tippreihenUri = generateTippreihenUri(id);
		// Appends after the highest row number; an empty ticket gets row 0.
		final int insertTippreiheNr = getMaxTippreihenNr(tippreihenUri) + 1;

		insertTippreihe(operations, tippreihenUri, insertTippreiheNr, tippreihe);

		executeBatch(operations);
	}


	/**
	 * Ersetzt Tippreihe mit index tippreiheNr mit den Zahlen aus tippreihe
	 * 
	 * @param id
	 * @param tippreiheNr
	 * @param tippreihe
	 */
	public void replaceTippreihe(final long id, final int tippreiheNr, final int[] tippreihe) {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		final Uri tippreihenUri = generateTippreihenUri(id);

		// Delete and insert share the row number, so the row keeps its position.
		operations.add(ContentProviderOperation.newDelete(tippreihenUri)
				.withSelection("Tippreihe_Nr=" + tippreiheNr, null)
				.build());
		insertTippreihe(operations, tippreihenUri, tippreiheNr, tippreihe);

		executeBatch(operations);
	}


	public void deleteTippreihe(final long id, final int tippreiheNr) {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		final Uri tippreihenUri = generateTippreihenUri(id);
		final int maxTippreihenNr = getMaxTippreihenNr(tippreihenUri);

		// Tippreihe löschen
		operations.add(ContentProviderOperation.newDelete(tippreihenUri)
				.withSelection("Tippreihe_Nr=" + tippreiheNr, null)
				.build());

		// Alle nachfolgenden Reihennummern um 1 verkleinern
		for (int i = tippreiheNr; i < maxTippreihenNr; i++) {
			operations.add(ContentProviderOperation.newUpdate(tippreihenUri)
					.withSelection("Tippreihe_Nr=" + (i + 1), null)
					.withValue("Tippreihe_Nr", i)
					.build());
		}

		executeBatch(operations);
	}


	private Uri generateTippscheinUri(final long id) {
		return Uri.withAppendedPath(LottoProvider.URI_TIPPSCHEINE, String.valueOf(id));
	}


	private Uri generateTippreihenUri(final long id) {
		return Uri.withAppendedPath(generateTippscheinUri(id), LottoProvider.PATH_TIPPREIHEN);
	}


	private void insertTippreihe(final ArrayList<ContentProviderOperation> operations, final Uri tippreihenUri, final int insertTippreiheNr, final int[] tippreihe) {
		for (final int tippreiheTipp : tippreihe)
			operations.add(ContentProviderOperation.newInsert(tippreihenUri)
				.withValue("Tippreihe_Nr", insertTippreiheNr)
				.withValue("Tipp", tippreiheTipp)
				.build());
	}


	private int getMaxTippreihenNr(final Uri tippreihenUri) {
        final Cursor cur = contentResolver.query(tippreihenUri, new String[]{"MAX(Tippreihe_Nr)"}, null, null, null);
        cur.moveToFirst();
        // MAX over no rows is NULL, reported as -1.
        final int maxTippreihenNr = cur.isNull(0) ? -1 : cur.getInt(0);
        cur.close();
        return maxTippreihenNr;
	}


	/**
	 *
	 * @param ziehungsdatum
	 * @return	Pair of (ungefaehr?, GewinnSumme)
	 */
	public Pair<Boolean, Long> getGewinn(final String ziehungsdatum) {
        Pair<Boolean, Long> ungefaehrUndGewinnSumme = null;

        // Summing the ungefaehr flags marks the total as approximate if any single win is
        // approximate.
        final Cursor cur = contentResolver.query(LottoProvider.URI_GEWINNUEBERSICHT_ALLE, new String[]{"SUM(ungefaehr)", "SUM(Gewinn)"}, "Datum = ?", new String[]{ziehungsdatum}, null);

        if (cur.getCount() == 1 && cur.moveToFirst())
        	ungefaehrUndGewinnSumme = new Pair<Boolean, Long>(cur.getInt(0) != 0, cur.getLong(1));

        cur.close();

        if (ungefaehrUndGewinnSumme == null) {
        	// -1 signals that no sum could be read.
        	ungefaehrUndGewinnSumme = Pair.create(false, -1L/*Fehlercode*/);
        }
        
        return ungefaehrUndGewinnSumme;
	}


	/**
	 * Retourniert das Qualitaets-Flag für die Ziehung am übergebenen Datum.
	 * 
	 * @param datum		Datum der Ziehung
	 * @return	0, falls keine Ziehung zum Datum gefunden wurde
	 */
	public int getZiehungsQualitaet(final String datum) {
        final Cursor cur = contentResolver.query(LottoProvider.URI_ZIEHUNGEN, new String[]{"Qualitaet"},
				"Datum=?", new String[]{datum}, null);
		// Dates without a draw give quality 0.
		final int qualitaet = cur.moveToFirst() && !cur.isAfterLast() ? cur.getInt(0) : 0;
		cur.close();
		return qualitaet;
	}


	/**
	  * Liest alle gespeicherten Ziehungen (neueste zuerst) mit Lottozahlen, Glücksspirale-Gewinnzahlen
	  * und Quoten. Ziehungen mit unvollständigen Lotto- oder Glücksspirale-Zahlen werden protokolliert
	  * und übergangen.
	  *
	  * @return Liste der Zahlensätze
	  */
	public ArrayList<Zahlensatz> getAllGewinnzahlen() {
        final ArrayList<Zahlensatz> gewinnListe = new ArrayList<Zahlensatz>();
        // Newest draw first.
        final Cursor cur = contentResolver.query(LottoProvider.URI_ZIEHUNGEN, new String[]{"Datum", "Superzahl", "Spiel77", "Super6", "Qualitaet"}, null, null, "Datum DESC");

		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			final Zahlensatz zs = new Zahlensatz();
			final GregorianCalendar kal = new GregorianCalendar(MyUtils.lottoTimeZone);

			final String datum = cur.getString(0);
			try {
				kal.setTime(dateFormat.parse(datum));
			} catch (final ParseException e) {
				throw new RuntimeException("Datenbankfehler: Falsches Datumsformat: " + datum);
			}
			zs.date = kal;

			zs.superzahl = cur.getInt(1);
			zs.spiel77 = MyUtils.stringToIntArray(cur.getString(2));
			zs.super6 = MyUtils.stringToIntArray(cur.getString(3));
			zs.qualitaet = cur.getInt(4);
			
			// Lese normale Gewinnzahlen hinzu
			Cursor lottoZahlen = contentResolver.query(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO, new String[]{"Zahl"}, "Datum=?", new String[]{datum}, "Zahl");
			
            // Die Anzahl der Gewinnzahlen pro Ziehung muss 6 betragen; ansonsten wird protokolliert und die Ziehung übergangen
            if (lottoZahlen.getCount() != 6) {
				MyUtils.v("Datenbankfehler: Falsche Gewinnzahlen-Anzahl für Datum " + datum
						+ "; Ist: " + lottoZahlen.getCount() + "; Soll: 6");
				lottoZahlen.close();
				continue;
			}
            else {
				zs.zahl = new int[6];
				lottoZahlen.moveToFirst();
				while (!lottoZahlen.isAfterLast()) {
					zs.zahl[lottoZahlen.getPosition()] = lottoZahlen.getInt(0);
					lottoZahlen.moveToNext();
				}
            }
			lottoZahlen.close();
			
			// Lese Glücksspirale-Zahlen
			lottoZahlen = contentResolver.query(LottoProvider.URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE, new String[]{"Gewinnzahl"}, "Datum=?", new String[]{datum}, null);

			final int anzGewinnzahlenIst = lottoZahlen.getCount();
			// Glücksspirale-Gewinnzahlen gibt es nur samstags
			final int anzGewinnzahlenSoll = kal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
					? zs.getGlücksspiraleMap().length : 0;
            // Konsistenzprüfung
			if (anzGewinnzahlenIst != anzGewinnzahlenSoll) {
				MyUtils.v("Datenbankfehler: Falsche Glücksspirale-Anzahl für Datum "
						+ datum + "; Ist: " + anzGewinnzahlenIst + "; Soll: "
						+ anzGewinnzahlenSoll);
				lottoZahlen.close();
				continue;
			}
			if (lottoZahlen.moveToFirst()) {
				zs.glueckspirale = new int[lottoZahlen.getCount()][];
				do {
					final int pos = lottoZahlen.getPosition();
					final String intStr = lottoZahlen.getString(0);
					zs.glueckspirale[pos] = MyUtils.stringToIntArray(intStr);
				} while (lottoZahlen.moveToNext());
				zs.sortGlücksspiraleGewinnzahlen();
			}
			lottoZahlen.close();
			
			// Lese Gewinne
			lottoZahlen = contentResolver.query(LottoProvider.URI_QUOTEN, new String[]{"Gewinnklasse", "Quote_in_Cent"}, "Datum=?", new String[]{datum}, null);
			if (lottoZahlen.moveToFirst()) {
				// Slots 0..9 by Gewinnklasse. insertGewinnzahlen writes classes from 1, so slot 0
				// stays 0.
				zs.gewinn = new long[Zahlensatz.ANZ_GEWINNKLASSEN_INKL_0];
				do {
					final int gewinnklasse = lottoZahlen
							.getInt(0);
					final long quote = lottoZahlen.getLong(1);

					// unbekannte Gewinnklassen ignorieren
					if (gewinnklasse < zs.gewinn.length)
						zs.gewinn[gewinnklasse] = quote;
				} while (lottoZahlen.moveToNext());
			}
			lottoZahlen.close();

			// Zahlensatz in die Liste der Zahlensätze übernehmen
			gewinnListe.add(zs);
		}
		cur.close();

		return gewinnListe;
	}


    /**
     * Prüft, ob die Lottozahlen der Ziehung am übergebenen Datum bereits in der Datenbank vorhanden sind.
     * Hier werden ausschließlich die Lottozahl-Einträge geprüft.
     *
     * @param datum		Datum
     * @return	TRUE, falls Lottoziehung schon in der Datenbank vorhanden ist
     */
	public boolean gewinnzahlenVorhanden(final String datum) {
		final Cursor cur = contentResolver.query(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO, new String[]{"Datum"}, "Datum=?", new String[]{datum}, null);
		
		final boolean vorhanden = cur.getCount() != 0;

		cur.close();

		return vorhanden;
	}


	public boolean quotenVorhanden(final String datum) {
		final Cursor cur = contentResolver.query(LottoProvider.URI_QUOTEN, new String[]{"Datum"}, "Datum=?", new String[] {datum}, null);
		
		final boolean vorhanden = cur.getCount() != 0;
		
		cur.close();
		
		return vorhanden;
	}


    /**
     * Both checked exceptions become RuntimeException, so a failed batch always throws and a
     * returned array is never null.
     */
    private ContentProviderResult[] executeBatch(final ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] results = null;
        try {
            results = contentResolver.applyBatch(LottoProvider.AUTHORITY, operations);
        } catch (final RemoteException e) {
            throw new RuntimeException(e);
        } catch (final OperationApplicationException e) {
            throw new RuntimeException(e);
        }
        return results;
    }


	/**
	 * Speichert den übergebenen Zahlensatz (Lottozahlen, Ziehungsdaten, ggf. Quoten und
	 * Glücksspirale-Gewinnzahlen) in der Datenbank und ersetzt dabei vorhandene Einträge zum selben Datum.
	 * 
	 * @param zahlensatz	Gewinnzahlen
	 */
	public void insertGewinnzahlen(final Zahlensatz zahlensatz) {
		if (MyUtils.easteregg) {
			final List<Zahlensatz> alleZahlensätze = getAllGewinnzahlen();
			for (final Zahlensatz voriger : alleZahlensätze) {
				// Draws are matched by their formatted date string.
				if (dateToString(voriger.date.getTime()).equals(dateToString(zahlensatz.date.getTime()))) {
					// These static settings change how Zahlensatz.equals compares and remain set
					// after this method.
					Zahlensatz.setQuotenBeruecksichtigen(voriger.gewinn != null);
					Zahlensatz.setQualitaetBeruecksichtigen(false);
					if (!zahlensatz.equals(voriger)) {
						MyUtils.v("WARNUNG: Zahlensatz hat sich geändert: ");
						MyUtils.v("vorher gespeichert: " + voriger.toString());
						MyUtils.v("neu zu speichern:   " + zahlensatz.toString());
						GewinnzahlenCheckerHelper.sendNotif(context, "geänderter Zahlensatz!", "",
								"geänderter Zahlensatz!", GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN);
					}
				}
			}
		}
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		final String datumString = dateFormat.format(zahlensatz.date.getTime());
		// Each table is cleared for this date and then refilled, so saving the same draw again
		// replaces it rather than adding to it.
		operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO)
				.withSelection("Datum=?", new String[] {datumString})
				.build());

		final ContentValues values = new ContentValues();
		values.put("Datum", datumString);
		// Lottozahlen
		for (final int zahl : zahlensatz.zahl) {
			// values is reused: Datum stays and only Zahl changes between inserts.
			values.put("Zahl", zahl);
			operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO)
					.withValues(values)
					.build());
		}

		operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGEN)
				.withSelection("Datum=?", new String[]{datumString})
				.build());
		operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_ZIEHUNGEN)
				.withValue("Datum", datumString)
				.withValue("Samstag", zahlensatz.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				.withValue("Superzahl", zahlensatz.superzahl)
				.withValue("Spiel77", MyUtils.intArrayToString(zahlensatz.spiel77))
				.withValue("Super6", MyUtils.intArrayToString(zahlensatz.super6))
				.withValue("Qualitaet", zahlensatz.qualitaet)
				.build());

		///////////////////////////////////////////////
		// Optionale Gewinnzahlen
		///////////////////////////////////////////////

		// Quoten
		if (zahlensatz.gewinn != null) {
			// Quotes are replaced only when the new set has them; otherwise stored quotes for the
			// date are kept.
			operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_QUOTEN)
					.withSelection("Datum=?", new String[]{datumString})
					.build());

			// Gewinnklassen beginnen bei 1
			values.clear();
			values.put("Datum", datumString);
			// Index 0 is skipped; classes 1..length-1 are written.
			for (int i = 1; i < zahlensatz.gewinn.length; i++) {
				values.put("Quote_in_Cent", zahlensatz.gewinn[i]);
				values.put("Gewinnklasse", i);
				operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_QUOTEN)
						.withValues(values)
						.build());
			}
		}

		// Gewinnzahlen Glücksspirale
		if (zahlensatz.glueckspirale != null) {
			// As with quotes, stored Glücksspirale numbers stay when the new set has none.
			operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE)
					.withSelection("Datum=?", new String[]{datumString})
					.build());
			
			values.clear();
			values.put("Datum", datumString);
			for (final int[] gewinnZahlen : zahlensatz.glueckspirale) {
				final String gewinnZahlenString = MyUtils.intArrayToString(gewinnZahlen);
				values.put("Gewinnzahl", gewinnZahlenString);
				operations.add(ContentProviderOperation.newInsert(LottoProvider.URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE)
						.withValues(values)
						.build());
			}
		}

		executeBatch(operations);
	}


    /**
     * Löscht alle Ziehungsdaten (Lottozahlen, Glücksspirale-Zahlen, Ziehungen und Quoten)
     * vom Anfangs- bis zum Enddatum einschließlich.
     *
     * @param ersteTeilnahme
     * @param letzteTeilnahme
     */
    public void deleteGewinnzahlen(final String ersteTeilnahme, final String letzteTeilnahme) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Lotto-Ziehungszahlen
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO)
                                    .withSelection("Datum BETWEEN ? AND ?", new String[]{ersteTeilnahme, letzteTeilnahme})
                                    .build());
        // Glücksspirale-Ziehungszahlen
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE)
                                    .withSelection("Datum BETWEEN ? AND ?", new String[]{ersteTeilnahme, letzteTeilnahme})
                                    .build());
        // Ziehungen allgemein
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGEN)
                                    .withSelection("Datum BETWEEN ? AND ?", new String[]{ersteTeilnahme, letzteTeilnahme})
                                    .build());
        // Quoten
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_QUOTEN)
                                    .withSelection("Datum BETWEEN ? AND ?", new String[]{ersteTeilnahme, letzteTeilnahme})
                                    .build());
        executeBatch(operations);
    }


	public void deleteAllGewinnzahlen() {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Lotto-Ziehungszahlen
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO)
                .build());
        // Glücksspirale-Ziehungszahlen
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE)
                .build());
        // Ziehungen allgemein
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_ZIEHUNGEN)
                .build());
        // Quoten
        operations.add(ContentProviderOperation.newDelete(LottoProvider.URI_QUOTEN)
                .build());

        executeBatch(operations);
	}


	/**
	  * Erzeugt die Teilnahmen aller Dauertippscheine neu, deren letztes Teilnahmedatum
	  * weniger als DAUERTIPPSCHEIN_TEILNAHMEN_IM_VORAUS_MIN_TAGE Tage in der Zukunft liegt.
	  */
	public void checkAndUpdateDauertippscheinTeilnahmen() {
		// Lese die letzten Teilnahmedaten aller Dauertippscheine aus
        final Cursor cur = contentResolver.query(LottoProvider.URI_LETZTE_DAUERTIPPSCHEIN_TEILNAHMEN,
        		new String[]{"_id",
        					 "LetztesTeilnahmeDatum"}
                                        , null, null, null);
		
		// minimal notwendiger Zeitraum in der Zukunft
        final long minZeitraum = System.currentTimeMillis()
				+ (DAUERTIPPSCHEIN_TEILNAHMEN_IM_VORAUS_MIN_TAGE * 24 * 60 * 60 * 1000);
		// Standing tickets whose last participation sorts before this date get rebuilt.
		final String minLetzteTlnDatum = dateFormat.format(new Date(minZeitraum));
        
		MyUtils.v("Check DauertippscheinTeilnahmen: minLetzesTlnDatum = " + minLetzteTlnDatum);
		
		// Prüfe für alle Dauertippscheine, ob ihre letzte Teilnahme vor dem minimal notwendigen Datum liegt
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
        	if (cur.getString(1).compareTo(minLetzteTlnDatum) < 0)
                updateTippscheinTeilnahmenTabelle(cur.getLong(0));
        
        cur.close();
	}


	private void updateTippscheinTeilnahmenTabelle(final long id) {
        final Uri uri = generateTippscheinUri(id);
        final Cursor cur = contentResolver.query(uri, new String[]{"ErsteTeilnahme",
        				"LetzteTeilnahme",
        				"TeilnahmeMittwoch",
        				"TeilnahmeSamstag"},
                                                                            null, null, null);
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Assumes the ticket row exists.
        cur.moveToFirst();
        String letzteTeilnahmeString = cur.getString(1);
        try {
            updateTeilnahmenTabelle(operations, uri, dateFormat.parse(cur.getString(0)),
            		isDauertippschein(letzteTeilnahmeString)
                    ? null
                    : java.sql.Date.valueOf(letzteTeilnahmeString),
            		cur.getInt(2) != 0, cur.getInt(3) != 0);
        } catch (final ParseException e) {
            throw new IllegalStateException("Falsches Datumsformat für erste Teilnahme in Datenbank gefunden", e);
        }
        cur.close();
        
        executeBatch(operations);
	}


    /**
     * Aktualisiert die Teilnahmen der Dauertippscheine, sucht die Ziehungen, für die keine Ziehungsdaten
     * vorhanden sind, und lädt diese aus den Assets bzw. vom Server.
	 */
	public void ensureDrawsAvailability() {
        // Teilnahmen der Dauertippscheine ggf. in die Zukunft fortschreiben
        checkAndUpdateDauertippscheinTeilnahmen();

		// Daten der fehlenden Ziehungen ermitteln
	    final Cursor missingData = contentResolver.query(LottoProvider.URI_FEHLENDE_ZIEHUNGEN,
	    		new String[]{"Datum"}, null, null, null);
	    
	    ladeZiehungenAusAssetsOderInternet(missingData);

	    missingData.close();
	}


	/**
	 * Lädt die Ziehungsdaten der Ziehungen nach, zu denen Quoten fehlen.
	 */
	public void ggfQuotenVonÄlterenZiehungsdatenNachladen() {
	    final Cursor missingData = contentResolver.query(LottoProvider.URI_FEHLENDE_QUOTEN,
                new String[]{"Datum"}, null, null, null);

        ladeZiehungenAusAssetsOderInternet(missingData);

        missingData.close();
	}


	
	private void ladeZiehungenAusAssetsOderInternet(final Cursor missingData) {
        final List<String> loadFromServerDates = new ArrayList<String>();

        // versuche, die Ziehungsdaten aus den Assets zu laden;
        // fehlen sie dort oder fehlen die Quoten, vom Server laden
        for (missingData.moveToFirst(); !missingData.isAfterLast(); missingData.moveToNext()) {
            final Zahlensatz zahlensatz = new Zahlensatz();
            final String datum = missingData.getString(0);
            MyUtils.v("Lade " + datum + " von Assets...");
            // Assets are tried first. A draw found there is saved even without quotes.
            boolean assetLoadedSuccess = zahlensatz.loadForDateFromAssets(context, datum);
            if (assetLoadedSuccess) {
                insertGewinnzahlen(zahlensatz);
                MyUtils.v("    ... OK!");
            }
            // Dates missing from the assets, or found without quotes, are fetched from the server.
            if (!assetLoadedSuccess || zahlensatz.gewinn == null)
                loadFromServerDates.add(datum);
        }

        // übrige Daten vom Server laden
        if (!loadFromServerDates.isEmpty())
            ZiehungenServerDownloader.download(context, this, loadFromServerDates);
	}


	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getÜberflüssigeGewinnzahlen() {
		return contentResolver.query(LottoProvider.URI_ÜBERFLÜSSIGE_ZIEHUNGEN, null, null, null, null);
	}


	// Data Access Hilfsmethoden
	public String dateToString(final Date date) {
        return dateFormat.format(date);
	}
	

	/**
	 * Static, so it uses the shared format with whatever time zone it has at the time.
	 */
	public static Date stringToDate(final String datum) throws ParseException {
		return dateFormat.parse(datum);
	}

}
