/*
 * List fragment that shows every stored draw through GewinnzahlenAdapter. The adapter is rebuilt
 * whenever a display preference changes or the observed LottoProvider URIs report a change. The
 * instance is retained across configuration changes, so the cleanup task, the dialog state and the
 * progress values survive, and onActivityCreated can restore the dialog. The database cleanup runs
 * as an AsyncTask: it switches off content observation, deletes superfluous draws one by one with
 * a progress dialog, and then turns observation back on and reloads the list.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.util.List;

public class GewinnzahlenFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;
    FragmentFlipAnimationDelegate delegate = new FragmentFlipAnimationDelegate();
    private List<Zahlensatz> zahlensatzList;
    /**
     * Fully opaque white in ARGB, used when no Superzahl ball colour has been stored.
     */
    private static final int DEFAULT_SUPERZAHL_KUGEL_FARBE = 0xFF_FFFFFF;
    private int superzahlKugelFarbe;
    private String prefKeySuperzahlKugelFarbe;
    /**
     * Kept on the retained instance so a running cleanup can be detected again after the activity
     * is recreated.
     */
    private DatenbankAufraeumTask datenbankAufräumTask;
    private ContentResolver resolver;
    private ContentObserver observer;
    private boolean dispLotto;
    private boolean dispSpiel77;
    private boolean dispSuper6;
    private boolean dispGluecksspirale;
    private boolean dispQuoten;
    private String prefKeyDispLotto;
    private String prefKeyDispSpiel77;
    private String prefKeyDispSuper6;
    private String prefKeyDispGluecksspirale;
    private String prefKeyDispQuoten;
    private ProgressDialog lDlg;
    /**
     * A negative value means the indeterminate spinner is showing. This value and maxProgressValue
     * let a new dialog resume in the same style and position.
     */
    private int lastProgressValue;
    private int maxProgressValue;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Retention keeps the task, the list and the progress fields alive across rotation instead
        // of recreating them.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and unregistered in onDestroy, so the listener lives exactly as long as
        // the retained instance.
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefKeySuperzahlKugelFarbe = getString(R.string.prefColSZKey);
        prefKeyDispLotto = getString(R.string.prefKeyDispZiehungen6aus49);
        prefKeyDispSpiel77 = getString(R.string.prefKeyDispZiehungenSpiel77);
        prefKeyDispSuper6 = getString(R.string.prefKeyDispZiehungenSuper6);
        prefKeyDispGluecksspirale = getString(R.string.prefKeyDispZiehungenGlücksspirale);
        prefKeyDispQuoten = getString(R.string.prefKeyDispZiehungenQuoten);
        // The initial list is loaded synchronously. Later reloads go through updateContent.
        zahlensatzList = DataAccess.getInstance(getActivity()).getAllGewinnzahlen();

        loadPrefs();
        // The no-argument Handler binds to the looper of the thread calling onCreate, so onChange
        // and the adapter rebuild run on that thread.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Wird ausgeführt, wenn sich Daten an einer der beobachteten Provider-URIs ändern
                super.onChange(selfChange);
                updateContent();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // resolver stays null if observation was never set up, for example when the fragment is
        // destroyed before onActivityCreated.
        if ((resolver != null) && (observer != null)) resolver.unregisterContentObserver(observer);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh adapter is created on each start so it is bound to the current activity.
        setAdapter();
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu pMenu, @NonNull View pV, ContextMenu.ContextMenuInfo pMenuInfo) {
        // Wischgesten-Erkennung abbrechen, dann das Kontextmenü aufbauen
        if (getActivity() instanceof Lottozahlenmanager) ((Lottozahlenmanager) getActivity()).cancelHorzSwipeDetection();
        // Inflates the context menu registered for this list in onViewCreated.
        getActivity().getMenuInflater().inflate(R.menu.gewinnzahlen_context_menu, pMenu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem pItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) pItem.getMenuInfo();

        switch (pItem.getItemId()) {
            case R.id.anzeigeKonfigurieren:
                startActivity(new Intent(getActivity(), LottozahlenPrefActivityZiehungenInfos.class));
                return true;
            case R.id.datenbankAufräumen:
                // The dialog gets a reference to this fragment so it can call back into it when
                // confirmed.
                DatenbankAufraeumenDlg dlg = new DatenbankAufraeumenDlg();
                dlg.setGewinnzahlenFragment(this);
                dlg.show(getFragmentManager(), R.string.datenbankAufräumenDlgTitle, R.string.datenbankAufräumenDlgText, null);
                return super.onContextItemSelected(pItem);
            default:
                return super.onContextItemSelected(pItem);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The flip-animation delegate sees the activity before the fragment's own attach logic
        // runs.
        delegate.onAttach(activity);
        super.onAttach(activity);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        super.onCreateAnimation(transit, enter, nextAnim);
        // The base result is discarded; the animation always comes from the delegate.
        return delegate.onCreateAnimation(this, transit, enter, nextAnim);
    }

    private void loadPrefs() {
        superzahlKugelFarbe = prefs.getInt(prefKeySuperzahlKugelFarbe, DEFAULT_SUPERZAHL_KUGEL_FARBE);
        // Every section defaults to visible until the user switches it off.
        dispLotto = prefs.getBoolean(prefKeyDispLotto, true);
        dispSpiel77 = prefs.getBoolean(prefKeyDispSpiel77, true);
        dispSuper6 = prefs.getBoolean(prefKeyDispSuper6, true);
        dispGluecksspirale = prefs.getBoolean(prefKeyDispGluecksspirale, true);
        dispQuoten = prefs.getBoolean(prefKeyDispQuoten, true);
    }

    /**
     * Does nothing when detached, because the adapter needs the activity as its context.
     */
    private void setAdapter() {
        // Nur möglich, solange das Fragment an eine Activity gebunden ist
        if (getActivity() != null) setListAdapter(new GewinnzahlenAdapter(getActivity(), zahlensatzList, superzahlKugelFarbe, dispLotto, dispSpiel77, dispSuper6, dispGluecksspirale, dispQuoten));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pSharedPrefs, String pKey) {
        // A null key is ignored.
        if (pKey != null) {
            // Only the six display-related keys trigger a reload; any other preference change
            // leaves the list as it is.
            if (pKey.equals(prefKeySuperzahlKugelFarbe)
             || pKey.equals(prefKeyDispLotto)
             || pKey.equals(prefKeyDispSpiel77)
             || pKey.equals(prefKeyDispSuper6)
             || pKey.equals(prefKeyDispGluecksspirale)
             || pKey.equals(prefKeyDispQuoten)) {
                loadPrefs();
                setAdapter();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Läuft noch ein Aufräum-Task, den Fortschrittsdialog neu anzeigen:
        if ((datenbankAufräumTask != null) && (datenbankAufräumTask.isRunning())) {
            // Observation is not re-enabled here, because the running task switched it off and
            // turns it back on itself in abschließen.
            createNewProgressDialog(lastProgressValue, maxProgressValue);
        } else {
            // Content Observation beim Lotto-Provider aktivieren:
            setContentObservationAndAutoUpdate(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registrieren des Kontextmenüs für *diese* Fragment-ListView
        super.onViewCreated(view, savedInstanceState);
        // Registering here ties the menu to this fragment's ListView after the view exists.
        registerForContextMenu(getListView());
    }

    public void setContentObservationAndAutoUpdate(boolean pActivate) {
        // Stored so onDestroy can unregister the observer.
        resolver = getContext().getContentResolver();
        if (pActivate) {
            // Veränderungen an den Provider-Daten überwachen (s. observer in onCreate()):
            resolver.registerContentObserver(LottoProvider.URI_ZIEHUNGEN, true, observer);
            // The same observer is registered on four URIs, with descendants included. Any change
            // reloads the complete draw list.
            resolver.registerContentObserver(LottoProvider.URI_ZIEHUNGSZAHLEN_LOTTO, true, observer);
            resolver.registerContentObserver(LottoProvider.URI_ZIEHUNGSZAHLEN_GLUECKSSPIRALE, true, observer);
            resolver.registerContentObserver(LottoProvider.URI_QUOTEN, true, observer);
        } else {
            resolver.unregisterContentObserver(observer);
            resolver.unregisterContentObserver(observer);
            resolver.unregisterContentObserver(observer);
            resolver.unregisterContentObserver(observer);
        }
    }

    public void updateContent() {
        // Rereads all draws from the database and replaces the list shown.
        zahlensatzList = DataAccess.getInstance(getActivity()).getAllGewinnzahlen();

        // Adapter neu erzeugen und neu an View zuweisen
        setAdapter();
    }

    public void starteDatenbankAufräumen() {
        // Each call creates a new task and overwrites the field, so isRunning checks only ever see
        // the latest task.
        datenbankAufräumTask = new DatenbankAufraeumTask();
        datenbankAufräumTask.execute();
    }

    /**
     * Raw AsyncTask whose progress values are Integers: -1 selects the spinner, and values of zero
     * or more are cursor positions.
     */
    private class DatenbankAufraeumTask extends AsyncTask {
        private DataAccess dataAccess;
        private Cursor csr;
        private int anzGelöschteEinträge = 0;
        private boolean isRunning = false;

        @Override
        protected void onPreExecute() {
            dataAccess = DataAccess.getInstance(getContext());
            // Runs on the UI thread before doInBackground. Switching observation off stops every
            // single deletion from triggering a full list reload.
            setContentObservationAndAutoUpdate(false);
            isRunning = true;
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Shows the spinner while the cursor of superfluous draws is being queried.
            publishProgress(-1);    // Spezialwert -1: Sagt dem Fortschrittsdialog, "pulsierend" (indeterminate) zu sein
            csr = dataAccess.getÜberflüssigeGewinnzahlen();
            // Set before the first determinate progress is published, so the horizontal dialog
            // receives the right maximum. For example, with 3 rows the values 0, 1 and 2 are
            // published against a maximum of 3, because each position is reported before its row
            // is deleted.
            maxProgressValue = csr.getCount();
            csr.moveToFirst();
            // Cancellation is checked only between rows, so a deletion that has already started
            // always finishes.
            while ((!csr.isAfterLast()) && (!isCancelled())) {
                publishProgress(csr.getPosition());
                String ziehungsdatumString = csr.getString(0);
                // The same date is passed as both bounds of the range to delete.
                dataAccess.deleteGewinnzahlen(ziehungsdatumString, ziehungsdatumString);
                anzGelöschteEinträge++;
                csr.moveToNext();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // A new dialog is needed when none exists or when the sign of the value changes. For
            // example, going from -1 to 0 dismisses the spinner and creates the horizontal bar.
            int progressValue = ((Integer) values[0]).intValue();
            // Wenn ein neuer Progressdialog angezeigt werden muss (z.B. im Gegensatz zum bestehenden 'pulsierenden')
            if ((lDlg == null) || ((progressValue < 0) && (lastProgressValue >= 0)) || ((progressValue >= 0) && (lastProgressValue < 0))) {
                // Einen etwaigen bereits angezeigten Progressdialog zunächst ausblenden:
                if (lDlg != null) lDlg.dismiss();
                // Neuen Progressdialog erzeugen und anzeigen
                createNewProgressDialog(progressValue, maxProgressValue);
            }
            // Updated only after the comparison above, which needs the previous value.
            lastProgressValue = progressValue;
            // Negative values leave the spinner without a progress position.
            if (progressValue >= 0) lDlg.setProgress(progressValue);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Normal completion and cancellation both go through abschließen, since a cancelled
            // task gets onCancelled instead of onPostExecute.
            abschließen();
            super.onPostExecute(o);
        }

        @Override
        protected void onCancelled(Object o) {
            abschließen();
            super.onCancelled(o);
        }

        private void abschließen() {
            isRunning = false;
            Context context = getContext();
            Resources res = context.getResources();
            // After a cancel, the count covers only the rows deleted before the loop stopped.
            Toast.makeText(context, res.getQuantityString(R.plurals.einträgeGelöscht, anzGelöschteEinträge, anzGelöschteEinträge), Toast.LENGTH_LONG).show();
            // Content Observation wieder aktivieren:
            setContentObservationAndAutoUpdate(true);
            // A reload is needed because changes made while observation was off produced no
            // callback.
            updateContent();

            lDlg.dismiss();
            lDlg = null;

            // The cursor is closed on the UI thread after the loop has ended.
            csr.close();
        }

        public boolean isRunning() {
            // Read by onActivityCreated to decide whether to restore the dialog.
            return isRunning;
        }
    }

    /**
     * pProgressValue < 0 gives the indeterminate spinner; otherwise a horizontal bar with max
     * pMaxProgressValue. Also used to restore the dialog after a configuration change.
     */
    private void createNewProgressDialog(int pProgressValue, int pMaxProgressValue) {
        Context context = getContext();
        lDlg = new ProgressDialog(context);
        lDlg.setTitle(R.string.datenbankAufräumenDlgTitle);
        // Back or a tap outside cancels the dialog and, through the listener, the task.
        lDlg.setCancelable(true);
        lDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface pDialog) {
                datenbankAufräumTask.cancel(false); // Nicht unterbrechen; die Lösch-Schleife prüft isCancelled()
                pDialog.dismiss();
            }
        });
        // The spinner is used for negative values. In that case no maximum is set, so
        // pMaxProgressValue does not matter.
        if (pProgressValue < 0) {
            lDlg.setMessage(context.getString(R.string.nichtBenötigteEinträgeWerdenErmittelt));
            lDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            lDlg.setIndeterminate(true);
        } else {
            lDlg.setMessage(context.getString(R.string.einträgeWerdenGelöscht));
            lDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            lDlg.setIndeterminate(false);
            // The maximum comes from the cursor count. After rotation the position is restored
            // only when the next progress update sets it.
            lDlg.setMax(pMaxProgressValue);
        }
        lDlg.show();
    }
}
