/*
 * Main screen of the app: three action-bar tabs, each tied to one fragment in tabMainFragments by
 * position, with the shown fragment swapped into android.R.id.content. Tab selection, horizontal
 * swipes, the import dialog and the ticket dialogs all switch views through the flipTo overloads,
 * while onAttachFragment records the attached fragment so a repeated switch does nothing. On
 * creation it runs one-time steps keyed by stored version values, sets the check alarm, asks for
 * the notification permission and prepares the draw data. A manual check for winning numbers runs
 * in an inner AsyncTask that reports into a shared progress dialog and ends on the winning-numbers
 * tab. Theme subclasses only differ in window setup and in which ticket activity variant they
 * open.
 */
package de.velnovan.lottozahlenmanager;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewDatabase;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

/**
 * Haupt-Activity der App, mit Fragments für die Haupt-Tabs.
 *
 * Für die verschiedenen Hintergrund-Themes gibt es je eine Unterklasse
 * (White, WhiteDarkActionBar, Transparent, Translucent, Black).
 */
public class Lottozahlenmanager extends AppCompatActivity
        implements ZahlenErzeugenDlgFragment.WuerfelListener,
        EditTippreihenDialogFragment.TippreiheEingegebenListener,
        TippscheineListFragment.ItemSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        DialogInterface.OnClickListener,
        NotificationsPermissionRequest.NotificationsPermissionRequestListener
{
    /**
     * Receives progress of the online check; the task below forwards each call as a Pair to
     * publishProgress, where a null msg makes value the new maximum instead of the current step.
     */
    public interface ProgressListener {
        public void onProgress(int value, String msg);
    }
    /**
     * Created anew by each check task in onPreExecute; kept as a field so onDestroy and the task
     * callbacks can close the same dialog.
     */
    ProgressDialog progressDialog;

    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_AKT_TAB = "currentlySelectedNaviTab";
    /**
     * Holds the versionName for which the news were last shown; any other current versionName
     * triggers neueVersionErstesMal at start.
     */
    private static final String PREFS_KEY_NEWS_SHOWN = "newsShownFor";
    /**
     * Stored versionCode from the first start that ran the migration; a missing value reads as 0,
     * which is below LZM3_FIRST_VERSION_CODE and so runs the migration.
     */
    private static final String PREFS_KEY_LAST_START_VERSION_CODE = "lastStartVersionCode";

    private static final int LZM3_FIRST_VERSION_CODE = 30;

    /**
     * Set in onCreate when still null and replaced in onAttachFragment by whatever instance
     * actually gets attached.
     */
    TippscheineListFragment tsFragment = null;
    GewinnzahlenFragment gzFragment = null;
    GewinnuebersichtFragment gueFragment = null;
    /**
     * Most recently started check; onDestroy and the progress dialog's cancel listener cancel it.
     */
    GewinnzahlenCheckTask gewinnzahlenCheckTask;

    /**
     * Position here must equal tab position (0 tickets, 1 win overview, 2 winning numbers),
     * because flipTo and onFragmentEnterAnimationEnd translate between index and fragment through
     * it.
     */
    Vector<Fragment> tabMainFragments = new Vector<Fragment> ();
    /**
     * Fragment last reported by onAttachFragment; flipTo returns early when asked to show it
     * again.
     */
    private Fragment attachedFragment = null;
    /**
     * Index of the tab currently shown; flipRight/flipLeft step from it and the tab listener
     * compares against it to pick the animation direction.
     */
    int currentTabIndex;
    private static final int TIPPSCHEIN_ACTIVITY_REQUEST_CODE = 12345;

    private SharedPreferences prefs;
    String themeKey;

    private ActionBar actionBar;
    private ActionBar.Tab tabTippscheine;
    private ActionBar.Tab tabGewinnuebersicht;
    private ActionBar.Tab tabGewinnzahlen;

    private PackageInfo pi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to the first tab unless a saved index is found below.
        int akttab = 0;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeKey = getString(R.string.prefBackgroundKey);

        Tippreihe.loadPrefs(getApplicationContext()); // its listener is kept statically, so it gets the app context

        // The null checks keep any instance onAttachFragment has already stored, so the list below
        // and the attached fragments refer to the same objects.
        if (tsFragment == null) tsFragment = new TippscheineListFragment();
        if (gueFragment == null) gueFragment = new GewinnuebersichtFragment();
        if (gzFragment == null) gzFragment = new GewinnzahlenFragment();

        // Paired with MyUtils.release in onDestroy.
        MyUtils.init(this);
        createNotificationChannels(this);

        if (savedInstanceState != null) {
            akttab = savedInstanceState.getInt(KEY_AKT_TAB);
        }

        actionBar = getSupportActionBar();
        // One listener serves all three tabs; the other two callbacks are left empty because only
        // selection changes the content.
        ActionBar.TabListener tl = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // flipTo runs before currentTabIndex is updated, since flipTo(int, ft) uses index
                // > currentTabIndex to pick the direction; for example moving from tab 0 to tab 2
                // gives 2 > 0, so the animation goes left.
                flipTo(tab.getPosition(), ft);
                currentTabIndex = tab.getPosition();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        tabTippscheine = actionBar.newTab();
        tabTippscheine.setText(R.string.tabTextTippscheine);
        // Each fragment is added in the same order as its tab, which keeps list index and tab
        // position equal.
        tabMainFragments.add(tsFragment);
        tabTippscheine.setTabListener(tl);

        tabGewinnuebersicht = actionBar.newTab();
        tabGewinnuebersicht.setText(R.string.tabTextGewinnuebersicht);
        tabMainFragments.add(gueFragment);
        tabGewinnuebersicht.setTabListener(tl);

        tabGewinnzahlen = actionBar.newTab();
        tabGewinnzahlen.setText(R.string.tabTextGewinnzahlen);
        tabMainFragments.add(gzFragment);
        tabGewinnzahlen.setTabListener(tl);

        // Only the tab whose position equals akttab is added as selected, so a restored index
        // reopens the same tab.
        actionBar.addTab(tabTippscheine, akttab == 0);
        actionBar.addTab(tabGewinnuebersicht, akttab == 1);
        actionBar.addTab(tabGewinnzahlen, akttab == 2);

        // Set again after the tabs are added so it matches akttab regardless of any listener calls
        // during addTab.
        currentTabIndex = akttab;

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);

        pi = getPackageInfo();
        // Runs when the stored name differs from the installed versionName, which includes the
        // case where no name was stored yet.
        if (!pi.versionName.equals(prefs.getString(PREFS_KEY_NEWS_SHOWN, ""))) {
            neueVersionErstesMal();
        }

        // The current versionCode is committed before the migration runs, so a later start skips
        // it once the stored code is at least LZM3_FIRST_VERSION_CODE.
        if (prefs.getInt(PREFS_KEY_LAST_START_VERSION_CODE,0) < LZM3_FIRST_VERSION_CODE) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(PREFS_KEY_LAST_START_VERSION_CODE, pi.versionCode);
            ed.commit();

            neuerLottozahlenmanager3erstesMal();
        }

        verifyIfNotificationsPermissionGranted();

        GewinnzahlenCheckAlarm.getInstance(this).setAlarm();

        // Startup ends by making sure draw data exist and by loading payout rates for older draws
        // where needed.
        DataAccess dataAccess = DataAccess.getInstance(this);
        dataAccess.ensureDrawsAvailability();
        dataAccess.ggfQuotenVonÄlterenZiehungsdatenNachladen();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Wurde das Hintergrund-Theme geändert, wird die App neu gestartet
        if (!prefs.getString(themeKey, "").equals(getIntent().getStringExtra(LottozahlenmanagerStarter.EXTRA_CURRENT_THEME_VALUE))) {
            startActivity(this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()));
            finish();
        }
    }

    /**
     * Einmalige Tätigkeiten, wenn die App das erste Mal nach einer Programmaktualisierung startet:
     * <ul>
     *     <li>löscht alle gespeicherten Gewinnzahlen</li>
     *     <li>zeigt ggf. die Neuigkeiten an</li>
     *     <li>setzt die Standardwerte der Einstellungen</li>
     * </ul>
     */
    private void neueVersionErstesMal() {
        DataAccess dataAccess = DataAccess.getInstance(this);

        // Stored winning numbers are dropped on every version change, before the news dialog is
        // considered.
        dataAccess.deleteAllGewinnzahlen();

        if (WebViewDatabase.getInstance(this) != null) { // Prüft, ob WebView korrekt installiert ist. Ist die Voraussetzung für den Neuigkeiten-Dialog.
            // Merken, für welche Version die Neuigkeiten angezeigt wurden
            SharedPreferences.Editor ed = prefs.edit();
            // The shown version is recorded only inside this branch, so without WebView the key
            // stays unchanged and this method runs again at the next start.
            ed.putString(PREFS_KEY_NEWS_SHOWN, pi.versionName);
            ed.commit();

            showNewsDialog();
        }

        // With readAgain true the defaults from both XML files are applied again; values the user
        // already set are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.pref_main_screen, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_tippscheine_anzeige, true);
    }

    /**
     * Einmalige Tätigkeiten beim ersten Start des Lottozahlenmanagers 3:
     * <ul>
     *     <li>übernimmt Tippschein und Gewinnzahlen aus der alten Version</li>
     *     <li>passt die Einstellung zur automatischen Prüfung an</li>
     * </ul>
     */
    private void neuerLottozahlenmanager3erstesMal() {
        String prefsKey, prefsValue;

        DataAccess dataAccess = DataAccess.getInstance(this);
        // A ticket from the old app is inserted only when one could be restored.
        Tippschein t = Tippschein.restoreFromOldLottozahlenmanagerVersion(this);
        if (t != null) dataAccess.insertNewTippschein(t);
        Zahlensatz z = Zahlensatz.load(this, prefs);
        StringBuilder errors = new StringBuilder();
        // errors receives the plausibility messages; the old winning numbers are stored only when
        // the check passes.
        if (z != null && z.plausibilitaetscheck(errors)) dataAccess.insertGewinnzahlen(z);

        // Die Einstellung zur automatischen Prüfung wird an den bisherigen Wert angepasst.
        prefsKey = getString(R.string.prefAutoCheckNotifyKey);
        prefsValue = prefs.getString(prefsKey,"");
        String[] prefsAutoCheckValues = getResources().getStringArray(R.array.prefAutoCheckNotifyValues);
        String autoCheckEnabled = getString(R.string.prefAutoCheckEnabledKey);
        // A missing enable key counts as enabled. Example: enabled and stored value equal to any
        // entry of the value array, the method returns unchanged; enabled with an unknown value,
        // entry 1 is stored; disabled, entry 2 is stored. The array must have at least three
        // entries.
        if (prefs.getBoolean(autoCheckEnabled, true)) {
            for (String v : prefsAutoCheckValues) { // wenn einer der bekannten Werte gesetzt ist, nichts ändern
                // This return ends the whole method, so no value is written.
                if (prefsValue.equals(v)) return;
            }                                      // ansonsten den zweiten Wert der Liste setzen
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(prefsKey, prefsAutoCheckValues[1]);
            ed.commit();
        } else { // wenn das Prüfen aus ist, den dritten Wert der Liste setzen
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(prefsKey, prefsAutoCheckValues[2]);
            ed.commit();
        }
    }


    @Override
    protected void onDestroy() {
        // cancel(false) lets a running doInBackground finish without interrupting it; its
        // onPostExecute is then not delivered.
        if (gewinnzahlenCheckTask != null) gewinnzahlenCheckTask.cancel(false);
        // A dialog still showing is closed before the activity goes away.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        MyUtils.release();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The action bar's own selection is saved, not currentTabIndex.
        outState.putInt(KEY_AKT_TAB, actionBar.getSelectedNavigationIndex());
        super.onSaveInstanceState(outState);
    }

    private void showAboutDialog() {
        // App name and version name become the string arguments of the about page.
        showWebViewDlg(R.raw.about, R.string.about, getString(R.string.app_name), pi.versionName);
    }

    private void showNewsDialog() {
        showWebViewDlg(R.raw.news, R.string.dlgTitleNews);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Attached fragments replace the instances created in onCreate, so the tab list and the
        // callbacks keep addressing the fragments actually shown.
        super.onAttachFragment(fragment);
        if (fragment instanceof GewinnzahlenFragment) {
            gzFragment = (GewinnzahlenFragment) fragment;
            attachedFragment = gzFragment;
        } else if (fragment instanceof GewinnuebersichtFragment) {
            gueFragment = (GewinnuebersichtFragment) fragment;
            attachedFragment = gueFragment;
        } else if (fragment instanceof TippscheineListFragment) {
            tsFragment = (TippscheineListFragment) fragment;
            attachedFragment = tsFragment;
        }
    }


    // Erzeugt das Options-Menu; die Debug-Einträge sind nur beim Easteregg sichtbar.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_common, menu);
        if (MyUtils.easteregg) menu.setGroupVisible(R.id.debugMenuGroup, true);

        return true;
    }

    /**
     * Wertet die Auswahl im Options-Menu aus.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent preferencesActivityIntent;

        // Every handled item returns true; unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.about:
                showAboutDialog();
                return true;
            case R.id.news:
                showNewsDialog();
                return true;
            case R.id.neuWuerfeln:
                // Opens the dice dialog; its result comes back through onTippscheinGewuerfelt.
                ZahlenErzeugenDlgFragment.show(this, -1, null);
                return true;
            case R.id.neuEingeben:     // im Falle "Neu Eingeben", den Dialog zum Eingeben der Tippreihen öffnen
                Bundle e = new Bundle();
                // The dialog result comes back through onTippreiheEingegeben.
                e.putLong(EditTippreihenDialogFragment.ARG_KEY_TIPPSCHEIN_ID, -1);
                MyUtils.showDialog(this, EditTippreihenDialogFragment.class, e);
                return true;
            case R.id.importFromPath:
                // The picker opens here only if storage access is already granted; otherwise
                // onRequestPermissionsResult opens it once the user grants access.
                if (MyUtils.requestStorageAccessPermission(this)) {
                    FolderPicker pathChooser = new FolderPicker(this, this, 0, true);
                    pathChooser.show();
                }
                return true;
            case R.id.prefs:
                preferencesActivityIntent = new Intent(this, LottozahlenPreferenceActivity.class);
                startActivity(preferencesActivityIntent);
                return true;
            case R.id.check:
                onGewinnzahlenCheck(false, false);
                return true;
            case R.id.debugCheckWebScraperParams:
                onGewinnzahlenCheck(true, false);
                return true;
            case R.id.debugCheckEigene:
                onGewinnzahlenCheck(false, true);
                return true;
            case R.id.debugTriggerCheck:
                // Schedules the background check five seconds from now.
                GewinnzahlenCheckAlarm.getInstance(this).scheduleGewinnzahlenCheck(System.currentTimeMillis() + 5000, false);
                return true;
            case R.id.debugTriggerNotificationWin: {
                String autoCheckSoundKey = getString(R.string.prefNotifSoundWinKey);
                // The system notification sound URI serves as default when no sound is stored.
                String autoCheckSoundValue = prefs.getString(autoCheckSoundKey, "content://settings/system/notification_sound");
                GewinnzahlenCheckerHelper.sendNotif(this, "TestTicker", autoCheckSoundValue, "TestMsg", GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN);
                return true;
            }
            case R.id.debugTriggerNotificationNoWin:{
                String autoCheckSoundKey = getString(R.string.prefNotifSoundNoWinKey);
                String autoCheckSoundValue = prefs.getString(autoCheckSoundKey, "content://settings/system/notification_sound");
                GewinnzahlenCheckerHelper.sendNotif(this, "TestTicker", autoCheckSoundValue, "TestMsg", GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_NO_WIN);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> permissionList = Arrays.asList(permissions);

        // Only storage permission results are handled; other requests are left to the superclass.
        if (permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The export from the ticket list asked if it left its IDs; otherwise the import asked.
            long[] exportIds = TippscheineListFragment.pendingExportIds;
            // The static field is cleared before evaluating, so a later import request is not
            // taken for an export.
            TippscheineListFragment.pendingExportIds = null;
            switch (MyUtils.wereAllPermissionsGranted(this, permissions, grantResults)) {
                case ALL_PERMISSIONS_GRANTED:
                    if (exportIds != null) {
                        tsFragment.exportiereTippscheinIds(exportIds);
                        // This break skips the folder picker, so a granted export request never
                        // opens the import dialog.
                        break;
                    }
                    FolderPicker pathChooser = new FolderPicker(this, this, 0, true);
                    pathChooser.show();
                    break;
                // Only a permanent denial shows a message; a plain denial is ignored.
                case PERMISSION_PERMANENTLY_DENIED:
                    MsgBox.show(this, R.string.importPermissionDenied);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) { // Vom FolderPicker, wenn der "Import" Button gedrückt wurde.
        // The dialog is cast to FolderPicker, the only dialog this listener is handed to here.
        File pickedFile = new File(((FolderPicker) dialog).getPath());
        if (pickedFile.isFile()) {
            try {
                // Each ticket read from the file is inserted, then the ticket list is shown; read
                // and parse errors show a message with the file path.
                for (Tippschein t : Tippschein.ladeVonPfad(this, pickedFile)) DataAccess.getInstance(this).insertNewTippschein(t);
                flipTo(tsFragment);
            } catch (IOException e) {
                MsgBox.show(this, R.string.gewinnzahlenCheckErrorTitle, R.string.ioError, pickedFile.getAbsolutePath(), e.getLocalizedMessage());
            } catch (ParseException e) {
                MsgBox.show(this, R.string.gewinnzahlenCheckErrorTitle, R.string.parseError, pickedFile.getAbsolutePath(), e.getLocalizedMessage());
            }
        } else {
            // A folder or missing path is rejected without reading.
            MsgBox.show(this, R.string.gewinnzahlenCheckErrorTitle, R.string.notAFile, pickedFile.getAbsolutePath());
        }
    }

    /**
     * Liefert die PackageInfo der App
     *
     * @return PackageInfo, oder null, falls nicht ermittelbar
     */
    private PackageInfo getPackageInfo() {
        PackageManager pm = getPackageManager();

        try {
            return pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and null is returned after the catch.
            MyUtils.e(this.getClass().getName(), "onAbout()", e);
        }
        return null;
    }

    /**
     * Builds the arguments for WebViewDialogFragment from a raw HTML resource, a title resource
     * and optional format values.
     */
    private void showWebViewDlg(int htmlRessourceId, int titleRessourceId, Object... args) {
        Bundle webViewDialogParameterBundle = new Bundle();

        webViewDialogParameterBundle.putInt(WebViewDialogFragment.HTML_RESOURCE_KEY, htmlRessourceId);
        webViewDialogParameterBundle.putInt(WebViewDialogFragment.TITLE_RESOURCE_KEY, titleRessourceId);
        // Having all string-values of string-args in an array:
        String stringArgArray[] = new String[args.length];
        Object argElement;
        // Only String arguments are copied; any other type leaves null at its index, so positions
        // stay aligned, e.g. ("A", 5) gives ["A", null].
        for (int i = 0; i < args.length; i++) {
            argElement = args[i];
            if (argElement instanceof String) stringArgArray[i] = (String) argElement;

        }
        // Now pass it as stringArrayExtra via bundle to WebViewDialogFragment
        webViewDialogParameterBundle.putStringArray(WebViewDialogFragment.STR_ARRAY_ARG_KEY, stringArgArray);

        MyUtils.showDialog(this, WebViewDialogFragment.class, webViewDialogParameterBundle);
    }

    // Zustand der Swipe-Erkennung
    private float downXValue;
    private float downYValue;
    boolean horizontalSwipeMotionInProgress;


    /**
     * Erkennt horizontale Swipes und wechselt dann zum benachbarten Tab.
     * Alle übrigen Touch-Ereignisse werden an super.dispatchTouchEvent weitergegeben.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_DOWN records the start and arms detection; ACTION_UP decides; all other actions
        // pass straight through.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downXValue = ev.getX();
                downYValue = ev.getY();
                horizontalSwipeMotionInProgress = true;
                break;
            case MotionEvent.ACTION_UP:
                if (horizontalSwipeMotionInProgress) {
                    float currentX = ev.getX();
                    float currentY = ev.getY();

                    float deltaXValue = currentX - downXValue;
                    float deltaYValue = currentY - downYValue;

                    // A swipe needs more horizontal than vertical travel and more than 50 pixels;
                    // example: down at (100,200), up at (20,230) gives dx -80 and dy 30, so
                    // flipLeft moves to the next tab.
                    if (Math.abs(deltaXValue) > Math.abs(deltaYValue) && Math.abs(deltaXValue) > 50) { //Swipe
                        if (deltaXValue > 0) {
                            flipRight();
                            // A recognised swipe is consumed and not passed on to
                            // super.dispatchTouchEvent.
                            return true;
                        } else if (deltaXValue < 0) {
                            flipLeft();
                            return true;
                        }
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Bricht die laufende Swipe-Erkennung ab
     */
    public void cancelHorzSwipeDetection() {
        // Stays off until the next ACTION_DOWN arms detection again.
        horizontalSwipeMotionInProgress = false;
    }

    /**
     * Löst die Prüfung auf neue Gewinnzahlen aus
     */
    public void onGewinnzahlenCheck(View view) {
        // The View is ignored; runs a normal check without debug options.
        onGewinnzahlenCheck(false, false);
    }

    public void onGewinnzahlenCheck(boolean debugCheckWebScraperParams, boolean debugCheckEigene) {
        // A new task is created for every check, since an AsyncTask instance can be executed only
        // once; the field then refers to the newest one.
        gewinnzahlenCheckTask = new GewinnzahlenCheckTask(debugCheckWebScraperParams, debugCheckEigene);
        gewinnzahlenCheckTask.execute();
    }

    /**
     * Inner class so it can use the activity's progressDialog and tabs; progress values are
     * Pair(number, message) and the result is Pair(title, message text).
     */
    public class GewinnzahlenCheckTask extends AsyncTask<Void, Pair<Integer, String>, Pair<String, String>> {
        private boolean debugCheckWebScraperParams;
        private boolean debugCheckEigene;
        private boolean quotenErwartet; // Bedeutung: Gewinnquoten sind für zu erwartende Ziehungen bereits veröffentlicht.

        GewinnzahlenCheckTask(boolean debugCheckWebScraperParams, boolean debugCheckEigene) {
            super();
            this.debugCheckWebScraperParams = debugCheckWebScraperParams;
            this.debugCheckEigene = debugCheckEigene;
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // check.
            progressDialog = new ProgressDialog(Lottozahlenmanager.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(getString(R.string.gzCheckProgDlgTitle));
            progressDialog.setMessage("");
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling asks the task to stop without interrupting its thread and
                            // closes the dialog at once.
                            if (gewinnzahlenCheckTask != null) gewinnzahlenCheckTask.cancel(false);
                            dialog.dismiss();
                        }
                    }
            );
            progressDialog.show();

            // Beim manuellen Abruf prüfen, ob Gewinnquoten bereits erwartet werden können:
            MyUtils.v("\nManueller Abruf:");
            GregorianCalendar currentTime = new GregorianCalendar(MyUtils.lottoTimeZone);
            // True when the current time in the lottery time zone is past quotenStart of the draw
            // dates computed for now; the flag is handed to checkOnline.
            quotenErwartet = currentTime.after(GewinnzahlenCheckAlarm.ermittleZiehungstermine(currentTime, DataAccess.getInstance(Lottozahlenmanager.this)).quotenStart);
            super.onPreExecute();
        }

        /**
         * Schließt den Fortschrittsdialog, zeigt ggf. eine Meldung und wechselt zum Gewinnzahlen-Tab
         */
        protected void onPostExecute(Pair<String, String> ausgabenformulierung) {
            progressDialog.dismiss();
            // A message appears only when both title and text are set, so a successful check
            // without debug output shows nothing.
            if (ausgabenformulierung.first != null && ausgabenformulierung.second != null)
                MsgBox.show(Lottozahlenmanager.this, ausgabenformulierung.second, ausgabenformulierung.first);
            // Selecting the tab goes through the tab listener and so shows the winning-numbers
            // fragment.
            tabGewinnzahlen.select();
            super.onPostExecute(ausgabenformulierung);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Pair<Integer, String>... values) {
            // Only values[0] is read. Example: (10, null) sets the maximum to 10, then (3, msg)
            // shows step 3 of 10 with msg.
            if (progressDialog != null) {
                if (values[0].second == null) {
                    progressDialog.setMax(values[0].first);
                } else {
                    progressDialog.setProgress(values[0].first);
                    progressDialog.setMessage(values[0].second);
                }
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected Pair<String, String> doInBackground(Void... params) {
            String rueckmeldung = null;
            String ausgabenformulierung = null;
            try {
                WebScraper webScraper = new WebScraper(Lottozahlenmanager.this);

                // im Hintergrund wird online geprüft, ob es neue/weitere Ziehungen gibt
                WebScraper.CheckResults results = webScraper.checkOnline(this, new ProgressListener() {
                    public void onProgress(int value, String msg) {
                        GewinnzahlenCheckTask.this.publishProgress(new Pair<Integer, String>(value, msg));
                    }
                }, debugCheckWebScraperParams, debugCheckEigene, quotenErwartet);

                if (MyUtils.easteregg && webScraper.debugInfo != null) {
                    ausgabenformulierung = "DebugInfo";
                    rueckmeldung = webScraper.debugInfo.toString();
                }

                // Only an unknown or unreachable host produces an error message here, and it
                // replaces any debug output set above. Other failures return without a message.
                if(!results.success && (webScraper.lastException instanceof UnknownHostException
                        || webScraper.lastException instanceof ConnectException)) {
                    ausgabenformulierung = getString(R.string.gewinnzahlenCheckErrorTitle);
                    rueckmeldung = getString(R.string.connectError);
                }
            } catch (Exception e) {
                // Any other exception becomes an error box with its messages and stack trace.
                rueckmeldung = e.getLocalizedMessage() + "\n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
                ausgabenformulierung = getString(R.string.gewinnzahlenCheckErrorTitle);
            }

            // Both parts stay null when nothing needs reporting.
            return new Pair<String, String>(ausgabenformulierung, rueckmeldung);
        }
    }

    // Rechtsbewegung: zum vorigen Tab
    void flipRight() {
        // From the first tab this wraps to the last one; animNachLinks is false for this
        // direction.
        if (currentTabIndex > 0) {
            flipTo(currentTabIndex - 1, false);
        } else {
            flipTo(actionBar.getNavigationItemCount() - 1, false);
        }
    }

    // Linksbewegung: zum nächsten Tab
    void flipLeft() {
        // From the last tab this wraps to the first one; animNachLinks is true for this direction.
        if (currentTabIndex < actionBar.getNavigationItemCount() - 1) {
            flipTo(currentTabIndex + 1, true);
        } else {
            flipTo(0, true);
        }
    }

    /**
     * Used by swipes: no transaction is passed, so flipTo creates and commits its own.
     */
    private void flipTo(int index, boolean animNachLinks) {
        Fragment fragment = tabMainFragments.get(index);
        flipTo(fragment, animNachLinks, null);
    }

    /**
     * Used by the tab listener, which supplies and commits the transaction; direction comes from
     * comparing with the still unchanged currentTabIndex.
     */
    private void flipTo(int index, FragmentTransaction ft) {
        Fragment fragment = tabMainFragments.get(index);
        flipTo(fragment, index > currentTabIndex, ft);
    }

    private void flipTo(Fragment fragment) {
        // Identity lookup in the tab list; a fragment not in it is only logged.
        int index = tabMainFragments.indexOf(fragment);
        if (index < 0) {
            MyUtils.e("ERROR: Lottozahlenmanager.flipTo(Fragment): unbekanntes Fragment!");
        } else {
            // Does not select a tab itself; if onFragmentEnterAnimationEnd then selects it,
            // onTabSelected finds the fragment already attached and only updates currentTabIndex.
            flipTo(index, null);
        }
    }

    /**
     * Set just before each replace, so it holds the direction of the transition being started.
     */
    public boolean animNachLinks;

    private void flipTo(Fragment fragment, boolean animNachLinks, FragmentTransaction ft) {
        // Skipping here keeps a tab selection that follows a swipe from replacing the same
        // fragment again.
        if (fragment == attachedFragment) return; // Nichts zu tun

        // Only a transaction begun here is committed here; a supplied one belongs to the caller.
        boolean ftOwned = ft == null;
        if (ftOwned) ft = getSupportFragmentManager().beginTransaction();
        this.animNachLinks = animNachLinks;
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(android.R.id.content, fragment);
        // commitAllowingStateLoss lets a flip go through even after the state was saved, at the
        // cost of that change possibly not being restored.
        if (ftOwned) ft.commitAllowingStateLoss();

    }

    /**
     * Wird aufgerufen, sobald ein Fragment seine Eintritts-Animation beendet hat; wählt den zugehörigen Tab aus.
     */
    public void onFragmentEnterAnimationEnd(Fragment fragment) {
        // Maps a fragment back to its tab position by identity; an unknown fragment selects
        // nothing.
        for (int i = 0; i < tabMainFragments.size(); ++i) {
            if (fragment == tabMainFragments.get(i)) {
                actionBar.setSelectedNavigationItem(i);
                break;
            }
        }
    }

    @Override
    public void onTippscheinGewuerfelt(long tippscheinID) {
        // A negative ID means no ticket was created, so nothing happens.
        if(tippscheinID >= 0) {
            // Flip zum Tippscheinfragment
            flipTo(tsFragment);
            // TippscheinActivity starten
            startTippscheinActivity(tippscheinID, true);
        }
    }
    @Override
    public void onTippreiheEingegeben(long tippscheinID) {
        if(tippscheinID >= 0) {
            // Flip zum Tippscheinfragment
            flipTo(tsFragment);
            // TippscheinActivity starten
            startTippscheinActivity(tippscheinID, false);
        }
    }

    @Override
    public void onItemSelected(int position, long id) {
        // Only the ticket ID is used; the list position is ignored.
        startTippscheinActivity(id,false);
    }

    private void startTippscheinActivity(long id, boolean wuerfelAnimation) {
        Class<?> cls;
        // Picks the ticket activity variant that matches this theme subclass; Black and any other
        // class fall back to TippscheinActivity.Black.
        if(this instanceof Lottozahlenmanager.White) cls = TippscheinActivity.White.class;
        else if(this instanceof Lottozahlenmanager.WhiteDarkActionBar) cls = TippscheinActivity.WhiteDarkActionBar.class;
        else if(this instanceof Lottozahlenmanager.Transparent) cls = TippscheinActivity.Transparent.class;
        else if(this instanceof Lottozahlenmanager.Translucent) cls = TippscheinActivity.Translucent.class;
        else cls = TippscheinActivity.Black.class;

        Intent intent = new Intent(this, cls);
        intent.putExtra(TippscheinActivity.LONG_TIPPSCHEIN_ID, id);
        intent.putExtra(TippscheinActivity.BOOL_WUERFEL_ANIMATION, wuerfelAnimation);
        // Started for a result so onActivityResult can open a follow-up ticket.
        startActivityForResult(intent, TIPPSCHEIN_ACTIVITY_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // The default 0 is never used, because the extra's presence is checked first.
        if(requestCode == TIPPSCHEIN_ACTIVITY_REQUEST_CODE &&
           resultCode == RESULT_OK &&
           resultIntent != null &&
           resultIntent.hasExtra(TippscheinActivity.NEUE_TIPPSCHEIN_ID)) {
            // Mit der im Result zurückgegebenen ID wird die TippscheinActivity neu gestartet
            startTippscheinActivity(resultIntent.getLongExtra(TippscheinActivity.NEUE_TIPPSCHEIN_ID,0), false);
        }
    }

    // Notifications:

    /**
     * Ab Android 8 (26): notwendige Notification Channels anlegen. Wird auch von den
     * Hintergrund-Prüfungen aufgerufen, bevor sie benachrichtigen.
     */
    static void createNotificationChannels(Context ctx) {
        // Below Android 8 nothing is created, since channels do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId, notificationChannelShownName;

            // Each row holds channel ID, visible channel name and the preference key of its sound.
            String[][] channelList = new String[][] { { GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN, ctx.getString(R.string.channelNameWin), ctx.getString(R.string.prefNotifSoundWinKey)},
                                                      { GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_NO_WIN, ctx.getString(R.string.channelNameNoWin), ctx.getString(R.string.prefNotifSoundNoWinKey)}};
            for(String row[] : channelList) {
                notificationChannelId = row[0];
                notificationChannelShownName = row[1];
                String prefkey = row[2];
                // The sound is taken from the preferences at call time, so each call applies the
                // currently stored sound.
                String sound = PreferenceManager.getDefaultSharedPreferences(ctx).getString(prefkey,"");

                // Erstelle den Notification Channel
                NotificationChannel channel = new NotificationChannel(notificationChannelId,
                        notificationChannelShownName, // Shown channel name
                        NotificationManager.IMPORTANCE_DEFAULT); // Importance of the notifications

                channel.setSound(Uri.parse(sound), new AudioAttributes.Builder()
                        .setUsage(
                                AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(
                                AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // Registriere den Channel im System
                NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Verifies, if the app was already granted the notifications permission
     */
    private void verifyIfNotificationsPermissionGranted() {
        String permission = Manifest.permission.POST_NOTIFICATIONS;

        // Stays true below Android 13, where no runtime permission is needed.
        boolean ok = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // On older APIs no permission is required
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                ok = false;
            }
        }

        // If the permission is not granted, try to request, to display the corresponding Android dialog:
        if (!ok) {
            // When the system asks for an explanation, the dialog is shown first and requests the
            // permission through onRequestPermission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Dialog, der dem Benutzer den Sinn der Berechtigung erklärt
                NotificationsPermissionRequest dialog = new NotificationsPermissionRequest();
                dialog.show(this.getSupportFragmentManager(), null);
            } else {
                onRequestPermission(); // Direkt die Permission anfordern.
            }
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; the result is not acted on.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
    });

    /*
     * Aus NotificationsPermissionRequest.NotificationsPermissionRequestListener
     */
    @Override
    public void onRequestPermission() {
        // Called directly from verifyIfNotificationsPermissionGranted or from the explanation
        // dialog.
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }


    /**
     * Theme variants have no code of their own; startTippscheinActivity maps each one to its
     * ticket activity.
     */
    public static class White extends Lottozahlenmanager {}
    public static class WhiteDarkActionBar extends Lottozahlenmanager {}

    public static class Transparent extends Lottozahlenmanager {}

    public static class Translucent extends Lottozahlenmanager {
        private static final int translucentFlags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After normal creation the window dims what lies behind it by half.
            getWindow().getAttributes().dimAmount = 0.5f;
            getWindow().setFlags(translucentFlags, translucentFlags);
        }
    }
    public static class Black extends Lottozahlenmanager {}

    @Override
    public void onTippscheinWuerfelnVorbereitung(long tippscheinID) {
    }
}
