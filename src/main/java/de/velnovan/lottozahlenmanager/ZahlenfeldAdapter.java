package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Set;

/**
 * GridAdapter-Implementierung für die Eingabe von Lottozahlentippfeldern
 */
public class ZahlenfeldAdapter extends BaseAdapter implements View.OnClickListener {
    /** Aufrufende Activity */
    private Activity activity;
    /** Zahlenliste, in der die gewählten Zahlen gespeichert werden */
    private Set<Integer> zahlen;

    ZahlenfeldAdapter(Activity activity, Set<Integer> zahlen) {
        this.activity = activity;
        this.zahlen = zahlen;
    }

    /**
     * Liefert das Zahlenkästchen für eine Position
     * @param pos Index des anzuzeigenden Elements (0-basiert)
     * @param v Wiederverwendbare View
     * @param parent Übergeordnete View
     * @return Zahlenkästchen
     */
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        Zahlenkaestchen cb;
        if (v != null && v instanceof Zahlenkaestchen){
            cb = (Zahlenkaestchen) v;
        }
        else {
            LayoutInflater li = LayoutInflater.from(activity);
            cb = (Zahlenkaestchen) li.inflate(R.layout.zahlenkaestchen, parent, false);
        }
        // The view ID equals the lottery number (1 to 49); onClick() stores this ID, so it must
        // match the displayed text.
        cb.setId((int) this.getItemId(pos));
        cb.setText(Integer.toString(pos + 1));
        cb.setChecked(this.getItem(pos));
        // Recycled views are re-bound here, so each click refers to the current position's number.
        cb.setOnClickListener(this);
        return cb;
    }

    /**
     * Gibt an, ob die Zahl an dieser Position angekreuzt ist
     * @param pos Index 0-48
     * @return true = die Zahl pos + 1 ist angekreuzt
     */
    @Override
    public Boolean getItem(int pos){
        // The set holds lottery numbers 1 to 49, not zero-based positions.
        return (zahlen.contains(pos + 1));
    }

    /**
     * Wird aufgerufen, wenn das Kästchen in obigem getView() angeklickt wurde
     * @param v Aktuell verwendetes View
     */
    @Override
    public void onClick(View v) {
        Zahlenkaestchen cb = (Zahlenkaestchen)v;
        cb.toggle();

        if (cb.isChecked()){
            // Changes go straight into the set owned by the caller; adding a number twice leaves a
            // single entry.
            zahlen.add(v.getId());
        }
        else{
            zahlen.remove(v.getId());
        }
    }

    @Override
    public int getCount(){
        // The grid always shows exactly 49 fields, numbers 1 to 49.
        return Tippreihe.ANZ_KUGELN;
    }

    @Override
    public long getItemId(int pos){
        return pos + 1;
    }
}
