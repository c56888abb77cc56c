/*
 * Loads a preference screen from an XML resource named by a subclass and keeps the summary of each
 * text and list preference showing its current value. Before calling super.onCreate() the subclass
 * sets XmlPrefResource, and may set prefKeysToRemove and prefRemoveMinApiLevel. onCreate() then
 * walks the preference tree once through register(). That walk wires up preferences that need
 * activity results, stores the XML summaries and drops the listed keys. Summaries are refreshed
 * again on shared-preference changes between onResume() and onPause(), and through a handler when
 * the auto-check alarm changes.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MyPreferenceActivity extends PreferenceActivity
                                  implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Handler handler;
    /**
     * Maps each request code handed out by register() to the preference that receives that
     * activity result.
     */
    private final Hashtable<Integer, ActivityResultReceiver> mARRList = new Hashtable<>();
    /**
     * Keeps the summary text each preference had in the XML, so updateSummary() can append it
     * below the current value instead of losing it.
     */
    private final Hashtable<String, String> mKeySummary = new Hashtable<>();
    /**
     * First request code handed out; each ActivityResultReceiver found gets the next value.
     */
    private int reqCode = 43825749;
    protected int XmlPrefResource = 0;
    protected String[] prefKeysToRemove = null;
    private List<Preference> prefsToRemove = null;
    protected int prefRemoveMinApiLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast because addPreferencesFromResource needs a real resource id; the subclass
        // must assign it before calling super.onCreate().
        if (XmlPrefResource == 0) {
            throw new RuntimeException("class MyPreferernceActivity: XmlPrefResource must be set by child class before calling super.onCreate()");
        }
        addPreferencesFromResource(XmlPrefResource);

        // Preferences are looked up here, before register() runs, so that register() can remove
        // them from every group it visits.
        if (prefKeysToRemove != null && Build.VERSION.SDK_INT >= prefRemoveMinApiLevel) {
            prefsToRemove = new ArrayList<>();
            for (String key : prefKeysToRemove) {
                Preference pref = getPreferenceScreen().findPreference(key);
                if (pref != null)
                    prefsToRemove.add(pref);
            }
        }

        register(getPreferenceScreen());
        // The handler is created on the thread running onCreate, so alarm callbacks posted through
        // it update the summary on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message inputMessage) {
                updateSummary(findPreference( getString(R.string.prefAutoCheckEnabledKey) ));
                return true;
            }
        });
    }

    private void register(Preference pref) {
        if (pref instanceof ActivityResultReceiver) {
            ActivityResultReceiver arr = (ActivityResultReceiver) pref;
            arr.setActivity(this);
            arr.setRequestCode(reqCode);
            // Stores the receiver under its current code, then advances the counter so the next
            // receiver gets a distinct code.
            mARRList.put(reqCode++, arr);
        }
        String key = pref.getKey();
        CharSequence summaryCS = pref.getSummary();
        if (key != null && summaryCS != null) {
            // Must run before updateSummary() below, which overwrites the summary; otherwise the
            // stored text would already contain the value.
            mKeySummary.put(key, (String) summaryCS);
        }
        updateSummary(pref);
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup g = (PreferenceGroup) pref;
            // Removal is tried on each group; a group that does not hold the preference is left as
            // it was.
            if (prefsToRemove != null) {
                for (Preference prefToRemove: prefsToRemove)
                    g.removePreference(prefToRemove);
            }
            // Recursion runs after removal, so removed preferences are never registered or
            // summarised.
            for (int i = 0; i < g.getPreferenceCount(); ++i) {
                register(g.getPreference(i));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener registration is paired with the unregistration in onPause, so summaries only
        // update while the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        GewinnzahlenCheckAlarm.getInstance(this).setAlarmChangedListener(new GewinnzahlenCheckAlarm.OnAlarmChangedListener() {
            @Override
            public void onAlarmChanged() {
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        GewinnzahlenCheckAlarm.getInstance(this).setAlarmChangedListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes are ignored here but still passed on to the superclass.
        ActivityResultReceiver arr = mARRList.get(requestCode);
        if (arr != null) {
            arr.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (findPreference(key) != null)
            updateSummary( findPreference(key) );
    }

    /**
     * Shows the text of an EditTextPreference, or the entry label of a ListPreference, as its
     * summary. Other types are left untouched. With a stored XML summary, a value "5" and XML text
     * "Tage" become "5\n\nTage". A null value is replaced by the prefNullValueSummaryText string
     * only in that case.
     */
    private void updateSummary(Preference pref) {
        String value = null;
        boolean update = false;
        if (pref instanceof EditTextPreference) {
            EditTextPreference etPref = (EditTextPreference) pref;
            update = true;
            value = etPref.getText();
        }
        else if (pref instanceof ListPreference) {
            ListPreference lPref = (ListPreference) pref;
            update = true;
            value = (String) lPref.getEntry();
        }
        if (update) {
            if (mKeySummary.containsKey( pref.getKey() )) {
                if (value == null)
                    value = getString(R.string.prefNullValueSummaryText);
                pref.setSummary(value + "\n\n" + mKeySummary.get(pref.getKey()));
            } else {
                pref.setSummary(value);
            }
        }
    }
}
