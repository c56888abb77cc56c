/*
 * Confirmation dialog that, on confirm, saves the given tickets to the given file, overwriting it.
 * It receives both through a Serializable Args object.
 */
package de.velnovan.lottozahlenmanager;

import java.io.File;
import java.io.Serializable;

public class OverwriteConfirmDlg extends ConfirmDialogFragment {

    /**
     * Bundles the target file and ticket ids into one Serializable value, the form in which
     * onConfirm receives its parameters.
     */
    public static class Args implements Serializable {
        private static final long serialVersionUID = 2L;
        File file;
        long[] tippscheinIds;
        public Args(File file, long[] tippscheinIds) {
            this.file = file;
            this.tippscheinIds = tippscheinIds;
        }
    }

    @Override
    public void onConfirm(Serializable params) {
        // params must be an Args instance; any other type fails at this cast.
        Args args = (Args)params;
        SaveFilenameDialogFragment.speichereTippscheine(getActivity(), args.tippscheinIds, args.file);
    }
}
