/*
 * Drives the settings screens as a user would. Menu clicks record a started PreferenceActivity,
 * which follow builds from the last started intent. tap and pick click list rows and dialog
 * entries and then idle the main looper, so change listeners, dialogs and restarts run before the
 * test asserts. The tests check several things: that the main screen holds the preferences other
 * code reads, that display switches and colour pickers reach the ticket and draw lists, and that
 * excluded numbers stay out of diced rows. They also check that the background choice restarts the
 * app in the matching themed activity subclass and that the news dialog shows once per version.
 * Values are read and written through the application's default SharedPreferences.
 */
package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screens, their custom preferences, the background theme, about and news. */
public class SettingsTest extends AppTestBase {

    /**
     * Same default SharedPreferences file the screens write to, so a test can read back what a
     * click stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Resolves a string resource, mostly a preference key, through the test application.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> follow(Activity from) throws Exception {
        // Robolectric records started activities instead of launching them, so the last intent is
        // taken and its component class is built by hand.
        Intent next = shadowOf(from).getNextStartedActivity();
        // setup takes the activity through create, start, resume and visible; the cast is
        // unchecked because the class comes from a name.
        ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static PreferenceActivity screen(Activity from) throws Exception {
        // Fails with a ClassCastException if the started activity is not a PreferenceActivity.
        return (PreferenceActivity) follow(from).get();
    }

    /** Taps the preference with this key on the screen's list. */
    private static void tap(PreferenceActivity screen, int keyId) {
        // The row is found by comparing each adapter item with the preference by identity, because
        // category rows and hidden entries shift positions; if no item matches, nothing is
        // clicked.
        ListView list = screen.getListView();
        Preference p = screen.findPreference(s(keyId));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
        // Lets the dialog or listener that the click posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list preference's dialog. */
    private static void pick(PreferenceActivity screen, int keyId, int index) {
        // Assumes the tap opened a framework AlertDialog with a list, as ListPreference does;
        // index counts from the top of its entries.
        tap(screen, keyId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(Dialog d) {
        // Covers both framework and AppCompat dialogs, which share no type that has getButton.
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> c) {
        // Depth-first search that checks the view itself first, then its children in order, and
        // returns the first match or null.
        if (c.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the right of the hue ring (hue 0), then the left end of the bar below (saturation 1). */
    private static void pickRed(View picker) {
        // r is derived from the view size; for a 400 × 500 picker, 500 × 0.8064516f truncates to
        // 403, min(400, 403) is 400, and r is 200.
        int r = Math.min(picker.getWidth(), (int) (picker.getHeight() * 0.8064516f)) / 2;
        // With width 400 and r 200, the first tap lands at (397, 200), 3 px inside the right edge,
        // and the second at (0, 464), since 400 / 2 − 200 = 0 and 400 + (int) 64.0 = 464.
        float[][] taps = {{picker.getWidth() - 3, r}, {picker.getWidth() / 2 - r, 2 * r + (int) (r * 0.32f)}};
        for (float[] xy : taps)
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0], xy[1], 0));
    }

    private static int ballColour(View zahlView) {
        // Reads ZahlView's private field kugelfarbe by reflection so it can be compared with Color
        // values.
        return ReflectionHelpers.getField(zahlView, "kugelfarbe");
    }

    private static ListView waitForList(ListFragment f) throws InterruptedException {
        // The list fills asynchronously, so the test waits for at least one row before touching
        // its views.
        await(() -> f.getListAdapter() != null && f.getListAdapter().getCount() > 0);
        return f.getListView();
    }

    /**
     * Returns the id from insertNewTippschein, which the list click in the tests passes on.
     */
    private static long newTicket() {
        Tippschein t = new Tippschein(true, true, true, true, true, true, 8);
        Tippreihe r = new Tippreihe();
        r.tipp = new int[] {1, 2, 3, 4, 5, 6};
        t.tippreihe.add(r);
        t.name = "T";
        return DataAccess.getInstance(RuntimeEnvironment.getApplication()).insertNewTippschein(t);
    }

    /** Stores one Wednesday draw and shows the draw list. */
    private static ListFragment drawList(Lottozahlenmanager main) throws InterruptedException {
        DataAccess.getInstance(main).insertGewinnzahlen(new Zahlensatz(2025, 0, 8, new int[] {1, 2, 3, 4, 5, 6}, 7,
                new int[] {1, 2, 3, 4, 5, 6, 7}, new int[] {1, 2, 3, 4, 5, 6}, null, null));
        // Selecting navigation item 2 replaces the content fragment, which is then the draw list.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment draws = (ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitForList(draws);
        return draws;
    }

    private static void contextMenu(Activity a, int itemId) {
        // Delivers the item straight to onMenuItemSelected as a context-menu selection without
        // opening a menu; the RoboMenuItem carries only the id.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId));
    }

    @Test
    public void mainSettingsHoldWhatTheCodeReadsAndChangesTakeEffect() throws Exception {
        Lottozahlenmanager main = startApp().get();
        // Records the start of the settings activity, which screen then builds.
        shadowOf(main).clickMenuItem(R.id.prefs);
        PreferenceActivity screen = screen(main);
        // Each key the app reads must have a preference on the main screen, otherwise
        // findPreference returns null and the assert fails.
        for (int key : new int[] {R.string.prefBackgroundKey, R.string.prefColorKeyBg, R.string.prefAnimKey,
                R.string.prefGenerateAnimationKey, R.string.prefAutoCheckNotifyKey, R.string.prefMaxGeb19Key,
                R.string.prefMaxGeb20Key, R.string.prefMaxAbstKey, R.string.prefMaxGeradeKey, R.string.prefMaxUngeradeKey,
                R.string.prefMaxRandKey, R.string.prefMaxZwischenKey, R.string.prefMaxZentralKey,
                R.string.prefAuszuschließendeZahlenKey, R.string.prefFolderKey, R.string.prefEMailAddressKey,
                R.string.prefSendWithSubjectKey, R.string.prefSendSubjectKey})
            assertNotNull(screen.findPreference(s(key)));
        // setDefaultValues at the start wrote the defaults the readers fall back to
        assertEquals("black", prefs.getString(s(R.string.prefBackgroundKey), null));
        assertEquals("ffccffff;ffffccff", prefs.getString(s(R.string.prefColorKeyBg), null));
        assertEquals("5000", prefs.getString(s(R.string.prefGenerateAnimationKey), null));
        // TippreihenFragment treats a missing value like the fourth entry, the hits of the last draw
        assertEquals(main.getResources().getStringArray(R.array.gewinnzahlenAnimationValues)[3], prefs.getString(s(R.string.prefAnimKey), null));
        assertEquals(GewinnzahlenCheckerHelper.WIN_ONLY, prefs.getString(s(R.string.prefAutoCheckNotifyKey), null));
        assertTrue(prefs.getBoolean(s(R.string.prefMaxZentralKey), false));
        // the sound preferences give way to the notification channels from API 26 on
        assertNull(screen.findPreference(s(R.string.prefNotifSoundWinKey)));
        assertNull(screen.findPreference(s(R.string.prefNotifSoundNoWinKey)));

        // A static flag that the change listener updates; it is true under the default setting.
        assertTrue(Tippreihe.geb19);
        // Tapping the checkbox turns it off, and the flag follows at once without a restart.
        tap(screen, R.string.prefMaxGeb19Key);
        assertFalse(Tippreihe.geb19);
        // Entry 2 of the notify list stores NEVER, and the summary must show that entry's label.
        pick(screen, R.string.prefAutoCheckNotifyKey, 2);
        assertEquals(GewinnzahlenCheckerHelper.NEVER, prefs.getString(s(R.string.prefAutoCheckNotifyKey), null));
        assertEquals(main.getResources().getStringArray(R.array.prefAutoCheckNotifyEntries)[2], screen.findPreference(s(R.string.prefAutoCheckNotifyKey)).getSummary());
    }

    @Test
    public void displaySwitchesChangeTheTicketAndDrawLists() throws Exception {
        // The ticket is stored before start so the list has a first row to check.
        newTicket();
        Lottozahlenmanager main = startApp().get();
        ListView list = waitForList((ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.laufzeit).getVisibility());
        contextMenu(main, R.id.anzeigeKonfigurieren);
        // The switch is read back on the first row already built, so the open list must update
        // without a restart.
        tap(screen(main), R.string.prefDispLaufzeitKey);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.laufzeit).getVisibility());

        ListFragment draws = drawList(main);
        // getView without a convertView builds a fresh row, so its frame count reflects the
        // current settings.
        ViewGroup frames = draws.getListAdapter().getView(0, null, draws.getListView()).findViewById(R.id.gewinnzahlen);
        int shown = frames.getChildCount();
        contextMenu(main, R.id.anzeigeKonfigurieren);
        // Turning off the Spiel77 display must remove exactly one frame from the draw row.
        tap(screen(main), R.string.prefKeyDispZiehungenSpiel77);
        frames = draws.getListAdapter().getView(0, null, draws.getListView()).findViewById(R.id.gewinnzahlen);
        assertEquals(shown - 1, frames.getChildCount());
    }

    @Test
    public void excludedNumbersAreKeptOutOfDicedRows() throws Exception {
        Lottozahlenmanager main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.prefs);
        PreferenceActivity screen = screen(main);
        tap(screen, R.string.prefAuszuschließendeZahlenKey);
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup grid = find(d.getWindow().getDecorView(), android.widget.GridView.class);
        // Taps the first ten cells of the number grid; the check below expects these to be the
        // numbers 1 to 10.
        for (int i = 0; i < 10; i++) grid.getChildAt(i).performClick();
        ok(d);
        // Ten parsed entries means each tap added a distinct number.
        assertEquals(10, ZahlenfeldPreference.stringToZahlenfeld(prefs.getString(s(R.string.prefAuszuschließendeZahlenKey), "")).size());

        shadowOf(main).clickMenuItem(R.id.neuWuerfeln);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the dice dialog with its default choices.
        ok(ShadowDialog.getLatestDialog());
        // The started ticket screen's intent carries the new ticket's id.
        Tippschein t = DataAccess.getInstance(main).getTippschein(shadowOf(main).getNextStartedActivity().getLongExtra("TippscheinID", -1));
        assertEquals(6, t.tippreihe.size());
        for (Tippreihe r : t.tippreihe)
            for (int z : r.tipp) assertTrue(z > 10);
    }

    @Test
    public void ballAndSuperzahlColoursReachTicketAndDrawList() throws Exception {
        long id = newTicket();
        Lottozahlenmanager main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.prefs);
        PreferenceActivity screen = screen(main);
        // The dialog holds two pickers; only the first is set to red, and the second keeps its
        // default.
        tap(screen, R.string.prefColorKeyBg);
        Dialog d = ShadowDialog.getLatestDialog();
        pickRed(d.findViewById(R.id.color01));
        ok(d);
        // Both colours are stored together in one string, built here with the same helper.
        assertEquals(ColorPickerPreference.colorValuesToString(Color.RED, 0xffffccff), prefs.getString(s(R.string.prefColorKeyBg), ""));

        ListView list = waitForList((ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content));
        // The item click with the ticket id records the start of the ticket screen, which follow
        // then builds.
        list.performItemClick(list.getChildAt(0), 0, id);
        Activity ticket = follow(main).get();
        assertEquals(Color.RED, ballColour(find(ticket.getWindow().getDecorView(), ZahlView.class)));

        ListFragment draws = drawList(main);
        contextMenu(main, R.id.anzeigeKonfigurieren);
        PreferenceActivity drawScreen = screen(main);
        tap(drawScreen, R.string.prefColSZKey);
        d = ShadowDialog.getLatestDialog();
        // In this dialog the picker is found by type instead of by id.
        pickRed(find(d.getWindow().getDecorView(), ColorPickerView.class));
        ok(d);
        // The Superzahl colour is stored as an int, not as a string.
        assertEquals(Color.RED, prefs.getInt(s(R.string.prefColSZKey), 0));
        View row = draws.getListAdapter().getView(0, null, draws.getListView());
        View label = row.findViewById(R.id.textViewSuperzahlDescription);
        // The Superzahl ball is the first ZahlView under the parent of the Superzahl label.
        assertEquals(Color.RED, ballColour(find((View) label.getParent(), ZahlView.class)));
    }

    @Test
    public void notificationSoundFollowsNotifyChoiceAndTakesThePickedTone() throws Exception {
        Lottozahlenmanager main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.prefs);
        // Below API 26 the sound preferences stay on the main settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        PreferenceActivity screen;
        try {
            screen = screen(main);
        } finally {
            // Reset in finally so later code sees VANILLA_ICE_CREAM even if building the screen
            // throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Preference win = screen.findPreference(s(R.string.prefNotifSoundWinKey));
        Preference noWin = screen.findPreference(s(R.string.prefNotifSoundNoWinKey));
        // Under the default win-only setting, only the win sound applies.
        assertTrue(win.isEnabled());
        assertFalse(noWin.isEnabled());
        // Entry 0 enables both sounds, entry 2 (NEVER) disables both, and entry 1 returns to win
        // only.
        pick(screen, R.string.prefAutoCheckNotifyKey, 0);
        assertTrue(win.isEnabled() && noWin.isEnabled());
        pick(screen, R.string.prefAutoCheckNotifyKey, 2);
        assertFalse(win.isEnabled() || noWin.isEnabled());
        pick(screen, R.string.prefAutoCheckNotifyKey, 1);

        // Tapping the sound preference starts the system ringtone picker for a result.
        tap(screen, R.string.prefNotifSoundWinKey);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the picker's result back as if the user had chosen this tone; the preference
        // stores its URI as a string.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString(s(R.string.prefNotifSoundWinKey), GewinnzahlenCheckerHelper.DEFAULT_SOUND));
    }

    @Test
    public void backgroundChoiceRestartsMainAndTicketScreensThemed() throws Exception {
        long id = newTicket();
        ActivityController<? extends Lottozahlenmanager> main = startApp();
        shadowOf(main.get()).clickMenuItem(R.id.prefs);
        ActivityController<Activity> settings = follow(main.get());
        // Main is paused and stopped as it would be while the settings screen covers it.
        main.pause().stop();
        // Entry 1 of the background list, which the loop below maps to White.
        pick((PreferenceActivity) settings.get(), R.string.prefBackgroundKey, 1);
        settings.pause().stop().destroy();
        // After the change, restarting main makes it finish and start LottozahlenmanagerStarter,
        // which starts the themed subclass.
        main.restart();
        assertTrue(main.get().isFinishing());
        Activity starter = follow(main.get()).get();
        Lottozahlenmanager white = (Lottozahlenmanager) follow(starter).get();
        assertTrue(white instanceof Lottozahlenmanager.White);

        ListView list = waitForList((ListFragment) white.getSupportFragmentManager().findFragmentById(android.R.id.content));
        list.performItemClick(list.getChildAt(0), 0, id);
        // The ticket screen follows the same theme through its White subclass.
        assertEquals(TippscheinActivity.White.class.getName(), shadowOf(white).getNextStartedActivity().getComponent().getClassName());

        String[] values = white.getResources().getStringArray(R.array.prefBackgroundValues);
        Class<?>[] themed = {Lottozahlenmanager.Black.class, Lottozahlenmanager.White.class,
                Lottozahlenmanager.WhiteDarkActionBar.class, Lottozahlenmanager.Transparent.class, Lottozahlenmanager.Translucent.class};
        // values and themed must match in order and length; each value is written, and a fresh
        // starter must start the matching class.
        for (int i = 0; i < values.length; i++) {
            prefs.edit().putString(s(R.string.prefBackgroundKey), values[i]).commit();
            Activity a = follow(Robolectric.buildActivity(LottozahlenmanagerStarter.class).setup().get()).get();
            assertEquals(themed[i], a.getClass());
        }
    }

    @Test
    public void aboutShowsNameAndVersionAndNewsShowsOncePerVersion() throws Exception {
        Lottozahlenmanager main = startApp().get();
        // On the first start of this version, the news dialog is already showing.
        DialogFragment news = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        assertTrue(shadowOf(find(news.getDialog().getWindow().getDecorView(), WebView.class))
                .getLastLoadDataWithBaseURL().data.contains("Neu in dieser Version"));
        news.dismiss();
        shadowOf(main).clickMenuItem(R.id.about);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        String html = shadowOf(find(about.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h3>Lottozahlenmanager</h3>") && html.contains("Version 3.26"));

        // A second start within the same test shows no dialog, because the news appears once per
        // version.
        Lottozahlenmanager again = startApp().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment"));
    }
}
