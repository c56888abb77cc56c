/*
 * Shows a dialog for renaming a Tippschein, built on EditTextDialogFragment. onInit requires the
 * ID argument, sets the title and fills the box with the current name. onOK trims the input and
 * does nothing if the name is unchanged. It shows a toast and keeps the old name if another
 * Tippschein already has the new name; otherwise it stores the new name.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

public class EditTippscheinNameDlgFragment extends EditTextDialogFragment {
    public static final String
            ARG_TIPPSCHEIN_ID = "TippscheinId";
    private Context ctx;
    private DataAccess da;
    private long tippscheinId;
    private String oldName;

    @Override
    public void onInit() {
        ctx = getActivity();
        da = DataAccess.getInstance(ctx);
        Bundle args = getArguments();
        if (!args.containsKey(ARG_TIPPSCHEIN_ID)) {
            throw new IllegalStateException("EditTippscheinNameDlgFragment: Argument ARG_TIPPSCHEIN_ID wurde nicht gesetzt");
        }
        tippscheinId = args.getLong(ARG_TIPPSCHEIN_ID);
        setDlgTitle(R.string.dlgTitleTippscheinName);
        oldName = da.getTippscheinName(tippscheinId);
        setInitialEditTextboxText(oldName);
    }

    @Override
    public void onOK(String editText) {
        editText = editText.trim();
        // Comparing against oldName means that keeping the same name is not reported as a
        // duplicate. A rejected name leaves only the toast, because the OK button still closes the
        // dialog.
        if (!editText.equals(oldName)) {
            if (da.tippscheinNameExists(editText)) {
                Toast.makeText(ctx, ctx.getString(R.string.tippscheinNameExists, editText), Toast.LENGTH_SHORT).show();
                return;
            }
            da.replaceTippscheinName(tippscheinId, editText);
        }
    }
}
