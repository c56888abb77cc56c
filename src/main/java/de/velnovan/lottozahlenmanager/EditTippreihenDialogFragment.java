/*
 * Shows a dialog for entering or editing one Tippreihe of a Tippschein. The arguments choose the
 * mode: a negative Tippschein ID creates a new Tippschein, a negative index appends a row, the
 * insert flag inserts at the index, and otherwise the row at the index is replaced. A stored
 * preference chooses between two views: number wheels or a Zahlenfeld grid backed by a set. The
 * neutral button flips that preference and reopens the dialog with the current selection. OK
 * validates the numbers and then either asks about a recognised pattern or saves them through
 * tippreiheUebernehmen.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class EditTippreihenDialogFragment extends DialogFragment {
    public static final String
        ARG_KEY_TIPPREIHEN_IDX = "TippreihenNr",
        ARG_KEY_TIPPSCHEIN_ID = "TippscheinID",
        ARG_KEY_INSERT_FLAG = "Insert"; // true wenn beim Bearbeiten eine neue Tippreihe eingefügt werden soll
    private static final String
        ARG_KEY_SELECTED_NUMBERS = "Numbers",
        BUNDLE_KEY_SAVE_STATE = "NumberState",
        PREF_DIALOG_TYPE = "editTippreiheDialogType";

    private SharedPreferences prefs;
    private View view;
    private long tippscheinId;
    private boolean insertFlag;
    /**
     * The selection in grid mode; the same set is handed to ZahlenfeldAdapter, which updates it.
     * It stays null in wheel mode.
     */
    private Set<Integer> zahlenfeldSet;

    /**
     * Stores one row according to the fields of tr. With no Tippschein yet, a new one holding just
     * this row is inserted and its ID is written back into tr. Otherwise a negative index appends,
     * the insert flag inserts at the index, and anything else replaces the row at the index. The
     * context is notified only if it implements TippreiheEingegebenListener.
     */
    public static void tippreiheUebernehmen(Context ctx, TippreihenData tr) {
        if (tr.tippscheinId < 0) {
            // es existiert noch gar kein Tippschein, der kann jetzt angelegt werden:
            Tippschein ts = new Tippschein(ctx);
            ts.tippreihe = new Vector<>();
            Tippreihe t = new Tippreihe();
            t.tipp = tr.tippreihe;
            ts.tippreihe.add(t);
            tr.tippscheinId = DataAccess.getInstance(ctx).insertNewTippschein(ts);
        } else {
            // neue Tippreihe zu vorhandenem Tippschein:
            if (tr.index < 0) {
                DataAccess.getInstance(ctx).appendTippreihe(tr.tippscheinId, tr.tippreihe);
            } else {
                if (tr.insert) {
                    DataAccess.getInstance(ctx).insertTippreihe(tr.tippscheinId, tr.index, tr.tippreihe);
                } else {
                    DataAccess.getInstance(ctx).replaceTippreihe(tr.tippscheinId, tr.index, tr.tippreihe);
                }
            }
        }
        if (ctx instanceof TippreiheEingegebenListener) {
            ((TippreiheEingegebenListener)ctx).onTippreiheEingegeben(tr.tippscheinId);
        }
    }

    public interface TippreiheEingegebenListener {
        void onTippreiheEingegeben(long tippscheinId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final Activity activity = getActivity();
        final int trIdx = getArguments().getInt(ARG_KEY_TIPPREIHEN_IDX);

        tippscheinId = getArguments().getLong(ARG_KEY_TIPPSCHEIN_ID);
        insertFlag = getArguments().getBoolean(ARG_KEY_INSERT_FLAG);

        String dlgTitle = null;
        int[] selectedNumbers = getArguments().getIntArray(ARG_KEY_SELECTED_NUMBERS);
        int[] preselect = null;

        // The title follows the same mode order as tippreiheUebernehmen. Titles show the index
        // plus 1, so index 0 appears as row 1.
        if (tippscheinId < 0) {
            dlgTitle = getString(R.string.neuEingeben);
        } else if (trIdx < 0) {
            dlgTitle = getString(R.string.menuEnterNewRow);
        } else if (insertFlag) {
            dlgTitle = getString(R.string.dlgTippreiheEditInsertTitle, trIdx + 1);
        } else {
            dlgTitle = getString(R.string.dlgTippreiheEditTitle, trIdx + 1);
            DataAccess da = DataAccess.getInstance(getActivity());
            Tippschein ts = da.getTippschein(tippscheinId);
            // Existing numbers are preselected only when an existing row is being replaced.
            preselect = ts.tippreihe.get(trIdx).tipp;
        }

        // Precedence: saved state first, then numbers passed in the arguments, which
        // onAnsichtWechseln uses when switching views, then the preselected row.
        if (savedInstanceState != null) {
            selectedNumbers = savedInstanceState.getIntArray(BUNDLE_KEY_SAVE_STATE);
        } else if (selectedNumbers == null) {
            selectedNumbers = preselect;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A preference of 0, the default, selects the grid; any other value selects
        // TIPPS_PRO_TIPPREIHE wheels with values 1 to ANZ_KUGELN.
        if (prefs.getInt(PREF_DIALOG_TYPE, 0) != 0) {
            EditNumberView v = new EditNumberView(activity, Tippreihe.TIPPS_PRO_TIPPREIHE, 1, Tippreihe.ANZ_KUGELN);
            if (selectedNumbers != null) {
                v.setNumber(selectedNumbers);
            }
            view = v;
        } else {
            zahlenfeldSet = new HashSet<>();
            if (selectedNumbers != null) { /* sonst wird eine Tippreihe ohne vordefinierte Zahlen erzeugt */
                for (int i : selectedNumbers) {
                    zahlenfeldSet.add(i);
                }
            }
            GridView zfGrid = (GridView) activity.getLayoutInflater().inflate(R.layout.zahlenfeld, null);
            zfGrid.setAdapter(new ZahlenfeldAdapter(activity, zahlenfeldSet));
            view = zfGrid;
        }

        builder.setTitle(dlgTitle);

        LinearLayout layout = new LinearLayout(activity);
        final EditText et = new EditText(activity);
        et.setVisibility(View.GONE);
        layout.addView(et);
        Button btn = new Button(activity);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setVisibility(View.VISIBLE);
                et.requestFocus();
            }
        });
        layout.addView(btn);

        builder.setView(view);

        // The OK listener is left null here and set in onShow instead, so the dialog does not
        // close by itself and an invalid row keeps it open.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setNeutralButton(R.string.changeView, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onAnsichtWechseln();
            }
        });

        final AlertDialog dlg =  builder.create();
        Window window = dlg.getWindow();
        // Clearing these flags lets the soft keyboard appear for text fields inside the dialog,
        // such as the wheel edit box.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed only when onDialogOK accepts the numbers.
                        if (onDialogOK(getSelectedNumbers(), trIdx)) {
                            dismiss();
                        }
                    }
                });
            }
        });
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(BUNDLE_KEY_SAVE_STATE, getSelectedNumbers());
    }

    /**
     * Sorts tipp in place before checking it. An invalid row shows a toast and returns false so
     * the dialog stays open. A row with a recognised pattern goes to a confirmation dialog instead
     * of being saved at once. Both of those paths return true and close this dialog.
     */
    private boolean onDialogOK(int[] tipp, int trIdx) {
        Arrays.sort(tipp);

        // Validitätsprüfung
        if (!Tippreihe.plausiCheck(tipp)) {
            Toast.makeText(getActivity(), R.string.toastInvalidTippreihe, Toast.LENGTH_SHORT).show();
            return false;
        }
        Tippreihe t = new Tippreihe();
        t.tipp = tipp;
        TippreihenData d = new TippreihenData(tippscheinId, tipp, trIdx, insertFlag);
        if (t.mustererkennung()) { // Muster erkannt: erst nachfragen
            MustertippConfirmDlg dlg = new MustertippConfirmDlg();
            dlg.show(getFragmentManager(), R.string.mustertippQuery, d);
        } else {
            tippreiheUebernehmen(getActivity(), d);
        }
        return true;
    }

    /**
     * Toggles the preference between 0 and 1. commit writes it synchronously, so the next
     * onCreateDialog reads the new value. The current selection goes into the same arguments
     * bundle before this dialog is replaced.
     */
    private void onAnsichtWechseln() {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(PREF_DIALOG_TYPE, prefs.getInt(PREF_DIALOG_TYPE, 0) == 0 ? 1 : 0);
        e.commit();

        Bundle args = getArguments();
        args.putIntArray(ARG_KEY_SELECTED_NUMBERS, getSelectedNumbers());

        dismiss();

        // nochmal anzeigen mit neuer Ansicht
        MyUtils.showDialog(getActivity(), EditTippreihenDialogFragment.class, args);
    }

    /**
     * Wheel mode returns the values in wheel order. Grid mode returns the set sorted, and its
     * length is the number of numbers toggled on, which plausiCheck later checks.
     */
    private int[] getSelectedNumbers() {
        int[] selectedNumbers;
        if (view instanceof EditNumberView) {
            selectedNumbers = ((EditNumberView) view).getNumbers();
        } else {
            selectedNumbers = MyUtils.objectArrayToIntArray(zahlenfeldSet.toArray());
            Arrays.sort(selectedNumbers);
        }
        return selectedNumbers;
    }

    /**
     * Serializable so the data can be stored in a Bundle. The same object carries the new
     * Tippschein ID back after tippreiheUebernehmen creates one.
     */
    static class TippreihenData implements Serializable {
        protected long tippscheinId;
        protected int[] tippreihe;
        protected int index;
        protected boolean insert;
        TippreihenData(long tippscheinId, int[] tippreihe, int index, boolean insert) {
            this.tippscheinId = tippscheinId;
            this.tippreihe = tippreihe;
            this.index = index;
            this.insert = insert;
        }

        static final long serialVersionUID = 0;
    }
}
