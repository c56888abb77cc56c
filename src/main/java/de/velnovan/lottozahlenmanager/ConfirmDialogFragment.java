/*
 * Base class for a yes/no confirmation dialog in which a subclass supplies onConfirm. The public
 * show overloads pack a message (resource id or plain text), an optional title id and an optional
 * Serializable into the fragment arguments. onCreateDialog reads them back from those arguments,
 * so they survive fragment re-creation, and the positive button passes the stored value to
 * onConfirm.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;

public abstract class ConfirmDialogFragment extends DialogFragment {
    public static final String STR_MSG_KEY = "MessageString";
    public static final String INT_MSG_KEY = "MessageID";
    public static final String INT_TITLE_KEY = "TitleID";
    public static final String OPT_ARG_KEY = "OptArg";

    public abstract void onConfirm(Serializable optArg);

    public void show(FragmentManager fm, int msgId, Serializable optArg) {
        Bundle args = new Bundle();
        args.putInt(INT_MSG_KEY, msgId);
        show(fm, args, optArg);
    }

    public void show(FragmentManager fm, String msg, Serializable optArg) {
        Bundle args = new Bundle();
        args.putString(STR_MSG_KEY, msg);
        show(fm, args, optArg);
    }

    public void show(FragmentManager fm, int titleId, int msgId, Serializable optArg) {
        Bundle args = new Bundle();
        args.putInt(INT_TITLE_KEY, titleId);
        args.putInt(INT_MSG_KEY, msgId);
        show(fm, args, optArg);
    }

    private void show(FragmentManager fm, Bundle args, Serializable optArg) {
        if (optArg != null)
            args.putSerializable(OPT_ARG_KEY, optArg);
        this.setArguments(args);
        // The simple class name serves as the fragment tag.
        this.show(fm, this.getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Serializable arg;

        Bundle args = getArguments();
        String msg;
        // A message resource id wins over a plain string when both are present.
        if (args.containsKey(INT_MSG_KEY)) {
            msg = this.getString(args.getInt(INT_MSG_KEY));
        } else {
            msg = args.getString(STR_MSG_KEY);
        }

        arg = this.getArguments().getSerializable(OPT_ARG_KEY);

        // getInt yields 0 when no title was given, and 0 means the dialog has no title.
        int titleId = getArguments().getInt(INT_TITLE_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != 0)
            builder.setTitle(titleId);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // arg is null when show received no optional argument.
                onConfirm(arg);
            }
        });
        // With no listener, the no button just dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }
}
