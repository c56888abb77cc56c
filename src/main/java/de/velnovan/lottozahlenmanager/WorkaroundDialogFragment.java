package de.velnovan.lottozahlenmanager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Standard-DialogFragment, dessen show() eine IllegalStateException abfängt und protokolliert
 */
public class WorkaroundDialogFragment extends DialogFragment {

    /**
     * Zeigt den Dialog an; eine IllegalStateException wird nur protokolliert
     * @param manager FragmentsManager
     * @param tag Tag, der diesem Fragment zugewiesen werden soll
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // If show() comes after the state was saved, the exception is only logged. The dialog is
        // then simply not shown, and the caller gets no signal.
        try {
            // To avoid the "java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState"
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            MyUtils.e("WorkaroundDialogFrag", "Exception (would have crashed the application in a regular DialogFragment, " +
                    "but here, it was caught by WorkaroundDialogFragment):", e);
        }
    }
}
