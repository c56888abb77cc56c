package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Modaler Dialog zum Erzeugen neuer Lottozahlen
 *
 * Optionen beim Erzeugen neuer Lottozahlen:
 * <ul>
 *     <li>Losnummer mitwürfeln</li>
 *     <li>Anzahl der zu würfelnden Tippreihen</li>
 *     <li>Bei deaktivierter 6aus49-Teilnahme: 6aus49 aktivieren oder nur die Losnummer würfeln</li>
 * </ul>
 */
public class ZahlenErzeugenDlgFragment extends DialogFragment {
    /**
     * Listener für das Ende der Zahlenwürfelei
     */
    public interface WuerfelListener {
        /**
         * Wird vor dem Speichern des gewürfelten Tippscheins aufgerufen
         * @param tippscheinId bestehende zu bearbeitende TippscheinID oder < 0 für einen neuen Tippschein
         */
        void onTippscheinWuerfelnVorbereitung(long tippscheinId);

        /**
         * Wird nach dem Speichern des gewürfelten Tippscheins aufgerufen
         * @param tippscheinId neue oder bestehende zu bearbeitende TippscheinID
         */
        void onTippscheinGewuerfelt(long tippscheinId);
    }

    /**
     * Argument für den Dialog. < 0 = Neuer Tippschein wird erzeugt, bei Zahl >= 0 wird der bestehende Tippschein
     * neu gewürfelt.
     */
    public final static String ARG_TIPPSCHEIN_ID = "TippscheinID";

    /**
     * ID des zu bearbeitenden oder neu zu erzeugenden Tippscheins
     */
    private long tippscheinId;

    private WuerfelListener wuerfelListener = null;
    private DataAccess dataAccess;
    /** Kept for the timeout dialog, whose buttons act after this fragment has been removed. */
    private Activity activity;

    /** SharedPreferences */
    private SharedPreferences prefs;

    /** Schlüssel zur Einstellung "Losnummer würfeln" */
    private String keyLosnummerWuerfeln;

    /** Schlüssel zur letzten Anzahl der zu würfelnden Tippreihen */
    private String keyNumRows;

    /**
     * Zeigt diesen Dialog über MyUtils.showDialog() an
     * @param f Aufrufende FragmentActivity
     * @param tippscheinId < 0 = Neuer Tippschein wird erzeugt, bei Zahl >= 0 wird der bestehende Tippschein
     *                     neu gewürfelt.
     * @param wuerfelListener Optionaler Listener für Folgeaktionen
     */
    static public void show(FragmentActivity f, long tippscheinId, WuerfelListener wuerfelListener) {
        Bundle args = new Bundle();
        args.putLong(ARG_TIPPSCHEIN_ID, tippscheinId);

        // The cast relies on showDialog() returning an instance of the class it is given.
        DialogFragment dlg = MyUtils.showDialog(f, ZahlenErzeugenDlgFragment.class, args);
        if (wuerfelListener != null) ((ZahlenErzeugenDlgFragment) dlg).setWuerfelListener(wuerfelListener);
    }

    /**
     * Einstellungen, Listener und Datenzugriff vorbereiten
     * @param activity Aufrufende Activity
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        keyLosnummerWuerfeln = getString(R.string.prefLosnummerWuerfelnKey);
        keyNumRows = getString(R.string.prefNumRowsKey);
        // An activity implementing WuerfelListener is picked up on every attach. A listener set
        // only via setWuerfelListener() is a plain field and is not restored after recreation.
        if (activity instanceof WuerfelListener) wuerfelListener = (WuerfelListener)activity;
        dataAccess = DataAccess.getInstance(activity);
        super.onAttach(activity);
    }

    /**
     * Übergebene Optionen einlesen und Dialog mit geeigneten Ausgangseinstellungen erzeugen
     * @param savedInstanceState Gespeicherter Zustand
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity a = getActivity();
        LayoutInflater inflater = a.getLayoutInflater();
        // Read on every dialog creation. After a new ticket has been inserted, onWuerfeln()
        // replaces this field with the stored ID.
        tippscheinId = getArguments().getLong(ARG_TIPPSCHEIN_ID);
        // An existing ticket uses its stored participation; a new ticket uses the
        // "teilnahme6aus49" preference, which defaults to true.
        boolean teilnahme6aus49 = (tippscheinId >= 0) ? dataAccess.getTeilnahme6aus49(tippscheinId)
                : prefs.getBoolean(Tippschein.PREF_KEY_TEILNAHME_6AUS49, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        // Einheitliche Dialog-Optionen
        builder.setTitle(R.string.Wuerfeln);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ZahlenErzeugenDlgFragment.this.getDialog().cancel();
                    }
                });
        View v;
        if (teilnahme6aus49) {
            v = inflater.inflate(R.layout.generate_numbers_dlg, null);
            final RadioButtonBlock rbb = v.findViewById(R.id.radioButtonBlock);
            final CheckBox cb = v.findViewById(R.id.checkBox1);

            // Vorbelegung Dialoginhalte
            int anzTippreihen;
            if (tippscheinId >= 0) anzTippreihen = dataAccess.getAnzTippreihen(tippscheinId);
            else anzTippreihen = Integer.parseInt(prefs.getString(keyNumRows, "0"));
            // Only 1 to 30 rows are taken over; 0 or anything above 30 preselects 6.
            rbb.check((anzTippreihen > 0) && (anzTippreihen <= Tippschein.MAX_TIPPREIHEN) ? anzTippreihen : Tippschein.DEFAULT_ANZ_TIPPREIHEN);
            cb.setChecked(prefs.getBoolean(keyLosnummerWuerfeln, false));   // False = Vorbelegung
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The checked button value is used directly as the number of rows.
                            onWuerfeln(rbb.checkedButton, cb.isChecked());
                        }
                    });
        }
        else {
            v = inflater.inflate(R.layout.generate_numbers_no_tippreihen, null);
            Button btnOk = v.findViewById(R.id.aktiviere6aus49);
            Button btnOkNum = v.findViewById(R.id.losnummerWuerfeln);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed first; onAktiviere6aus49() then opens a new instance
                    // with the switched layout.
                    ZahlenErzeugenDlgFragment.this.dismiss();
                    onAktiviere6aus49();
                }
            });
            btnOkNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZahlenErzeugenDlgFragment.this.dismiss();
                    onLosnummerWuerfeln();
                }
            });
        }
        builder.setView(v);

        return builder.create();
    }

    /**
     * Listener für Würfelendeaktionen einstellen.
     * @param wuerfelListener Listener für Folgeaktionen nach dem Würfeln.
     */
    public void setWuerfelListener(WuerfelListener wuerfelListener) {
        this.wuerfelListener = wuerfelListener;
    }

    /**
     * Einstellungen speichern und eigentliches Lottozahlenwürfeln
     * @param anzTippreihen Anzahl der zu würfelnden Tippreihen
     * @param bLosnummer x true = Losnummer ebenfalls würfeln
     */
    private void onWuerfeln(int anzTippreihen, boolean bLosnummer) {
        // Einstellungen speichern
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(keyLosnummerWuerfeln, bLosnummer);
        prefsEditor.putString(keyNumRows, String.valueOf(anzTippreihen));
        // Written synchronously, so the chosen options are kept even if the generation below times
        // out.
        prefsEditor.commit();
        Tippschein tippschein = new Tippschein(prefs, anzTippreihen, true, bLosnummer);
        // A null tippreihe means generation timed out; Retry calls this method again with the same
        // options.
        if (tippschein.tippreihe == null) {
            // Beim Würfeln trat ein Timeout auf. Optionen: Abbrechen, Wiederholen, Einstellungen öffnen
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setNeutralButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onWuerfeln(anzTippreihen, bLosnummer);
                        }
                    });
            builder.setPositiveButton(activity.getString(R.string.openPreferences, activity.getString(R.string.MenuPrefs)),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.startActivity(new Intent(activity, LottozahlenPreferenceActivity.class));
                        }
                    });
            builder.setTitle(R.string.Wuerfeln);
            builder.setMessage(activity.getString(R.string.wuerfelnTimeoutMsg, activity.getString(R.string.app_name),
                    activity.getString(R.string.prefMaximierung),
                    activity.getString(R.string.prefAuszuschließendeZahlenTitle)));
            builder.create().show();
        }
        else {
            // Tippschein mitsamt Tippreihen abspeichern
            if (wuerfelListener != null) wuerfelListener.onTippscheinWuerfelnVorbereitung(tippscheinId);
            if (tippscheinId >= 0)
                dataAccess.replaceTippreihenUndGgfLosnummer(tippscheinId, tippschein, bLosnummer);
            else tippscheinId = dataAccess.insertNewTippschein(tippschein);
            // This receives the stored ID, including for newly inserted tickets.
            if (wuerfelListener != null) wuerfelListener.onTippscheinGewuerfelt(tippscheinId);
            dismiss();
        }
    }

    /**
     * Aktiviert die 6aus49-Teilnahme und zeigt den Dialog erneut an
     */
    private void onAktiviere6aus49() {
        // Participation is stored per ticket for existing tickets, and in the preferences for new
        // ones.
        if (tippscheinId >= 0) dataAccess.setTeilnahme6aus49(tippscheinId, true);
        else {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_6AUS49, true);
            prefsEditor.commit();
        }
        // With participation now true, the new dialog shows the row selection layout.
        ZahlenErzeugenDlgFragment.show(getActivity(), tippscheinId, wuerfelListener);
    }

    /**
     * Würfelt nur die Losnummer und speichert sie
     */
    private void onLosnummerWuerfeln() {
        try {
            // Zero rows and number-only generation: only the Losnummer is drawn.
            Tippschein tippschein = new Tippschein(prefs, 0, false, true);
            if (wuerfelListener != null) wuerfelListener.onTippscheinWuerfelnVorbereitung(tippscheinId);
            if (tippscheinId >= 0)
                dataAccess.replaceLosnummer(tippscheinId, tippschein.losnummer);
            else tippscheinId = dataAccess.insertNewTippschein(tippschein);
        } catch (Exception e) {
            // Any failure is only logged. The callback below still runs, with the ID still < 0 if
            // no insert happened.
            MyUtils.e(getClass().getName(), "onWuerfeln()", e);
        }
        if (wuerfelListener != null) wuerfelListener.onTippscheinGewuerfelt(tippscheinId);
    }
}
