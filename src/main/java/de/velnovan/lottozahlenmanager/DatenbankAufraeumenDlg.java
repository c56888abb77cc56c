/*
 * Confirmation dialog whose onConfirm asks the linked GewinnzahlenFragment to start the database
 * cleanup, ignoring the passed data.
 */
package de.velnovan.lottozahlenmanager;

import java.io.Serializable;

public class DatenbankAufraeumenDlg extends ConfirmDialogFragment {

    private GewinnzahlenFragment gewinnzahlenFragment;

    public void setGewinnzahlenFragment(GewinnzahlenFragment gewinnzahlenFragment) {
        this.gewinnzahlenFragment = gewinnzahlenFragment;
    }

    @Override
    public void onConfirm(Serializable daten) {
        // If no fragment was set through setGewinnzahlenFragment, confirming does nothing.
        if(gewinnzahlenFragment != null)
            gewinnzahlenFragment.starteDatenbankAufräumen();
    }
}
