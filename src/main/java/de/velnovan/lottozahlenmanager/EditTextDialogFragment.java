/*
 * Serves as a base class for dialogs made of one text box with OK and Cancel. onCreateDialog is
 * final and calls the subclass's onInit first. onInit must call setDlgTitle, otherwise creation
 * throws IllegalStateException, and it may set the initial text. OK passes the box's text to onOK.
 * Text saved across recreation takes precedence over the initial text.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public abstract class EditTextDialogFragment extends DialogFragment {
    private static final String
        EDIT_TEXTBOX_TEXT = "EditTextBoxText";

    public static final String
        ARG_DLG_TITLE = "DialogTitle";

    protected EditText editTextBox;
    private String dlgTitle = null, initialEditTextboxText = null;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // onInit must come first, because the title check and the initial text below depend on
        // what it sets.
        onInit();

        final FragmentActivity context = getActivity();
        // On first creation there is no saved state, so this is null and the initial text is used
        // instead.
        final String savedEditTextBoxText = savedInstanceState != null ? savedInstanceState.getString(EDIT_TEXTBOX_TEXT) : null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (dlgTitle == null) {
            throw new IllegalStateException("EditTextDialogFragment: setDlgTitle(String) oder setDlgTitle(int) wurde nicht aufgerufen");
        }
        builder.setTitle(dlgTitle);

        editTextBox = new EditText(context);
        editTextBox.setText(savedEditTextBoxText == null ? initialEditTextboxText : savedEditTextBoxText);

        builder.setView(editTextBox);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOK(editTextBox.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without calling onOK.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    public abstract void onInit();

    public abstract void onOK(String editText);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // editTextBox is null until onCreateDialog has run, so nothing is saved before then.
        if (editTextBox != null) {
            outState.putString(EDIT_TEXTBOX_TEXT, editTextBox.getText().toString());
        }
    }

    public void setDlgTitle(String dlgTitle) {
        this.dlgTitle = dlgTitle;
    }

    /**
     * Needs getActivity(), so it works only while the fragment is attached, for example from
     * onInit.
     */
    public void setDlgTitle(int dlgTitleResourceId) {
        setDlgTitle(getActivity().getText(dlgTitleResourceId).toString());
    }

    public void setInitialEditTextboxText(String initialEditTextboxText) {
        this.initialEditTextboxText = initialEditTextboxText;
    }

    public void setInitialEditTextboxText(int initialEditTextboxTextResId) {
        setInitialEditTextboxText(getActivity().getText(initialEditTextboxTextResId).toString());
    }
}
