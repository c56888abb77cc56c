/*
 * Shows a dialog that duplicates a Tippschein. It reads the source ID from the fragment arguments
 * and shows the source name. It proposes a copy name that no Tippschein uses yet, and the user may
 * edit it. On OK it passes the ID and the edited name to Tippscheine.dupliziere and hands the
 * returned ID to the optional listener. Callers use show() to build the arguments and display the
 * dialog. They then call setListener on the returned instance to receive the new ID.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class DuplizierenDlgFragment extends DialogFragment {
    public static final String ARG_TIPPSCHEIN_ID = "TippscheinID";
    private String[] existirerendeTippscheinNamen = null;
    private TextView neueNamen;
    private TextView neueNamenText;
    private String origName;
    Activity activity;
    DataAccess dataAccess;
    /**
     * Not kept in the arguments, so a fragment recreated by the system has no listener unless
     * setListener is called on that new instance.
     */
    private OnConfirmListener listener = null;

    /**
     * The ID goes into the arguments bundle rather than a field, so onCreateDialog can still read
     * it after the fragment is recreated.
     */
    public static DuplizierenDlgFragment show(FragmentActivity activity, long tippscheinId) {
        Bundle args = new Bundle();
        args.putLong(ARG_TIPPSCHEIN_ID, tippscheinId);
        final DuplizierenDlgFragment fragment = new DuplizierenDlgFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "DuplizierenDlgFragment");
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        dataAccess = DataAccess.getInstance(activity);

        final long tippscheinId = getArguments().getLong(ARG_TIPPSCHEIN_ID);

        final View view = activity.getLayoutInflater().inflate(R.layout.duplizieren, null);
        final TextView tvOrigName = view.findViewById(R.id.duplizierenTippscheinNameOrig);
        neueNamen = view.findViewById(R.id.duplizierenNeueTippscheineNamen);
        neueNamenText = view.findViewById(R.id.duplizierenNeueTippscheineText);
        // origName must be set before setAnzDuplikate runs, because the proposed copy names are
        // built from it.
        origName = dataAccess.getTippscheinName(tippscheinId);
        tvOrigName.setText(origName);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.duplizieren);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final long idNeuerTippschein = Tippscheine.dupliziere(activity, tippscheinId, neueNamen.getText().toString());
                if (listener != null) {
                    listener.onConfirm(idNeuerTippschein);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog; nothing is copied and the listener is not called.
                getDialog().cancel();
            }
        });

        // Runs after the views are looked up, because it writes into neueNamen and neueNamenText.
        setAnzDuplikate(1);

        return builder.create();
    }

    public interface OnConfirmListener {
        void onConfirm(long tippscheinId);
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the plural label first, then rejects any count other than 1. The search tries the name
     * without an index first, then adds an index starting at 2 until no Tippschein has that name.
     * For example, if the plain name and index 2 are both taken, the proposal uses index 3.
     */
    private void setAnzDuplikate(int anzDuplikate) {
        neueNamenText.setText(getResources().getQuantityString(R.plurals.duplizierDlgTippscheinNamenNeu, anzDuplikate));
        if (anzDuplikate != 1) throw new IllegalArgumentException("Aktuell wird nur Erzeugen eines Duplikats unterstützt");
        String text = getString(R.string.duplizierNeuerNameOhneIndex, origName);
        if (dataAccess.tippscheinNameExists(text)) {
            int idx = 2;
            do {
                text = getString(R.string.duplizierNeuerNameMitIndex, origName, idx++);
            } while (dataAccess.tippscheinNameExists(text));
        }
        neueNamen.setText(text);
    }
}
