/*
 * Holds the WebScraperParams sets read from properties text that starts with a decimal version
 * line. Construction compares the bundled raw resource with a cached copy in internal storage. It
 * loads the newer one, falling back to the resource if the cache fails to parse, and records the
 * version used and the URL count. updateVomInternet downloads the remote copy and, only when it is
 * newer, caches it and reloads through the same comparison. aufJedenFallVomInternetLaden replaces
 * the in-memory sets without caching.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class WebScraperParamSets {

	private static final int COPY_BUFFER_SIZE = 1024;
	private static final String PARAM_URL = "https://params.example/lzm/ebdc23de-23d9";
	private static final String PARAM_FILENAME = "cached_param_set.ini";

	/**
	 * The list index comes from the first digit of each property key.
	 */
	public List<WebScraperParams> paramSets;
	/**
	 * Number of non-null lottoUrl and gsUrl values over all sets.
	 */
	public int anzUrlsGesamt;

	private int rawResVersion;
	private int intStorageVersion;
	/**
	 * Version of the sets currently in paramSets; updateVomInternet compares downloads against it.
	 */
	public int letztendlichBenutzteVersion;

	private Context context;

	public WebScraperParamSets(Context ctx) throws SecurityException, IllegalArgumentException, IOException, NoSuchFieldException, IllegalAccessException
	{
		context = ctx;
		ladeVonRessourceOderInternemSpeicher();
	}

	public boolean updateVomInternet() throws IOException, SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException
	{
		URL url = new URL(PARAM_URL);
		URLConnection conn = url.openConnection();
		try (InputStream is = conn.getInputStream()) {
			int urlVersion = readIntegerLine(is);
			// Equal or older remote versions leave storage and the loaded sets unchanged.
			if (urlVersion > letztendlichBenutzteVersion) {
				try (OutputStream os = context.openFileOutput(PARAM_FILENAME, Context.MODE_PRIVATE)) {
					// readIntegerLine() consumed the line terminator, so write one back
					os.write((String.valueOf(urlVersion) + "\n").getBytes());

					byte[] buffer = new byte[COPY_BUFFER_SIZE];
					int read;
					// Copies the rest of the response unchanged behind the rewritten version line.
					while ((read=is.read(buffer)) > 0) {
						os.write(buffer, 0, read);
					}
				}
				// Reloads through the version comparison, so the new cache is used only if it
				// beats the resource.
				ladeVonRessourceOderInternemSpeicher();

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Loads the parameter sets from the internet regardless of their version.
	 */
	public void aufJedenFallVomInternetLaden() throws IOException, SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException
	{
		URL url = new URL(PARAM_URL);
		URLConnection conn = url.openConnection();
		try (InputStream is = conn.getInputStream()) {
			// Nothing is written to storage. Only the in-memory sets, their URL count and the
			// version change.
			letztendlichBenutzteVersion = readIntegerLine(is);
			ladeVonIniInputStream(is);
		}
		anzUrlsGesamt = ermittleAnzUrls();
	}

	private void ladeVonRessourceOderInternemSpeicher() throws SecurityException, IllegalArgumentException, IOException, NoSuchFieldException, IllegalAccessException
	{
		// Zuerst die jeweilige Versionsnummer holen:
		// Aus Ressource:
		InputStream is = context.getResources().openRawResource(R.raw.webscraper_params);
		rawResVersion = readIntegerLine(is);

		// Aus internem Speicher:
		InputStream internaldataStream = null;
		try {
			internaldataStream = context.openFileInput(PARAM_FILENAME);
			if (internaldataStream != null) 
				intStorageVersion = readIntegerLine(internaldataStream);
			else
				intStorageVersion = -1;
		} catch (FileNotFoundException e) {
			// -1 marks that there is no cached copy, so the else branch loads the resource.
			intStorageVersion = -1;
		}

		// now let's load all of the file, given the right version!
		if (rawResVersion < intStorageVersion && internaldataStream != null) {
			try {
				ladeVonIniInputStream(internaldataStream);
				letztendlichBenutzteVersion = intStorageVersion;
			} catch (Exception e) {
				intStorageVersion = -1;
				ladeVonIniInputStream(is);
				letztendlichBenutzteVersion = rawResVersion;
			} finally {
				internaldataStream.close();
			}
		} else {
			if (internaldataStream != null)
				internaldataStream.close();
			ladeVonIniInputStream(is);
			letztendlichBenutzteVersion = rawResVersion;
		}
		is.close();
		anzUrlsGesamt = ermittleAnzUrls();
	}

	private int readIntegerLine(InputStream is) throws IOException
	{
		// Reads ASCII digits until the first non-digit byte, consuming that byte too. For example,
		// "12\n" gives 1, then 12, and returns 12 with the newline gone. No digits gives 0.
		int ret = 0;
		while (true) {
			int zahl = is.read();
			if (zahl < 0x30 || zahl > 0x39)
				return ret;
			ret  = ret * 10 + zahl - 0x30;
		}
	}

	/**
	 * Each key is a digit index followed by a public field name of WebScraperParams. For example,
	 * "2maxLines1=5" grows the list to three entries and sets entry 2's maxLines1 to 5. An unknown
	 * name makes getField throw.
	 */
	private void ladeVonIniInputStream(InputStream iniStream) throws IOException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		paramSets = new ArrayList<WebScraperParams>();
		Properties prop = new Properties();
		prop.load(iniStream);
		Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();

			// ersten Buchstaben abnehmen, das ist der index im int
			int idx = key.charAt(0)-0x30;

			// rest, das ist der eigentliche key
			key = key.substring(1);

			// Breite der Liste setzen
			while (idx >= paramSets.size())
				paramSets.add(new WebScraperParams());
			WebScraperParams zeile = paramSets.get(idx);

			// nun per reflection das Feld mit key im objekt "zeile" auffüllen:
			Field fld = WebScraperParams.class.getField(key);
			// Values for fields that are not String, int or boolean are ignored.
			if (fld.getType().isAssignableFrom(String.class)) {
				fld.set(zeile, value);
			} else if (fld.getType().isAssignableFrom(int.class)) {
				fld.set(zeile, Integer.parseInt(value));
			} else if (fld.getType().isAssignableFrom(boolean.class)) {
				// Booleans accept true/false in any case; anything else is parsed as an integer,
				// where 1 or more means true.
				if ("true".equals(value.toLowerCase(Locale.US)))
					fld.set(zeile, true);
				else if ("false".equals(value.toLowerCase(Locale.US)))
					fld.set(zeile, false);
				else
					fld.set(zeile, Integer.parseInt(value) >= 1);
			}
		}
	}

	private int ermittleAnzUrls()
	{
		int ret = 0;
		for (WebScraperParams sz: paramSets) {
			if (sz.lottoUrl != null)
				ret++;
			if (sz.gsUrl != null)
				ret++;
		}
		return ret;
	}

}
