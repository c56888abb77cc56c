/*
 * Shows a dialog for editing a Tippschein's Losnummer, with one 0-to-9 wheel per digit and
 * Tippschein.LOSNUMMER_LAENGE digits. The caller sets the ID and, optionally, the starting digits
 * through the setters. OK stores the digits with replaceLosnummer; cancel does nothing.
 * onSaveInstanceState keeps the ID and the current digits so a recreated dialog comes back in the
 * same state.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class EditLosnummerDlgFragment extends DialogFragment {
    private static final String
        BUNDLE_KEY_TIPPSCHEIN_ID = "TippscheinID",
        BUNDLE_KEY_NUMBERS       = "Numbers";

    private EditNumberView view = null;
    private int[] digits = null;
    /**
     * Stays -1 until setTippscheinId or saved state provides a real ID.
     */
    private long tippscheinId = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the saved values take the place of anything the setters supplied.
        if (savedInstanceState != null) {
            tippscheinId = savedInstanceState.getLong(BUNDLE_KEY_TIPPSCHEIN_ID);
            digits = savedInstanceState.getIntArray(BUNDLE_KEY_NUMBERS);
        }
        view = new EditNumberView(getActivity(), Tippschein.LOSNUMMER_LAENGE, 0, 9);
        if (digits != null) {
            view.setNumber(digits);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlgTitleLosnummer);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataAccess da = DataAccess.getInstance(getActivity());
                da.replaceLosnummer(tippscheinId, view.getNumbers());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_KEY_TIPPSCHEIN_ID, tippscheinId);
        if (view != null) outState.putIntArray(BUNDLE_KEY_NUMBERS, view.getNumbers());
    }

    /**
     * Works before the dialog exists, by keeping the digits for onCreateDialog, and afterwards, by
     * updating the wheels directly.
     */
    public void setNumber(int[] digits) {
        this.digits = digits;
        if (view != null) {
            view.setNumber(digits);
        }
    }

    public void setTippscheinId(long id) {
        tippscheinId = id;
    }
}
