package de.velnovan.lottozahlenmanager;

/**
 * One set of scraper settings. The fields are public because WebScraperParamSets fills them by
 * name through reflection, so renaming a field changes the key expected in the parameter file.
 */
public class WebScraperParams {
	public String lottoUrl;
	public String gsUrl;
	public String zahl;
	public String datum;
	public String gsKeyword;
	public String gsZahlPattern;
	public String gsDatum;
	public String lottoKeyword;
	public int maxLines1;
	public int maxLines2;			// Anzahl Zeilen, die maximal verarbeitet werden, nach dem Fundort des Keywords
	public int gsMaxLines;			// Anzahl Zeilen, die maximal verarbeitet werden, nach dem Fundort des Keywords
	public int maxLinesQuoten;		// Anzahl Zeilen, die maximal verarbeitet werden, nach dem Fundort des Keywords
	public int maxLinesS6;			// Anzahl Zeilen, die maximal verarbeitet werden, nach dem Fundort des Keywords
	public int maxLinesS77;			// Anzahl Zeilen, die maximal verarbeitet werden, nach dem Fundort des Keywords
	public String s6prefixPattern;
	public String s6digitPattern;
	public String s77prefixPattern;
	public String s77digitPattern;
	public String quotenPrefixPattern;
	public String quotenPattern;
	public String szRegexp;
	public boolean lottoJavaScriptProcessingRequired;
	public boolean gsJavaScriptProcessingRequired;
	public boolean fuehrendeNullenFehlen; // wenn sich die Webseite bei der Datumzahlausgabe nie um fuehrende Nullen kuemmert

	/**
	 * Created by WebScraperParamSets. Strings stay null and numbers stay 0 unless set.
	 */
	WebScraperParams()
	{
	}
}
