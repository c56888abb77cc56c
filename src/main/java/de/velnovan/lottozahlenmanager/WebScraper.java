package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Erzeugt aus spezifizierten Webseiten mittels Webscraping einen Zahlensatz. */
public class WebScraper {

  /** Anzahl der Gewinnklassen einschließlich Index 0 */
  private static final int   ANZ_GEWINNKLASSEN_INKL_0     = 10;
  
  /** Mindestanzahl gefundener, übereinstimmender Zahlensätze, damit es als 
   * gültiger Zahlensatz zählt. */
  private static final int   MIN_UEBEREINSTIMMENDE_ZAHLENSAETZE = 1;
  /** Mindestanzahl Übereinstimmungspunkte, damit ein Zahlensatz als "plausibel" gewertet wird. */
  private static final int   MIN_UEBEREINSTIMMUNGSPUNKTE_QUOTE  = 2;
  
  /** Context (wird unter anderem für SharedPreferences gebraucht)*/
  private Context context;
  
  public WebScraper(Context c) {
    this.context = c;
  }
  
  /** Monatsnamen des Gewinnzahlendatums */
  static final String[] MONATSNAME = {
    "Januar",
    "Februar",
    "M.{1,6}?rz",
    "April",
    "Mai",
    "Juni",
    "Juli",
    "August",
    "September",
    "Oktober",
    "November",
    "Dezember" };
  
  /** holt Datum aus Datumsstring und gibt es als Calendar zurück */
  static Calendar str2cal(String datum) {
    Matcher m = Pattern.compile("(\\d\\d?)\\.(\\d\\d?)\\.(\\d{4})").matcher(datum);
    if (m.find() && m.groupCount() == 3) {
      Calendar c = new GregorianCalendar(MyUtils.lottoTimeZone);
      // Calendar months are zero-based. Example: "03.08.2011" gives year 2011, month index 7, day
      // 3.
      c.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2))-1, Integer.parseInt(m.group(1)), 0, 0, 0);
      // Milliseconds are cleared so two parses of the same day give identical times. The
      // newest-date filter compares getTimeInMillis.
      c.set(Calendar.MILLISECOND, 0);
      return c;
    }
    for (int i=0; i<MONATSNAME.length; i++) {
      // The index in MONATSNAME equals the Calendar month. "M.{1,6}?rz" accepts any spelling of
      // the umlaut, up to an entity such as "&auml;". This matches e.g. "3. August 2011" or
      // "3.August2011".
      m = Pattern.compile("(\\d\\d?)\\.? ?" + MONATSNAME[i] + " ?(\\d{4})").matcher(datum);
      if (m.find() && m.groupCount() == 2) {
        Calendar c = new GregorianCalendar(MyUtils.lottoTimeZone);
        c.set(Integer.parseInt(m.group(2)), i, Integer.parseInt(m.group(1)), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
      }
    }
    return null;
  };
  
  /** Preference-Key für den Zeitpunkt des letzten Quotenabrufs */
  public static final String PREF_KEY_LETZTER_GEWINNZAHLEN_ABRUF = "letzterAbruf";
  
  /** StringBuilder, um Debug-Infos zu Erfolg/Misserfolg abzuspeichern.*/ 
  public StringBuilder debugInfo = new StringBuilder();

  /** Letzte Exception */
  public Exception lastException;
  
  /** Task, mit dessen Hilfe der Check zyklisch aufgerufen wird. */
  private Lottozahlenmanager.GewinnzahlenCheckTask task;
  
  /** Objekt, an das Fortschrittsmeldungen gehen */
  private Lottozahlenmanager.ProgressListener progressListener;
  
  /** Ergebnis vom Checkvorgang */
  public class CheckResults {
    
    /** ob für das Ziehungsdatum erstmals Gewinnzahlen in der Datenbank gespeichert wurden */
    public boolean neuesZiehungsdatumGespeichert;
    /** Datum der Ziehung */
    public String ziehungsDatum;
    /** Ob Abruf erfolgreich war */
    public boolean success;

  }
  
  /**
   * Macht Webscraping zum Ermitteln des Gewinnzahlens und aktualisiert DB. 
   * Hilfsfunktion (wg. default-parameter)
   */
  public CheckResults checkOnline(Lottozahlenmanager.GewinnzahlenCheckTask task,
      Lottozahlenmanager.ProgressListener progressListener,
      boolean quotenErwartet)
  {
    // Both easter-egg comparisons are off in this variant.
    return checkOnline(task, progressListener, false, false, quotenErwartet);
  }
  
  /**
   * Macht Webscraping zum Ermitteln des Gewinnzahlens und aktualisiert DB.
   * @param task Task, zu dem das Ergebnis gehört; im Hauptmenü null 
   * @param progressListener Empfänger der Fortschrittsmeldungen, darf null sein
   * @param internetRefresh Easteregg, lädt die Parametersätze erneut aus dem Internet und vergleicht das Ergebnis
   * @param navigationTest Easteregg, vergleicht das Ergebnis mit dem Abruf von der Homepage
   * @param quotenErwartet ob auch Quoten gefunden werden sollen
   */
  public CheckResults checkOnline(
      final Lottozahlenmanager.GewinnzahlenCheckTask task,
      Lottozahlenmanager.ProgressListener progressListener,
      boolean internetRefresh,
      boolean navigationTest,
      boolean quotenErwartet)
  {
    this.progressListener = progressListener;
    this.task = task;
    
    // Rückgabewerte
    CheckResults result = new CheckResults();
    
    // Zeitpunkt merken
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(PREF_KEY_LETZTER_GEWINNZAHLEN_ABRUF, System.currentTimeMillis());
    // The timestamp is written before downloading, so it records the attempt, not a success.
    editor.commit();
    
    // Gewinnzahlen holen...
    MyUtils.v("quotenErwartet: " + quotenErwartet);
    Zahlensatz zahlensatz = null;
    try {
      zahlensatz = downloadGewinnzahlen(internetRefresh, navigationTest, quotenErwartet);
    } catch (Exception e) {
      lastException = e;
    }
    
    if (zahlensatz == null) {
      // Exception beim Webscrapen oder wirklich nicht gefunden
      result.success = false;
      
    } else {
      DataAccess da = DataAccess.getInstance(context);
      
      result.ziehungsDatum = da.dateToString(zahlensatz.date.getTime());
      result.neuesZiehungsdatumGespeichert = false;
      MyUtils.v("ziehungsDatum:   " + result.ziehungsDatum + ", QUAL: "
          + zahlensatz.qualitaet);
      if (minQualitaetErreicht(zahlensatz)) {
        // Nur speichern, wenn die Qualität nicht schlechter ist als die bereits gespeicherte
        final int neueQualitaet = zahlensatz.qualitaet;
        final int alteQualitaet = da.getZiehungsQualitaet(result.ziehungsDatum);
        // Equal quality overwrites the stored draw.
        if (neueQualitaet >= alteQualitaet) {
          MyUtils.v("... speichere in Datenbank");
          boolean samstag = (zahlensatz.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
          String csvZeile = result.ziehungsDatum + "," + zahlensatz.qualitaet;
          // A hundreds digit of 0 means the set has no quotes.
          if ((zahlensatz.qualitaet / 100) < 1 && alteQualitaet == 0) {                                  // 2 3
            if (!samstag) {
              MyUtils.csv2(csvZeile);
            } else {
              MyUtils.csv3(csvZeile);
            }
          } else if ((zahlensatz.qualitaet / 100) >= 1 && (alteQualitaet / 100) < 1) {                   // 4 5
            if (!samstag) {
              MyUtils.csv4(csvZeile);
            } else {
              MyUtils.csv5(csvZeile);
            }
          }
          // Must be evaluated before insertGewinnzahlen, or the draw would always count as already
          // present.
          result.neuesZiehungsdatumGespeichert = !da.gewinnzahlenVorhanden(result.ziehungsDatum);
          da.insertGewinnzahlen(zahlensatz);
        }
      }
      // success is also true when the set was not stored because of low or lower quality.
      result.success = true;
    }    

    return result;
  }

  /** Gibt zurück, ob die Zahlen und, falls vorhanden, die Quoten die Mindestqualität erreichen. */
  private boolean minQualitaetErreicht(Zahlensatz zahlensatz) {
    // Zahlen müssen gefunden sein...
    final int numZahlensaetze = (zahlensatz.qualitaet % 100) / 10;
    // The tens digit of qualitaet holds the number of matching sets. Example: 132 means quotes, 3
    // sets, 2 points.
    if (numZahlensaetze < MIN_UEBEREINSTIMMENDE_ZAHLENSAETZE) {
      return false;
    }

    // ...sowie wenn vorhanden auch die Quoten
    if ((zahlensatz.qualitaet / 100 != 0) &&
        !minQualitätErreichtQuoten(zahlensatz))
    {
      return false;
    }
    
    return true;
  }
  
  private boolean minQualitätErreichtQuoten(Zahlensatz zahlensatz) {
    // Übereinstimmungspunkte der Quoten stehen in der Einerstelle
    final int punkte = zahlensatz.qualitaet % 10;
    if (punkte < MIN_UEBEREINSTIMMUNGSPUNKTE_QUOTE) {
      return false;
    }

    return true;
  }
  
  private boolean ziehungsdatenEntsprechenNichtErwartungen(Zahlensatz zahlensatz, boolean quotenErwartet) {
    // With quotenErwartet, a quality below 100 means the quotes are missing.
    return (zahlensatz == null
        || !minQualitaetErreicht(zahlensatz)
        || (quotenErwartet && zahlensatz.qualitaet < 100));
  }

  /** Macht Internetabruf der Gewinnzahlen durch Download von HTML-Seiten. */
  private Zahlensatz downloadGewinnzahlen(final boolean internetRefresh,
      boolean navigationTest, boolean quotenErwartet) throws Exception {
    Zahlensatz zahlensatz;
    
    // Reset once per run; the later download attempts append to it.
    debugInfo.setLength(0);
    
    // Eigenes Set
    WebScraperParamSets wsps = new WebScraperParamSets(context);
    zahlensatz = downloadMitWebScraping(wsps);
    // Cancellation is checked between the slow steps so a cancelled task stores nothing.
    if (task != null && task.isCancelled()) return null; // ############### ABBRUCH ##################
    
    if (ziehungsdatenEntsprechenNichtErwartungen(zahlensatz, quotenErwartet)) {
      // Parametersätze aus dem Internet aktualisieren und es erneut versuchen
      MyUtils.v("******* DL-Versuch WebScraperParams; aktuell: " + wsps.letztendlichBenutzteVersion);
      boolean wsUpdated = false;
      try {
        wsUpdated = wsps.updateVomInternet();
      } catch (Exception e) {
        debugInfo.append(e.toString());
      }
      Zahlensatz aktuellerSatz;
      if (wsUpdated) {
        // Mit den aktualisierten Parametersätzen erneut versuchen...
        MyUtils.v("  --> neu: " + wsps.letztendlichBenutzteVersion);
        aktuellerSatz = downloadMitWebScraping(wsps);
        
        // ...und wenn es trotzdem nicht klappt, die aktuelle Ziehung von der Homepage laden
        if (ziehungsdatenEntsprechenNichtErwartungen(aktuellerSatz, quotenErwartet))
        {
          aktuellerSatz = downloadFürAktuellesDatumVonHomepage();
        }
      } else {
        // Online-Update erfolglos
        aktuellerSatz = downloadFürAktuellesDatumVonHomepage();
      }
      
      if (aktuellerSatz != null) {
        // On equal quality the newer download wins.
        if (zahlensatz == null || aktuellerSatz.qualitaet >= zahlensatz.qualitaet) {
          zahlensatz = aktuellerSatz;
        }
      }
    }
    
    // Task kann auch jetzt fertig sein
    if (task != null && task.isCancelled()) return null; // ############### ABBRUCH ##################
    
    if (MyUtils.easteregg && navigationTest) {
      Zahlensatz homepageSatz = downloadFürAktuellesDatumVonHomepage();
      debugInfo.append("\nErgebnis: ").append(zahlensatz.vergleich(homepageSatz));
    }
    
    // Task kann auch jetzt fertig sein
    if (task != null && task.isCancelled()) return null; // ############### ABBRUCH ##################
    
    if (MyUtils.easteregg && internetRefresh) {
      WebScraperParamSets wsParams = new WebScraperParamSets(context);
      wsParams.aufJedenFallVomInternetLaden();
      Zahlensatz aktuellerSatz = downloadMitWebScraping(wsParams);
      debugInfo.append("\n Ergebnis: ").append(zahlensatz.vergleich(aktuellerSatz));
    }
    
    if (zahlensatz != null) {
      MyUtils.v("QUAL: " + zahlensatz.qualitaet);
    } else {
      MyUtils.v("alle Zahlensätze ungültig");
    }
    return zahlensatz;
  }
  
  private Zahlensatz downloadFürAktuellesDatumVonHomepage() {
    GewinnzahlenCheckAlarm.Ziehungstermine termine
      = GewinnzahlenCheckAlarm.ermittleZiehungstermine(new GregorianCalendar(MyUtils.lottoTimeZone),
          DataAccess.getInstance(context));
    MyUtils.v("  --> Versuch, " + termine.ziehungsdatum + " runterzuladen...");
    Zahlensatz homepageSatz = new Zahlensatz();
    if (homepageSatz.loadForDateFromInternet(context, termine.ziehungsdatum))
    {
      homepageSatz.qualitaet = 10;
      // Homepage quality uses the same digit scheme as the scraper: 10 means one set without
      // quotes; with quotes it is 10 + 100 + 2 = 112. The 2 points exactly meet
      // MIN_UEBEREINSTIMMUNGSPUNKTE_QUOTE, so downloadMitWebScraping-style checks keep these
      // quotes.
      homepageSatz.qualitaet += homepageSatz.gewinn != null ? 100 + 2 : 0;
      return homepageSatz;
    }
    return null;
  }
  
  /** Versucht, die Quoten und Zahlen der Gewinnzahlenseite downzuloaden. */
  private Zahlensatz downloadMitWebScraping(WebScraperParamSets wsps) {
    
    debugInfo.append(debugInfo.length() == 0 ? "" : "\n").append("Downloadversuch mit Version ").append(wsps.letztendlichBenutzteVersion).append("\n");
    
    // Mechanismus für Fortschrittsdialog vorbereiten... 
    final int anzUrlsGesamt = wsps.anzUrlsGesamt;
    if (progressListener != null) {
      // The progress dialog first gets the total with a null URL, and "" once all parameter sets
      // are done.
      progressListener.onProgress(anzUrlsGesamt, null);
    }
    numUrlsOpened = 0;
    
    // Lottozahlen von Website runterladen
    Vector<Zahlensatz> zw = new Vector<Zahlensatz>();
    for (WebScraperParams wsp : wsps.paramSets) {
      if (task != null && task.isCancelled()) return null; // ############### ABBRUCH ##################
      zw.add(checkURL(wsp));
    }
    if (task != null && task.isCancelled()) return null; // ############### ABBRUCH ##################
    
    // Fortschrittsdialog noch einmal ansteuern
    if (progressListener != null) {
      progressListener.onProgress(anzUrlsGesamt, "");
    }

    // Zahlensatz, der eigentlich verwendet werden soll...
    Zahlensatz result = redundanzUndPlausibilitaetsCheck(zw);
    
    // ...ohne ausreichend übereinstimmende Quoten werden diese verworfen und die Qualität
    // auf die Anzahl der Zahlensätze reduziert
    if (result != null && !minQualitätErreichtQuoten(result)) {
      result.gewinn = null;
      // Drops the hundreds and ones digits and keeps only the set count. Example: 131 (quotes, 3
      // sets, 1 point) becomes 30. A single source always ends here, because it has no pair to
      // earn points; 110 becomes 10.
      result.qualitaet = ((result.qualitaet % 100)/10) * 10;
    }
    
    return result;
  }
  
  /** Lädt die Seiten eines Parametersatzes und extrahiert Lottozahlen, Spiel77, Super6, Quoten
   * und Glücksspirale. */
  private Zahlensatz checkURL(WebScraperParams wsp)
  {
    final Pattern lzUrlPattern = Pattern.compile(wsp.lottoKeyword);
    final Pattern gsUrlPattern = Pattern.compile(wsp.gsKeyword);
    try {
      
      // --- LOTTO ---
      
      // === ERSTE URL AUFMACHEN, FALLS NÖTIG MIT JAVASCRIPT ===
      openUrl(wsp.lottoUrl, true, wsp.lottoJavaScriptProcessingRequired);
      
      strDate = null;
      Zahlensatz rawData = new Zahlensatz();
      Pattern quotePattern = null;
      Pattern s77Pattern   = null;
      Pattern s6Pattern    = null;
      String gsDatum = null;
      
      // === ALLE VORGESEHENEN ZEILEN PARSEN UND ALLE INFORMATIONEN SPEICHERN ===
      while ((line = br.readLine()) != null) {
        
        // Stop reading once everything is found. The Glücksspirale is only required here when it
        // is not on a separate page.
        if (rawData.zahl != null && rawData.spiel77 != null
            && rawData.super6 != null && rawData.gewinn != null
            && (wsp.gsUrl != null || rawData.glueckspirale != null))
        {
          break;
        }
        
        if (task != null && task.isCancelled()) return null; // ############### ABBRUCH ##################
        
        // Suche nach dem Pattern, das vor der Gewinnzahl steht - NUR WENN DATUM NOCH NICHT ERMITTELT WURDE
        if (strDate == null) {
          Matcher m = lzUrlPattern.matcher(line);
          
          if (m.find()) {
            // Von Lottozahlen- Schlüsselwort an gleich weitersuchen...
            line = line.substring(m.end());
            
            // Nach Ziehungsdatum/Zahlen suchen
            parseLottozahlen(rawData, wsp);
            MyUtils.v(wsp.lottoUrl + ": " + strDate);
            
            // Muster für "Folgezeilen" vorbereiten
            quotePattern = Pattern.compile(String.format(wsp.quotenPrefixPattern, strDate));
            s77Pattern   = Pattern.compile(String.format(wsp.s77prefixPattern, strDate));
            s6Pattern    = Pattern.compile(String.format(wsp.s6prefixPattern, strDate));
            if (wsp.gsDatum != null) {
              gsDatum = String.format(wsp.gsDatum, strDate);
            }
            
            // The parse helpers advance line through br and leave it null at document end.
            if (line == null) {break;}  // Dokumentende erreicht!
          }
        }
        
        // === WEITERES SUCHEN NACH DEN ZAHLEN UND GEWINNEN ===
        if (strDate != null) {
          // --- SPIEL77 ---
          if (rawData.zahl != null && rawData.spiel77 == null) {
            // Spiel77, Super6, quotes and Glücksspirale are tried in this order on the same line.
            // Each successful parse cuts line behind its hit, so later sections only see the
            // remainder.
            Matcher s77Matcher = s77Pattern.matcher(line);
            if (s77Matcher.find()) {
              // s77 gefunden: NEUE ZEILE BILDEN
              line = line.substring(s77Matcher.end());
              parseSpiel77(rawData, wsp);
              if (line == null) {break;}  // Dokumentende erreicht!
            }
          }
          // --- SUPER6 ---
          if (rawData.zahl != null && rawData.super6 == null) {
            Matcher s6Matcher = s6Pattern.matcher(line);
            if (s6Matcher.find()) {
              // super6 gefunden: NEUE ZEILE BILDEN
              line = line.substring(s6Matcher.end());
              parseSuper6(rawData, wsp);
              if (line == null) {break;}  // Dokumentende erreicht!
            }
          }

          // --- QUOTEN ---
          if (rawData.zahl != null && rawData.gewinn == null) {
            Matcher qMatcher = quotePattern.matcher(line);        // suche nach z.B. 03.08.2011
            if (qMatcher.find()) {
              // ziehungsdatum gefunden: alles ab dem Treffer-String wird zur neuen Parselinie
              line = line.substring(qMatcher.end());
              parseQuoten(rawData, wsp);
              if (line == null) {break;}    // Dokumentende erreicht!
            }
          }
          
          // -- Glückspirale --
          if (wsp.gsUrl == null && rawData.glueckspirale == null) {
            Matcher spiralMatcher = gsUrlPattern.matcher(line);   // suche nach dem Glücksspirale-Schlüsselwort
            if (spiralMatcher.find()) {
              // gefunden: nur Startposition extrahieren
              line = line.substring(spiralMatcher.end());
              parseGluecksspirale(rawData, wsp, gsDatum);
            }
          }
        } // if (strDate != null)
      } // zeilenweiser Scan
      
      // === ZWEITE URL AUFMACHEN, FALLS DORT DIE GLÜCKSSPIRALE LIEGT ===
      if (wsp.gsUrl != null) {
        // "br" schließen
        this.br.close();
        
        openUrl(wsp.gsUrl, true, wsp.gsJavaScriptProcessingRequired); 
        while ((line = br.readLine()) != null) {
          if (rawData.glueckspirale != null) break;
          // --- GLUECKSSPIRALE ---
          if (rawData.glueckspirale == null) {
            Matcher spiralMatcher = gsUrlPattern.matcher(line);   // suche nach dem Glücksspirale-Schlüsselwort
            if (spiralMatcher.find()) {
              // gefunden: NEUE ZEILE BILDEN
              line = line.substring(spiralMatcher.end());
              parseGluecksspirale(rawData, wsp, gsDatum);
            }
          }
        }
      }
      
      MyUtils.v(rawData.toString());
      return rawData;
      
    } catch (Exception e) {
      lastException = e;
      MyUtils.e(this.getClass().getName(), "checkURL()", e);
      debugInfo.append("Exception:\n")
        .append(e.getClass().getName())
        .append("\n")
        .append(e.getMessage());
      return null;
    } finally {
      try {
        // Closes whichever reader is current, on success, exception or cancellation.
        if (br != null) br.close();
      } catch (IOException e) {
        // nothing to do here!
      }
    }
  }
  
  /** Filtert, zählt und gruppiert die Zahlensätze nach Redundanz- und Plausibilitätsregeln.
   * Rückgabewert ist null, wenn kein gültiger oder nur mehrdeutige Zahlensätze gefunden wurden. */
  public Zahlensatz redundanzUndPlausibilitaetsCheck(Collection<Zahlensatz> zw) {
    
    class QuotenMitZaehler {
      public QuotenMitZaehler(long[] q, int z) { quoten=q; zaehler=z; }
      public long[] quoten;
      public int zaehler;
    }
    
    Map<Zahlensatz, Vector<QuotenMitZaehler> > gefiltert = new HashMap<Zahlensatz, Vector<QuotenMitZaehler> >();

    for (Zahlensatz z : zw) {
      debugInfo.append(z != null ? z.toString() : "null" ).append("\n");
    }
    // Set before the sets are used as HashMap keys. The grouping below depends on the comparison
    // this setting selects.
    Zahlensatz.setQuotenBeruecksichtigen(false);
    long neuesterTreffer = 0;
    for (Zahlensatz z : zw) {
      if (z == null || !z.plausibilitaetscheck(debugInfo)) {
        debugInfo.append("-");
        continue;
      }
      debugInfo.append("+");
      neuesterTreffer = Math.max(neuesterTreffer, z.date.getTimeInMillis());
      
      // --- gleiche Zahlensätze mit ihren Quoten zusammenfassen ---
      if (!gefiltert.containsKey(z)) {
        Vector<QuotenMitZaehler> v = new Vector<QuotenMitZaehler>();
        v.addElement(new QuotenMitZaehler(z.gewinn, 0));
        gefiltert.put(z, v);
      } else {
        Vector<QuotenMitZaehler> v = gefiltert.get(z);
        v.addElement(new QuotenMitZaehler(z.gewinn, 0));
      }
    }
    
    debugInfo.append("\nNach Zählung: ").append(gefiltert.size());
    
    if (gefiltert.size() > 1) {
      
      // --- nach "neuestem Treffer" filtern und dabei die größte Häufigkeit ermitteln ---
      int haeufigsterTreffer = 0;
      for (Iterator<Map.Entry<Zahlensatz, Vector<QuotenMitZaehler> > > i = gefiltert.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry<Zahlensatz, Vector<QuotenMitZaehler> > e = i.next();
        // Only the newest draw date survives. The highest frequency is taken among those survivors
        // only, so older dates cannot raise the threshold.
        if (e.getKey().date.getTimeInMillis() < neuesterTreffer) {
          i.remove();
        } else {
          haeufigsterTreffer = Math.max(haeufigsterTreffer, e.getValue().size());
        }
      }
      
      debugInfo.append("\nNach Datumfilter: ").append(gefiltert.size());
  
      if (gefiltert.size() > 1) {
	  
        // --- Wenig häufige Zahlensätze rauswerfen ---
        for (Iterator<Map.Entry<Zahlensatz, Vector<QuotenMitZaehler> > > i = gefiltert.entrySet().iterator(); i.hasNext(); ) {
          Map.Entry<Zahlensatz, Vector<QuotenMitZaehler> > e = i.next();
          if (e.getValue().size() < haeufigsterTreffer) {
            i.remove();
          }
        }
        debugInfo.append("\nNach Wenigerhäufigkeitsfilter: ").append(gefiltert.size());
      }
    }

    if (gefiltert.size() > 1) {
      // Ungültig: nur mehrdeutige Datensätze für aktuelles Datum
      debugInfo.append("\nNur mehrdeutige Zahlensätze gefunden!");
      return null;
    }
  
    if (gefiltert.size() < 1) {
      // Ungültig: keine Datensätze für aktuelles Datum oder zu wenig Treffer insgesamt
      debugInfo.append("\nKeinen gültigen Zahlensatz gefunden!");
      return null;
    }
    
    // Exactly one group remains here. Its key is the first set added for that group, and it is
    // modified in place as the result.
    final Map.Entry<Zahlensatz, Vector<QuotenMitZaehler> > last = gefiltert.entrySet().iterator().next();
    final Zahlensatz result = last.getKey();
    result.gewinn = null;
    result.qualitaet = 0;
    
    // --- Redundante Quoten analysieren ---
    final Vector<QuotenMitZaehler> lastV = last.getValue();

    int maxPunkt = 0;
    for (int i=0; i < lastV.size()-1; i++) {
      final long[] q1 = lastV.get(i).quoten;
      if (q1 == null) continue;
      for (int j=i+1; j < lastV.size(); j++) {
        final long[] q2 = lastV.get(j).quoten;
        if (q2 == null) continue;

        boolean compatible = true;
        boolean equal = true;
        for (int k=0; k<q1.length; k++) {
          if (q1[k] != q2[k]) {
            // Fehlt einer der beiden Werte (<0), sind die Quoten nur ungleich;
            // unterschiedliche vorhandene Werte sind nicht kompatibel.
            if (q1[k] < 0 || q2[k] < 0) {
              equal = false;
            } else {
              compatible = false;
              equal = false;
              break;
            }
          }
        }
        if (compatible) {
          // Scoring per pair: 3 points if all quotes are identical, 2 if they differ only where
          // one side is missing (< 0). Each pair's points go to both members and to the ones digit
          // of the quality. Example: A and B identical, C with one different known value gives
          // A=3, B=3, C=0, quality ones digit 3.
          int punkt = equal ? 3 : 2;
          lastV.get(i).zaehler += punkt;
          lastV.get(j).zaehler += punkt;
          maxPunkt = Math.max(maxPunkt, lastV.get(i).zaehler);
          maxPunkt = Math.max(maxPunkt, lastV.get(j).zaehler);
          
          result.qualitaet += punkt;  // Einzel- und Gesamtpunktzahl erhöhen
        }
      }
    }
    
    // --- Quotensatz ausrechnen ---
    for (QuotenMitZaehler qmz : lastV) {
      // Only quote sets with the top agreement score are merged. If no pair was compatible,
      // maxPunkt stays 0 and every quote set passes.
      if (qmz.zaehler < maxPunkt) continue;
      if (qmz.quoten == null) continue;
      
      if (result.gewinn == null) {
        result.gewinn = qmz.quoten.clone();
      } else {
        for (int i = 1; i < result.gewinn.length; i++) {
          if (qmz.quoten[i] < 0) {
            // Wenn mal was fehlt, fehlt es dauerhaft!
            result.gewinn[i] = -1;
          } else if (result.gewinn[i] >= 0
                  && qmz.quoten[i] != result.gewinn[i])
          {
            // Abweichende Quoten machen den Eintrag ungültig
            debugInfo.append("\n***Mehrdeutige Quoten gefunden!***");
            result.gewinn[i] = -1;
          }
        }        
      }
    }
    
    if (!result.plausibilitaetscheckQuoten(debugInfo)) {
      result.gewinn = null;
    }
    
    // Qualität: Hunderterstelle für gefundene Quoten, Zehnerstelle für die Anzahl der Zahlensätze
    result.qualitaet += (result.gewinn != null ? 100 : 0);
    // The tens digit counts every set in the group, including those without quotes. Example: three
    // matching sets with quotes and the A/B/C scoring above give 100 + 30 + 3 = 133.
    result.qualitaet += lastV.size() * 10;
    
    debugInfo.append("\n").append(result != null ? result.toString() : "result: null");

    return result;
  }

  /** Öffnet die über url angegebene Webseite zum Parsen.
   * alternativ kann eine entsprechende Datei als file://urladdress angegeben werden.
   * @param url Adresse
   * @param trackProgress ob eine Fortschrittsmeldung ausgelöst werden soll
   * @param javaScriptProcessingRequired setzen, wenn laut checksheet die seite erst durch
   *   JavaScript-Processing sinnvoll wird
   */
  private synchronized void openUrl(String url, boolean trackProgress, boolean javaScriptProcessingRequired) throws Exception
  {
    if (progressListener != null && trackProgress) {
      // Post-increment, so the first URL is reported as step 0.
      progressListener.onProgress(numUrlsOpened++, url);
    }
    
    if (javaScriptProcessingRequired) {
      // br must be null before loading, or the wait loop below would return the previous reader at
      // once.
      br = null;
      final WebView webView = new WebView(context);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);
              // Once the page has finished, this hands the rendered document to processHTML via
              // the "HTMLOUT" interface.
              view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
          }
      });
      webView.addJavascriptInterface(new Object() {
          @JavascriptInterface
          public void processHTML(String html) {
            
              // process the html as needed by the app
            br = new BufferedReader(new StringReader(html));
            synchronized (WebScraper.this) {
              WebScraper.this.notifyAll();
            }
          }
      }, "HTMLOUT");
      webView.loadUrl(url);
      
      // wait() releases this object's monitor, which the JavaScript callback needs in order to
      // notifyAll. The loop repeats until br is actually set.
      while (br == null) {
        this.wait();
      }
    } else {
      if (!url.startsWith("file://")) {
        br = new MyBufferedReader(
            new InputStreamReader(MyUtils.openUrl(url)),
            url);
      } else {
        try {
          br = new BufferedReader(new FileReader(url.substring(7)));
        } catch (FileNotFoundException e) {
          InputStream is = context.getClassLoader()
              .getResourceAsStream(url.substring(7));
          br = new BufferedReader(new InputStreamReader(is));
          
        }
      }
    }
  }

  private static class MyBufferedReader extends BufferedReader {

      private BufferedWriter bw = null;

      public MyBufferedReader(Reader in, String url) {
        super(in);
        
        if (MyUtils.easteregg) {
          
          // Dateinamen erzeugen
          String dateiName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
              .format(new Date()) + " " + url;
          // '/' and ':' are replaced so the URL and time of day yield a single valid file name.
          dateiName = dateiName.replace('/', '_');       // '/' raus
          dateiName = dateiName.replace(':', '.');       // ':' raus
          
          // Datei anlegen und Writer anlegen
          try {
            bw = new BufferedWriter(new FileWriter(new File(MyUtils.logSubDir, dateiName)));
          } catch (IOException e) {
          }
        }
      }

      public String readLine() throws IOException {
        String line = super.readLine();
        // Only lines read through readLine are mirrored to the log file. Write failures never
        // interrupt parsing.
        if (bw != null && line != null) {
          try {
            bw.write(line);
            bw.write('\n');
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return line;
      }

      public void close() throws java.io.IOException {
        if (bw != null) {
          bw.close();
        }
        super.close();
      }
  }

  /** Zählt, wieviele URLs geöffnet wurden (für die Fortschrittsanzeige). */
  private int numUrlsOpened;
  
  
  private BufferedReader br;
  private String line;
  private String strDate;
  Str2Int intparser = new Str2Int() {
    @Override
    public int str2int(String s) {
      return Integer.parseInt(s);
    }
  };
  
  
  
  /** Wandelt einen gefundenen String in eine Zahl um. */
  interface Str2Int {
    int str2int(String s);
  }
  interface Str2Long {
    long str2long(String s);
  }
  
  /** Parsed aus dem übergebenen String und ggf. den Nachfolgezeilen, die durch das BufferedStream
   * geliefert werden alle Gewinnzahlen- und superzahl-bezogenen Informationen. */
  private void parseLottozahlen(Zahlensatz zahlensatz, WebScraperParams wsp) throws Exception {
    
    Pattern spp = Pattern.compile(wsp.datum);
    Matcher m;
    final Pattern szPattern = Pattern.compile(wsp.szRegexp);
    
    int rawzeile = 0;
    // --- Datum und Zahlen ---
    while (!(m = spp.matcher(line)).find()) {
      // The date must appear within maxLines1 further lines. Otherwise the exception makes
      // checkURL return null for this parameter set.
      if ((line = br.readLine()) != null && ++rawzeile <= wsp.maxLines1) {
        continue;
      } else {
        throw new Exception("Lottozahlen: Datum nicht gefunden");
      }
    }
    // The raw date text is kept in strDate for the follow-up patterns; the parsed Calendar only
    // goes into the set.
    strDate = m.group(1);
    zahlensatz.date = str2cal(strDate);
    line = line.substring(m.end());
    
    zahlensatz.zahl = search(
        br, wsp.maxLines2, wsp.zahl, 6, intparser);
    if (zahlensatz.zahl == null) {
      throw new Exception("Lottozahlen: Keine Zahl gefunden");
    }
    rawzeile = 0;
    zahlensatz.superzahl =-1;
    while (true) {
      // superzahl -1 means not found yet. A missing Superzahl within maxLines2 lines is not an
      // error and stays -1.
      if (zahlensatz.superzahl < 0 && (m = szPattern.matcher(line)).find()) {
        zahlensatz.superzahl = Integer.parseInt(m.group(1));
        line = line.substring(m.end());
      } else {
        if ((line = br.readLine()) != null) {
          rawzeile++;
        } else {
          break;
        }
      }
      if (rawzeile > wsp.maxLines2) {
        break;
      }
      if (zahlensatz.superzahl >= 0) {
        break;
      }
    }
  }
  
  private void parseSpiel77(Zahlensatz zahlensatz, WebScraperParams wsp) throws Exception {
    zahlensatz.spiel77 = search(
        br, wsp.maxLinesS77, wsp.s77digitPattern, 7, intparser);
    if (zahlensatz.spiel77 == null) {
      throw new Exception("Spiel77-Zahlen nicht gefunden");
    }
  }
  
  private void parseSuper6(Zahlensatz zahlensatz, WebScraperParams wsp) throws Exception {
    zahlensatz.super6 = search(
        br, wsp.maxLinesS6, wsp.s6digitPattern, 6, intparser);
    if (zahlensatz.super6 == null) {
      throw new Exception("Super6-Zahlen nicht gefunden");
    }
  }
  
  private void parseQuoten(Zahlensatz zahlensatz, WebScraperParams wsp) {
    // --- QUOTEN ---
    final Str2Long l = new Str2Long() {
      @Override
      public long str2long(String s) {
        try {
          s = s.replace(".", "");
          int comma = s.lastIndexOf(',');
          // German amounts become cents: dots are thousand separators. "1.234,5" → "12345" + "0" =
          // 123450; "12,50" → 1250; "12," → 1200. Without a comma the value is not scaled: "1.000"
          // → 1000. Unparseable text yields -1.
          final int nachComma = s.length() - comma;
          if (comma >= 0) {
            s = s.substring(0, comma) + s.substring(comma+1);
            if (nachComma == 1) {
              s += "0";
            }
            if (nachComma <= 2) {
              s += "0";
            }
          }
          return Long.parseLong(s);
        } catch (Exception e) {
          return -1;
        }
      }
    };
    long l2[] = search(
        br, wsp.maxLinesQuoten, wsp.quotenPattern, 9, l);
    if (l2 != null) {
      boolean noch_keinen_anspruch_erfuellt = true;
      for (int i=0; i<l2.length; i++) {
        if (l2[i] > 0) {
          noch_keinen_anspruch_erfuellt = false;
        } else {
          // Values ≤ 0 are marked as missing (-1). If no class has a positive value, no quotes are
          // stored at all.
          l2[i] = -1;
        }
      }
      
      if (!noch_keinen_anspruch_erfuellt) {
        zahlensatz.gewinn = new long[ANZ_GEWINNKLASSEN_INKL_0];
        // The nine parsed classes are shifted to indices 1..9, so index 0 stays 0. That is why the
        // merge loop starts at 1.
        System.arraycopy(l2, 0, zahlensatz.gewinn, 1, ANZ_GEWINNKLASSEN_INKL_0 - 1);
      }
    }
  }

  /** Extrahiert die Glücksspirale ab der Fundstelle von gsDatumMitScheinbarHTMLTags */
  private void parseGluecksspirale(Zahlensatz zahlensatz, WebScraperParams wsp, String gsDatumMitScheinbarHTMLTags) throws Exception {
    int index;
    final Pattern gsZPattern = Pattern.compile(wsp.gsZahlPattern);
    Matcher m;
    int rawzeile = 0;
    // Datum suchen: alles dahinter wird zur neuen Parselinie
    while ((index = line.indexOf(gsDatumMitScheinbarHTMLTags)) < 0) {
      if ((line = br.readLine()) == null) {
        // Dokumentende erreicht
        return;
      }
      rawzeile++;
      if (rawzeile > wsp.gsMaxLines) {
        // Maximalzahl von Zeilen überschritten
        return;
      }
    }
    line = line.substring(index + gsDatumMitScheinbarHTMLTags.length());
    
    final int[] gsMap = zahlensatz.getGlücksspiraleMap();
    final int anzahlCheckTaus = gsMap.length;
    zahlensatz.glueckspirale = new int[anzahlCheckTaus][];
    // Solange nur einzelne Ziffern gefunden werden, werden sie zu einer Zahl zusammengesetzt
    boolean einstelligeZahlen = true;
    for (int i = 0; i < anzahlCheckTaus; i++) {
      String istZahl = new String();
      // --- Rest der Zahl muss nicht unbedingt in der gleichen Zeile stehen ---
      while (true) {
        m = gsZPattern.matcher(line);
        if (m.find()) {
          String gefundeneZahl = m.group(1);
          gefundeneZahl = gefundeneZahl.replaceAll(" ", "");
          // A multi-digit hit means the page shows whole numbers. From then on, every hit ends a
          // number instead of being collected digit by digit.
          if (gefundeneZahl.length() > 1) {
            einstelligeZahlen = false;
          }
          istZahl = istZahl + gefundeneZahl;
          line = line.substring(m.end());
          
          // Ggf. auf die vorgesehene Zahlenlänge auffüllen
          while (wsp.fuehrendeNullenFehlen && istZahl.length() < gsMap[i]) {
            istZahl = "0" + istZahl;
          }
          
          // Bei einstelligen Zahlen weitersuchen, bis die vorgesehene Länge erreicht ist
          if (einstelligeZahlen && istZahl.length() < gsMap[i]) {
            continue;
          }
          break;
        } else {
          if ((line = br.readLine()) != null) {
            rawzeile++;
            if (rawzeile <= wsp.gsMaxLines) {
              continue;
            }
          }
          // keine Glückspiralezahlen mehr
          zahlensatz.glueckspirale = null;
          return;
        }
      } // While true (Zahlensuche)
      
      // Zahl im ersten freien Feld mit passender Länge abspeichern
      final int csz = istZahl.length();
      int j = 0;
      // Stored in the first empty slot of the same length. If none is left, the whole
      // Glücksspirale result is discarded.
      for (; j < zahlensatz.glueckspirale.length; j++) {
        if ((csz != gsMap[j]) ||
            zahlensatz.glueckspirale[j] != null)
        {
          continue;
        }
        zahlensatz.glueckspirale[j] = new int[csz];
        for (int k = 0; k < csz; k++) {
          zahlensatz.glueckspirale[j][k] =
              istZahl.charAt(k) - '0';
        }
        break;
      }
      if (j >= anzahlCheckTaus) {
        // kein passendes freies Feld mehr
        zahlensatz.glueckspirale = null;
        return;
      }
    }
    
    // Gleich lange Zahlen aufsteigend sortieren
    for (int i = 0; i < anzahlCheckTaus; i++) {
      for (int j = i + 1; j < anzahlCheckTaus; j++) {
        if (zahlensatz.glueckspirale[i].length != zahlensatz.glueckspirale[j].length) {
          continue;
        }
        
        int toswap = -1;
        for (int k = 0; k < zahlensatz.glueckspirale[i].length; k++) {
          if (zahlensatz.glueckspirale[i][k] < zahlensatz.glueckspirale[j][k]) {
            break;
          }
          if (zahlensatz.glueckspirale[i][k] > zahlensatz.glueckspirale[j][k]) {
            toswap = j;
            break;
          }
        }
        if (toswap < 0) {
          continue;
        }
        // Glueckspirale[j] < Glückspirale[i] --> vertauschen
        int help[]=zahlensatz.glueckspirale[i];
        zahlensatz.glueckspirale[i]=zahlensatz.glueckspirale[j];
        zahlensatz.glueckspirale[j]=help;
      }
    }
  }
  
  /**
   * Sucht ab der aktuellen Zeile nach dem übergebenen Muster. Bei Erfolg wird die aktuelle Zeile
   * bis hinter den letzten verwendeten Treffer abgeschnitten.
   *
   * @param br        Quelle der Folgezeilen
   * @param maxLines  maximale Anzahl zusätzlich durchsuchter Zeilen
   * @param regex     Suchmuster
   * @param count     Gesuchte Anzahl
   * @param intparser Umwandlung der Treffer
   * @return Wenn count Gruppen mit Zahlendatum gefunden wurden, ein Array der Reihenfolge nach; ansonsten null
   */
  private int[] search(BufferedReader br, int maxLines, String regex, int count, Str2Int intparser)
  {
    long l[] = search(br, maxLines, regex, count, new Str2Long() {
      public long str2long(String s) {
        return intparser.str2int(s);
      }
    });
    if (l != null) {
      // Values from the int parser fit into int, so the cast does not truncate.
      int i[] = new int[l.length];
      for (int idx=0; idx<i.length; idx++) {
        i[idx] = (int)l[idx];
      }
      return i;
    }
    return null;
  }
  
  private long[] search(BufferedReader br, int maxLines, String regex, int count, Str2Long l)
  {
    // Pattern ist threadsave...
    final Pattern pattern = Pattern.compile(regex);
    
    // Für ein Ergebnis-Array die Iterationen für jedes Feld mitzählen
    long[] result = new long[count];
    int iResult = 0;

    try {
      while (true) {
        // Im aktuellen String nach Muster suchen...
        Matcher m = pattern.matcher(line);
        // Hits accumulate across lines until count values are collected. A single match may
        // contribute several groups.
        while (m.find()) {
          // Alle Gruppen des Treffers übernehmen
          for (int j = 0; j < m.groupCount(); j++) {
            result[iResult++] = l.str2long(m.group(j + 1));
          }
          
          // Wenn alles durch ist, aufhören!
          if (iResult >= count) {
            // The line is cut only behind the match that completed the result, so callers continue
            // parsing from there.
            line = line.substring(m.end());
            return result;
          }
        }
        if (((line = br.readLine()) == null) || (iResult >= count)) {
          return null;
        }
        // maxLines counts additional lines after the current one; 0 means only the current line is
        // searched.
        if (maxLines <= 0) {
          return null;
        }
        maxLines--;
      }
    } catch (Exception e) {
      MyUtils.e(this.getClass().getName(), "search()", e);
    }  
    
    return null;
  }
}
