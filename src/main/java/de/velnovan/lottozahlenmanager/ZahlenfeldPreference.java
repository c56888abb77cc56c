package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import java.util.HashSet;
import java.util.Set;

/**
 * Eigener Preference-Dialog mit Eingabemöglichkeit für die Lottozahlen
 */
public class ZahlenfeldPreference extends DialogPreference {
    private final static String separator = ",";
    private Set<Integer> zahlenfeld;

    public ZahlenfeldPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.zahlenfeld);
    }

    @Override
    protected View onCreateDialogView() {
        // Re-read on each opening, so edits from a cancelled dialog are discarded.
        zahlenEinlesen();
        GridView gridView = (GridView) super.onCreateDialogView();
        gridView.setAdapter(new ZahlenfeldAdapter((Activity)this.getContext(), zahlenfeld));
        return gridView;
    }

    /**
     * Speichern der angeklickten Zahlen
     * @param positiveResult true = OK, Werte übernehmen
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult){
            StringBuilder strbuffBuffer = new StringBuilder();
            // HashSet iteration order is unspecified, so the stored order may differ from the
            // order the numbers were clicked.
            for (Integer i: zahlenfeld){
                strbuffBuffer.append(i).append(separator);
            }
            // Removes the trailing separator. For example, {3, 17} becomes "3,17", and an empty
            // set gives "".
            if (strbuffBuffer.length() > 0) strbuffBuffer.delete(strbuffBuffer.length() - 1, strbuffBuffer.length());
            persistString(strbuffBuffer.toString());
        }
        super.onDialogClosed(positiveResult);
    }

    private void zahlenEinlesen(){
        // With nothing stored, "" splits into one empty token. parseInt rejects it, so the result
        // is an empty set.
        zahlenfeld = stringToZahlenfeld(getPersistedString(""));
    }

    /**
     * Wandelt den gespeicherten String in die Menge der angekreuzten Zahlen um
     * @param str String, in dem die Zahlen durch Komma getrennt sind
     * @return Menge der Zahlen; leer, wenn der String nicht gelesen werden kann
     */
    public static Set<Integer> stringToZahlenfeld(String str){
        Set<Integer> feldListe = new HashSet<>();
        try {
            for (String s: str.split(separator)){
                feldListe.add(Integer.parseInt(s));
            }
        }
        catch (NumberFormatException e){
            // A single unreadable entry discards all numbers, not just that one.
            feldListe.clear();
        }
        return feldListe;
    }
}
