/*
 * Dialog explaining why notifications need permission, with a single "allow" button. Clicking it
 * calls back into the hosting activity, which must implement
 * NotificationsPermissionRequestListener and performs the actual request.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class NotificationsPermissionRequest extends DialogFragment {

    public interface NotificationsPermissionRequestListener {
        void onRequestPermission();
    }

    private NotificationsPermissionRequestListener listener;
    /**
     * The cast fails early, when the fragment attaches, if the host activity lacks the listener
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NotificationsPermissionRequestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement NotificationsPermissionRequestListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
        .setTitle(R.string.notificationPermissionTitle)
        .setMessage(R.string.notificationPermissionExplanation)
        .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            // The dialog itself requests nothing; the host decides how to ask for the permission.
            public void onClick(DialogInterface dialog, int id) {
                listener.onRequestPermission();
            }
        });

        return builder.create();
    }

    private void onNegativeButtonClicked() {

    }
}
