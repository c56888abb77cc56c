/*
 * Shows a message with an optional title and an OK button. Inside a FragmentActivity the message
 * and title travel as fragment arguments, so the dialog can be recreated from the bundle; any
 * other context gets a plain AlertDialog shown directly. All show overloads end in the
 * three-argument form.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

public class MsgBox extends WorkaroundDialogFragment {

   private static final String ARG_MSG = "msg";
   private static final String ARG_TITLE = "title";


   public static void show(Context context, int resID) {
      show(context, context.getString(resID));
   }

   /**
    * The message resource is a format string filled with vars. Note that the message comes before
    * the title in the call it forwards to.
    */
   public static void show(Context context, int resIDtitle, int resIDmsg, Object... vars) {
      show(context, String.format(context.getString(resIDmsg), vars), context.getString(resIDtitle));
   }

   public static void show(Context context, String msg){
      show(context, msg, null);
   }

   public static void show(Context context, String msg, String title) {
      if (context instanceof FragmentActivity) {
         Bundle arguments = new Bundle();  // DialogFragment will be re-instantiated with this bundle
         arguments.putString(ARG_MSG, msg);
         if (title != null)
            arguments.putString(ARG_TITLE, title);
         MsgBox msgbox = new MsgBox();
         msgbox.setArguments(arguments);
         msgbox.show(((FragmentActivity) context).getSupportFragmentManager(), "MsgBox");
      } else {
         createDialog(context, msg, title).show();
      }
   }

   /**
    * A null message or title leaves that part out; the OK button only dismisses the dialog.
    */
   private static Dialog createDialog(Context context, String msg, String title) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      if (msg != null)
         builder.setMessage(msg);
      if (title != null)
         builder.setTitle(title);

      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      return builder.create();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle arg = getArguments();
      // A missing title key returns null, so the recreated dialog has no title.
      return createDialog(getActivity(), arg.getString(ARG_MSG), arg.getString(ARG_TITLE));
   }
}
