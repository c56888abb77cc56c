/*
 * On confirmation, casts the payload to TippreihenData and hands it with the activity to
 * EditTippreihenDialogFragment.tippreiheUebernehmen.
 */
package de.velnovan.lottozahlenmanager;

import java.io.Serializable;

public class MustertippConfirmDlg extends ConfirmDialogFragment {

   @Override
   public void onConfirm(Serializable data) {
      EditTippreihenDialogFragment.tippreiheUebernehmen(getActivity(),
            (EditTippreihenDialogFragment.TippreihenData) data);
   }
}
