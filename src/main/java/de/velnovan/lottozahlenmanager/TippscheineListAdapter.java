/*
 * Binds each cursor row describing a lottery ticket to a list row view: an icon for its state, its
 * name, and up to eight optional text lines. The constructor resolves the preference keys once and
 * then caches the display flags. Those flags are refreshed only in notifyDataSetChanged, so a
 * changed setting shows up on the next rebind. bindView reads every value by fixed column index.
 * It reuses one StringBuilder for all lines and passes the cursor, the total win and the fee
 * scheme to Spieleinsatz, which yields the cost and effective-win figures. Lines whose flag is off
 * are set to GONE rather than left empty.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * Bindet Listenelemente (Tippscheine) mit der zugehörigen Liste verbunden.
 *
 * Verwendet die Klasse {@link Spieleinsatz} und
 * {@link GewinnzahlenCheckAlarm#nächsteZiehungSchonBegonnen}.
 */
public class TippscheineListAdapter extends ResourceCursorAdapter {

    /**
     * Positions of the columns in the bound cursor; they must match its column order exactly,
     * because bindView reads only by these indices and never by name.
     */
    private final static int COL_ID                     = 0;
    private final static int COL_NAME                   = 1;
    private final static int COL_GEWINN                 = 2;
    private final static int COL_TEILNAHME_6AUS49       = 3;
    private final static int COL_TEILNAHME_SPIEL77      = 4;
    private final static int COL_TEILNAHME_SUPER6       = 5;
    private final static int COL_TEILNAHME_GLUECKSSPIRALE = 6;
    private final static int COL_TEILNAHME_MITTWOCH     = 7;
    private final static int COL_TEILNAHME_SAMSTAG      = 8;
    private final static int COL_ERSTE_TEILNAHME        = 9;
    private final static int COL_LETZTE_TEILNAHME       = 10;
    private final static int COL_NOCH_NICHT_GESTARTET   = 11;
    private final static int COL_BEENDET                = 12;
    private final static int COL_LOSNUMMER_NICHT_GESETZT= 13;
    private final static int COL_UNGEFAEHR              = 14;
    private final static int COL_GEWINN_LETZTE_ZIEHUNG  = 15;
    private final static int COL_ANZ_TEILNAHMEN_BISHER  = 16;
    private final static int COL_ANZ_TEILNAHMEN_BISHER_SAMSTAG = 17;
    private final static int COL_ANZ_TEILNAHMEN_GESAMT  = 18;
    private final static int COL_ANZ_6AUS49_TIPPREIHEN = 19;

    // Schlüssel der Einstellungen für die Anzeigearten:
    private final String keyLaufzeit;
    private final String keyGewinnLetzteZiehung;
    private final String keyGewinnGesamt;
    private final String keyEinsatzBisher;
    private final String keyEinsatzGesamt;
    private final String keyGewinnEffektiv;
    private final String keyTeilnahmenBisher;
    private final String keyTeilnahmenGesamt;
    private final String keyGebührenschema;

    /**
     * Cached display flags; bindView reads only these copies and never the preferences directly.
     */
    private SharedPreferences prefs;
    private boolean dispLaufzeit;
    private boolean dispGewinnLetzteZiehung;
    private boolean dispGewinnGesamt;
    private boolean dispEinsatzBisher;
    private boolean dispEinsatzGesamt;
    private boolean dispGewinnEffektiv;
    private boolean dispTeilnahmenBisher;
    private boolean dispTeilnahmenGesamt;
    /**
     * Fee scheme as the stored string, defaulting to "0"; it is passed through unchanged to
     * Spieleinsatz.
     */
    private String gebührenschema;


public TippscheineListAdapter(Context cont, int idRes, Cursor cursor, int flags) {
  super(cont, idRes, cursor, flags);
  prefs = PreferenceManager.getDefaultSharedPreferences(cont);

  keyLaufzeit = cont.getString(R.string.prefDispLaufzeitKey);
  keyGewinnLetzteZiehung = cont.getString(R.string.prefDispGewinnLetzteZiehungKey);
  keyGewinnGesamt = cont.getString(R.string.prefDispGewinnGesamtKey);
  keyEinsatzBisher = cont.getString(R.string.prefDispEinsatzBisherKey);
  keyEinsatzGesamt = cont.getString(R.string.prefDispEinsatzGesamtKey);
  keyGewinnEffektiv = cont.getString(R.string.prefDispGewinnEffektivKey);
  keyTeilnahmenBisher = cont.getString(R.string.prefDispTeilnahmenBisherKey);
  keyTeilnahmenGesamt = cont.getString(R.string.prefDispTeilnahmenGesamtKey);
  keyGebührenschema = cont.getString(R.string.prefGebührenschemaKey);

  // Must run after all keys are assigned, since readPreferenceValues looks them up.
  readPreferenceValues();
}

/**
 * Laufzeit, last-draw win, total win, cost so far and effective win are shown by default; total
 * cost and both participation counts are hidden unless enabled.
 */
private void readPreferenceValues() {

  dispLaufzeit = prefs.getBoolean(keyLaufzeit, true);
  dispGewinnLetzteZiehung = prefs.getBoolean(keyGewinnLetzteZiehung, true);
  dispGewinnGesamt = prefs.getBoolean(keyGewinnGesamt, true);
  dispEinsatzBisher = prefs.getBoolean(keyEinsatzBisher, true);
  dispEinsatzGesamt = prefs.getBoolean(keyEinsatzGesamt, false);
  dispGewinnEffektiv = prefs.getBoolean(keyGewinnEffektiv, true);
  dispTeilnahmenBisher = prefs.getBoolean(keyTeilnahmenBisher, false);
  dispTeilnahmenGesamt = prefs.getBoolean(keyTeilnahmenGesamt, false);
  gebührenschema = prefs.getString(keyGebührenschema, "0");
}

@Override
public void notifyDataSetChanged() {
  // The flags are re-read before the rebind so that settings changed since construction apply to
  // the rows drawn by this notification.
  readPreferenceValues();
  super.notifyDataSetChanged();
}



@Override
public void bindView(View row, Context cont, Cursor cursor) {

  // This single builder serves every text line. Each later section clears it with setLength(0);
  // the Laufzeit section is first and starts with it empty.
  StringBuilder sb = new StringBuilder(32);
  boolean losnummerNichtGesetzt = cursor.getInt(COL_LOSNUMMER_NICHT_GESETZT) != 0;
  boolean ungefaehr = cursor.getInt(COL_UNGEFAEHR) != 0;
  String letzteTeilnahme = cursor.getString(COL_LETZTE_TEILNAHME);
  // An endless ticket is recognized from its last-participation value. It later gets "ab"/"since"
  // instead of an end date, and ∞ for total cost and total count.
  boolean unendlich = DataAccess.isDauertippschein(letzteTeilnahme);
  int gesamtgewinn = cursor.getInt(COL_GEWINN);
  // Counts as not started when the column is NULL or non-zero. Only a non-null 0 yields false, so
  // NULL → true, 0 → false, 1 → true.
  boolean nochNichtGestartet =
          !cursor.isNull(COL_NOCH_NICHT_GESTARTET) && cursor.getInt(COL_NOCH_NICHT_GESTARTET) == 0
              ? false : true;
  boolean beendet = cursor.getInt(COL_BEENDET) != 0;
  int bisheri = cursor.getInt(COL_ANZ_TEILNAHMEN_BISHER);
  int gesamti = cursor.getInt(COL_ANZ_TEILNAHMEN_GESAMT);
  boolean enabled = true;

  // Icon
  ImageView iconView = (ImageView) row.findViewById(R.id.icon);
  // Not-started takes precedence over ended. Only an ended ticket can be greyed out, and only once
  // the next draw after its last participation has begun.
  if (nochNichtGestartet) {
    iconView.setImageResource(R.drawable.noch_nicht_gestartet);
  } else if (beendet) {
    iconView.setImageResource(R.drawable.beendet);
    // Beendete Tippscheine ausgrauen, sobald die nächste Ziehung begonnen hat
    if (GewinnzahlenCheckAlarm.nächsteZiehungSchonBegonnen(cont, letzteTeilnahme)) {
      enabled = false;
    }
  } else {
    iconView.setImageResource(R.drawable.laeuft);
  }

  // Name
  TextView nameView = (TextView) row.findViewById(R.id.tippschein);
  nameView.setText(cursor.getString(COL_NAME));
  nameView.setEnabled(enabled);
  // Farb-Anpassung für das Icon: greife Text-Farbe ab
  iconView.setColorFilter(nameView.getCurrentTextColor());

  TextView laufzeitView = (TextView) row.findViewById(R.id.laufzeit);
  if (dispLaufzeit) {
    DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
    format.setTimeZone(MyUtils.lottoTimeZone);
    boolean mittwoch = cursor.getInt(COL_TEILNAHME_MITTWOCH) != 0;
    boolean samstag = cursor.getInt(COL_TEILNAHME_SAMSTAG) != 0;
    String ersteTeilnahme = cursor.getString(COL_ERSTE_TEILNAHME);

    // Day label: both days → miPlusSa, Wednesday only → mi, Saturday only → sa, neither → the
    // error string.
    int id = 0;
    if (mittwoch)
      id = samstag ? R.string.miPlusSa : R.string.mi;
    else
      id = samstag ? R.string.sa : R.string.error;
    sb.append(cont.getString(id));
    sb.append(", ");

    // Endless tickets get a prefix: "ab" while not yet started, "since" once running. No end date
    // follows.
    if (unendlich) {
      if (nochNichtGestartet) {
        sb.append(cont.getString(R.string.ab));
        sb.append(' ');
      } else {
        sb.append(cont.getString(R.string.since));
        sb.append(' ');
      }
    }
    try {
      DataAccess.getInstance(cont);
      sb.append(format.format(DataAccess.stringToDate(ersteTeilnahme)));
      // Finite tickets show a range only when first and last participation differ. A ticket with a
      // single draw shows just the one date.
      if (!unendlich) {
        if (!ersteTeilnahme.equals(letzteTeilnahme)) {
          sb.append(" - ");
          sb.append(format.format(DataAccess.stringToDate(letzteTeilnahme)));
        }
      }
    } catch (ParseException e) {
      // The error text is appended after anything already built, for example the day label or a
      // successfully formatted first date.
      sb.append(cont.getString(R.string.error));
    }
    laufzeitView.setText(sb.toString());
    laufzeitView.setVisibility(View.VISIBLE);
    laufzeitView.setEnabled(enabled);
  } else
    laufzeitView.setVisibility(View.GONE);

  TextView gewinnLetzteZiehungView = (TextView) row.findViewById(R.id.gewinnLetzteZiehung);
  if (dispGewinnLetzteZiehung) {
    sb.setLength(0);
    // Without a Losnummer, the amount is replaced by a notice, since a win cannot be stated.
    if (losnummerNichtGesetzt) {
      sb.append(cont.getString(R.string.losnummerNichtGesetzt));
    } else {
      sb.append(cont.getString(R.string.gewinnLetzteZiehung));
      sb.append(' ');
      // The "ungefaehr" marker is inserted before the amount whenever the row's flag is set. The
      // same marker is used for the total and effective win.
      if (ungefaehr) {
        sb.append(cont.getString(R.string.ungefaehr));
        sb.append(' ');
      }
      sb.append(MyUtils.fixedPoint2string(cursor.getInt(COL_GEWINN_LETZTE_ZIEHUNG)));
      sb.append(' ');
      sb.append(cont.getString(R.string.euro));
    }
    gewinnLetzteZiehungView.setText(sb.toString());
    gewinnLetzteZiehungView.setVisibility(View.VISIBLE);
    gewinnLetzteZiehungView.setEnabled(enabled);
  } else
    gewinnLetzteZiehungView.setVisibility(View.GONE);

  TextView gewinnGesamtView = (TextView) row.findViewById(R.id.gewinnGesamt);
  if (dispGewinnGesamt) {
    sb.setLength(0);
    // With no Losnummer this line stays visible but empty, unlike the last-draw line, which shows
    // the notice text.
    if (!losnummerNichtGesetzt) {
      sb.append(cont.getString(R.string.gewinnGesamt));
      sb.append(' ');
      if (ungefaehr) {
        sb.append(cont.getString(R.string.ungefaehr));
        sb.append(' ');
      }
      sb.append(MyUtils.fixedPoint2string(gesamtgewinn));
      sb.append(' ');
      sb.append(cont.getString(R.string.euro));
    }
    gewinnGesamtView.setText(sb.toString());
    gewinnGesamtView.setVisibility(View.VISIBLE);
    gewinnGesamtView.setEnabled(enabled);
  } else
    gewinnGesamtView.setVisibility(View.GONE);
  
  // Built for every row, even when all cost lines are hidden. It derives einsatzBisher,
  // einsatzGesamt and gewinnEffektiv from the cursor, the total win and the fee scheme.
  Spieleinsatz spieleinsatz = new Spieleinsatz(cursor, gesamtgewinn, gebührenschema);
  // kostenBisher
  TextView kostenBisherView = (TextView) row.findViewById(R.id.kostenBisher);
  if (dispEinsatzBisher) {
    sb.setLength(0);
    sb.append(cont.getString(R.string.kostenBisher));
    sb.append(' ');
    sb.append(MyUtils.fixedPoint2string(spieleinsatz.einsatzBisher));
    sb.append(' ');
    sb.append(cont.getString(R.string.euro));
    kostenBisherView.setText(sb.toString());
    kostenBisherView.setVisibility(View.VISIBLE);
    kostenBisherView.setEnabled(enabled);
  } else
    kostenBisherView.setVisibility(View.GONE);

  // kostenGesamt
  TextView kostenGesamtView = (TextView) row.findViewById(R.id.kostenGesamt);
  if (dispEinsatzGesamt) {
    sb.setLength(0);
    sb.append(cont.getString(R.string.kostenGesamt));
    sb.append(' ');
    // Endless tickets have no finite total cost, so the infinity sign is shown without a euro
    // unit.
    if (unendlich) {
      sb.append('\u221E'); // Unendlich
    } else {
      sb.append(MyUtils.fixedPoint2string(spieleinsatz.einsatzGesamt));
      sb.append(' ');
      sb.append(cont.getString(R.string.euro));
    }
    kostenGesamtView.setText(sb.toString());
    kostenGesamtView.setVisibility(View.VISIBLE);
    kostenGesamtView.setEnabled(enabled);
  } else
    kostenGesamtView.setVisibility(View.GONE);

  // gewinnEffektiv
  TextView gewinnEffektivView = (TextView) row.findViewById(R.id.gewinnEffektiv);
  if (dispGewinnEffektiv) {
    sb.setLength(0);
    // Like the total win, the effective win is left empty when the Losnummer is missing. This is
    // because it depends on a win that cannot be determined.
    if (!losnummerNichtGesetzt) {
      sb.append(cont.getString(R.string.gewinnEffektiv));
      sb.append(' ');
      if (ungefaehr) {
        sb.append(cont.getString(R.string.ungefaehr));
        sb.append(' ');
      }
      sb.append(MyUtils.fixedPoint2string(spieleinsatz.gewinnEffektiv));
      sb.append(' ');
      sb.append(cont.getString(R.string.euro));
    }
    gewinnEffektivView.setText(sb.toString());
    gewinnEffektivView.setVisibility(View.VISIBLE);
    gewinnEffektivView.setEnabled(enabled);
  } else
    gewinnEffektivView.setVisibility(View.GONE);

  // anzTeilnahmenBisher
  TextView anzTeilnahmenBisherView = (TextView) row.findViewById(R.id.anzTeilnahmenBisher);
  if (dispTeilnahmenBisher) {
    sb.setLength(0);
    sb.append(cont.getString(R.string.anzTeilnahmenBisher));
    sb.append(' ');
    // The count is appended as a plain integer, without any unit.
    sb.append(bisheri);
    anzTeilnahmenBisherView.setText(sb.toString());
    anzTeilnahmenBisherView.setVisibility(View.VISIBLE);
    anzTeilnahmenBisherView.setEnabled(enabled);
  } else
    anzTeilnahmenBisherView.setVisibility(View.GONE);

  // anzTeilnahmenGesamt
  TextView anzTeilnahmenGesamtView = (TextView) row.findViewById(R.id.anzTeilnahmenGesamt);
  if (dispTeilnahmenGesamt) {
    sb.setLength(0);
    sb.append(cont.getString(R.string.anzTeilnahmenGesamt));
    sb.append(' ');
    // For endless tickets the total number of participations is unbounded, so ∞ replaces the
    // cursor's count.
    if (unendlich) {
      sb.append('\u221E'); // Unendlich
    } else {
      sb.append(gesamti);
    }
    anzTeilnahmenGesamtView.setText(sb.toString());
    anzTeilnahmenGesamtView.setVisibility(View.VISIBLE);
    anzTeilnahmenGesamtView.setEnabled(enabled);
  } else
    anzTeilnahmenGesamtView.setVisibility(View.GONE);

}

}
