/*
 * Exercises the ticket jobs through the UI. Dialogs are found in the fragment manager under their
 * class's simple name as tag; the tests press buttons and tap views, and idle() after each step
 * runs whatever the click posted. Tickets and Saturday draws are written directly through
 * DataAccess and LottoProvider, and results are checked both in the database and in the list rows
 * and ticket screen. open builds the ticket screen from the intent the main activity started last
 * and keeps its controller in the static opened so a test can end its lifecycle. list and await
 * wait for the asynchronously loaded ticket list.
 */
package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The ticket jobs of the main screen and the ticket screen, driven as a user would. */
public class TippscheinTest extends AppTestBase {

    /**
     * Relies on each dialog being shown under its class's simple name as tag; returns null when
     * none is showing, as newTicketByTyping checks.
     */
    static DialogFragment dialog(FragmentActivity a, Class<?> c) {
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
    }

    static void press(DialogFragment f, int button) {
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Controller of the ticket screen opened last, kept so deleteTickets can pause, stop and
     * destroy it.
     */
    static ActivityController<? extends TippscheinActivity> opened;

    /** Opens the ticket screen the main activity asked for. */
    static TippscheinActivity open(FragmentActivity main) throws ClassNotFoundException {
        Intent i = shadowOf(main).getNextStartedActivity();
        // The class comes from the intent, so a themed subclass is built as started; asSubclass
        // throws if the class is not a TippscheinActivity.
        opened = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(TippscheinActivity.class), i);
        return opened.setup().get();
    }

    static void tap(View v) {
        // Sends a down and an up event at the view's centre with the same time, so touch handlers
        // see a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void newTicketByDice() throws Exception {
        Lottozahlenmanager main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.neuWuerfeln);
        // Confirming the dice dialog with its defaults stores one ticket with six rows.
        press(dialog(main, ZahlenErzeugenDlgFragment.class), DialogInterface.BUTTON_POSITIVE);
        DataAccess da = DataAccess.getInstance(main);
        assertEquals(1, da.getAnzTippscheine());
        TippscheinActivity ts = open(main);
        long id = ts.getIntent().getLongExtra("TippscheinID", -1);
        Tippschein t = da.getTippschein(id);
        assertEquals(6, t.tippreihe.size());
        TableLayout rows = ts.findViewById(R.id.Tippreihen);
        // Each row has its own table row on the ticket screen.
        assertEquals(6, rows.getChildCount());
        // Dicing from the main menu leaves the Losnummer empty.
        assertNull(t.losnummer);
        // No diced row is flagged by mustererkennung.
        for (Tippreihe r : t.tippreihe) assertFalse(r.mustererkennung());

        // from the ticket menu: with 6aus49 off the dialog offers to draw the Losnummer alone, or to switch 6aus49 on
        ts.findViewById(R.id.lotto6aus49).performClick();
        assertFalse(da.getTeilnahme6aus49(id));
        shadowOf(ts).clickMenuItem(R.id.wuerfeln);
        // Rolls only the Losnummer, which then has seven digits.
        dialog(ts, ZahlenErzeugenDlgFragment.class).getDialog().findViewById(R.id.losnummerWuerfeln).performClick();
        idle();
        int[] losnummer = da.getTippschein(id).losnummer;
        assertEquals(7, losnummer.length);
        shadowOf(ts).clickMenuItem(R.id.wuerfeln);
        dialog(ts, ZahlenErzeugenDlgFragment.class).getDialog().findViewById(R.id.aktiviere6aus49).performClick();
        assertTrue(da.getTeilnahme6aus49(id));
        // then the open ticket is rolled again, with the number of rows the user picks and a new Losnummer
        DialogFragment f = dialog(ts, ZahlenErzeugenDlgFragment.class);
        // The choice for three rows has view id 3; it must lie fully within the dialog's width
        // before it is clicked.
        View three = f.getDialog().findViewById(3);
        int[] at = new int[2];
        three.getLocationInWindow(at);
        assertTrue(three.getWidth() > 0 && at[0] + three.getWidth() <= f.getDialog().getWindow().getDecorView().getWidth());
        three.performClick();
        f.getDialog().findViewById(R.id.checkBox1).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, da.getTippschein(id).tippreihe.size());
        assertEquals(3, rows.getChildCount());
        assertFalse(Arrays.equals(losnummer, da.getTippschein(id).losnummer));
    }

    @Test
    public void diceTimesOutWhenTooManyNumbersAreExcluded() throws Exception {
        Lottozahlenmanager main = startApp().get();
        StringBuilder excluded = new StringBuilder("1");
        // Excludes 1 to 40, leaving only the nine numbers 41 to 49.
        for (int n = 2; n <= 40; n++) excluded.append(',').append(n);
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.prefAuszuschließendeZahlenKey), excluded.toString()).commit();
        shadowOf(main).clickMenuItem(R.id.neuWuerfeln);
        press(dialog(main, ZahlenErzeugenDlgFragment.class), DialogInterface.BUTTON_POSITIVE);
        // the pattern filter rejects every row of the nine numbers left: retry, open the settings, cancel
        for (int button : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.Wuerfeln), ((TextView) timeout.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            timeout.getButton(button).performClick();
            idle();
        }
        // The positive button started the settings screen.
        assertEquals(LottozahlenPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Nothing was stored after the retries and the cancel.
        assertEquals(0, DataAccess.getInstance(main).getAnzTippscheine());
    }

    @Test
    public void newTicketByTyping() throws Exception {
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        shadowOf(main).clickMenuItem(R.id.neuEingeben);
        DialogFragment f = dialog(main, EditTippreihenDialogFragment.class);
        // The grid's number buttons use their numbers as view ids, so this ticks 1 to 5.
        for (int n = 1; n <= 5; n++) f.getDialog().findViewById(n).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        // Five numbers are refused with a toast, and the dialog stays open for a sixth.
        assertEquals(main.getString(R.string.toastInvalidTippreihe), ShadowToast.getTextOfLatestToast());
        assertEquals(0, da.getAnzTippscheine());
        f.getDialog().findViewById(6).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        // 1 to 6 is flagged as a pattern, so a confirm dialog asks before storing.
        press(dialog(main, MustertippConfirmDlg.class), DialogInterface.BUTTON_POSITIVE);
        TippscheinActivity ts = open(main);
        assertEquals(Arrays.toString(new int[] {1, 2, 3, 4, 5, 6}), Arrays.toString(
                da.getTippschein(ts.getIntent().getLongExtra("TippscheinID", -1)).tippreihe.get(0).tipp));

        // the other view: six wheels; a tap on a wheel opens the keyboard field, typed numbers move on
        shadowOf(main).clickMenuItem(R.id.neuEingeben);
        // The neutral button switches the dialog to the wheel view, which is then looked up again
        // by tag.
        press(dialog(main, EditTippreihenDialogFragment.class), DialogInterface.BUTTON_NEUTRAL);
        f = dialog(main, EditTippreihenDialogFragment.class);
        ViewGroup wheels = f.getDialog().findViewById(R.id.WheelSpace);
        // The wheel's first child shows the number; tapping it brings up the EditText as the
        // second child.
        tap(((ViewGroup) wheels.getChildAt(0)).getChildAt(0));
        EditText typed = (EditText) ((ViewGroup) wheels.getChildAt(0)).getChildAt(1);
        // Each full two-digit entry moves on to the next wheel, so writing into the same field six
        // times fills all six wheels.
        for (String n : new String[] {"03", "45", "17", "26", "10", "34"}) typed.getText().replace(0, typed.length(), n);
        press(f, DialogInterface.BUTTON_POSITIVE);
        // A row that is not a pattern needs no confirmation.
        assertNull(dialog(main, MustertippConfirmDlg.class));
        ts = open(main);
        // Stored sorted: 3, 45, 17, 26, 10, 34 becomes 3, 10, 17, 26, 34, 45.
        assertEquals(Arrays.toString(new int[] {3, 10, 17, 26, 34, 45}), Arrays.toString(
                da.getTippschein(ts.getIntent().getLongExtra("TippscheinID", -1)).tippreihe.get(0).tipp));
        assertEquals(2, da.getAnzTippscheine());
    }

    /** Stores a ticket with one row and Losnummer, playing 6aus49 and Spiel77 on Saturdays. */
    static long ticket(DataAccess da, String name, String von, String bis) throws Exception {
        // von and bis are date strings as DataAccess.stringToDate reads them; a null bis makes an
        // open-ended ticket, shown with seit and ∞ below.
        Tippschein t = new Tippschein(true, true, false, false, false, true, 2);
        Tippreihe r = new Tippreihe();
        r.tipp = new int[] {3, 10, 17, 26, 34, 45};
        t.tippreihe.add(r);
        t.name = name;
        t.losnummer = new int[] {1, 2, 3, 4, 5, 6, 7};
        t.ersteTeilnahme = DataAccess.stringToDate(von);
        t.letzteTeilnahme = bis == null ? null : DataAccess.stringToDate(bis);
        return da.insertNewTippschein(t);
    }

    /** Stores a Saturday draw, which is what the ticket states are measured against. */
    static void draw(Context c, String datum) {
        ContentValues v = new ContentValues();
        v.put("Datum", datum);
        v.put("Samstag", true);
        v.put("Superzahl", 1);
        // Matches digit for digit the Losnummer 1 to 7 that ticket stores.
        v.put("Spiel77", "1234567");
        v.put("Super6", "123456");
        c.getContentResolver().insert(LottoProvider.URI_ZIEHUNGEN, v);
    }

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        // Returns null for a hidden field, so one assert checks both visibility and text.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row for the position, so it reflects the current preferences and data.
        return list.getAdapter().getView(position, null, list);
    }

    static int icon(View row) {
        // The drawable resource id the row's icon was created from, as its shadow recorded it.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ticketListShowsEachTicket() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        // Runs under New York time and restores the previous default in finally, so other tests
        // keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Context c = RuntimeEnvironment.getApplication();
            DataAccess da = DataAccess.getInstance(c);
            // Alt ends with the draw, Dauer has no end, and Neu starts after the draw.
            long ended = ticket(da, "Alt", "2021-01-02", "2021-01-09");
            ticket(da, "Dauer", "2021-01-02", null);
            ticket(da, "Neu", "2021-01-16", "2021-01-30");
            Lottozahlenmanager main = startApp().get();
            // The draw is stored after the app has started, so the list must update by itself;
            // this is why the test awaits the first icon.
            draw(c, "2021-01-09");
            ListView list = list(main, 3);
            await(() -> icon(row(list, 0)) == R.drawable.beendet);
            View alt = row(list, 0), dauer = row(list, 1), neu = row(list, 2);
            assertEquals(R.drawable.laeuft, icon(dauer));
            assertEquals(R.drawable.noch_nicht_gestartet, icon(neu));
            assertEquals("Alt", text(alt, R.id.tippschein));
            // An ended ticket's name is shown disabled.
            assertFalse(alt.findViewById(R.id.tippschein).isEnabled());
            assertEquals("Sa, 1/2/21 - 1/9/21", text(alt, R.id.laufzeit));
            assertEquals("Sa, seit 1/2/21", text(dauer, R.id.laufzeit));
            assertEquals("Sa, 1/16/21 - 1/30/21", text(neu, R.id.laufzeit));
            assertEquals("Gewinn gesamt: ca. 777,777 €", text(alt, R.id.gewinnGesamt));
            assertEquals("Einsatz bisher: 7.40 €", text(alt, R.id.kostenBisher));
            // Neu has not started, so its stake so far is 0.
            assertEquals("Einsatz bisher: 0 €", text(neu, R.id.kostenBisher));
            // The total stake and the participation count are hidden by default.
            assertNull(text(alt, R.id.kostenGesamt));
            assertNull(text(alt, R.id.anzTeilnahmenBisher));

            // Rows read the display switches when built, so they are built again after the change.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.prefDispLaufzeitKey), false)
                    .putBoolean(main.getString(R.string.prefDispEinsatzGesamtKey), true)
                    .putBoolean(main.getString(R.string.prefDispTeilnahmenBisherKey), true)
                    .putBoolean(main.getString(R.string.prefDispTeilnahmenGesamtKey), true).commit();
            alt = row(list, 0);
            dauer = row(list, 1);
            assertNull(text(alt, R.id.laufzeit));
            assertEquals("Einsatz gesamt: 7.40 €", text(alt, R.id.kostenGesamt));
            // Alt took part on Saturday 2 and Saturday 9 January.
            assertEquals("Teilnahmen bisher: 2", text(alt, R.id.anzTeilnahmenBisher));
            // An open-ended ticket has no total count and shows the infinity sign.
            assertEquals("Teilnahmen gesamt: \u221E", text(dauer, R.id.anzTeilnahmenGesamt));

            list.performItemClick(alt, 0, ended);
            assertEquals(ended, shadowOf(main).getNextStartedActivity().getLongExtra("TippscheinID", -1));
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    /** Taps a row of the ticket and picks an entry of the context menu that opens, if it is enabled. */
    static MenuItem contextItem(View row, int itemId) {
        row.performClick();
        return pick(itemId);
    }

    /** Picks an entry of the context menu that is open, if it is enabled. */
    static MenuItem pick(int itemId) {
        // Walks the menu list until the id is found; a disabled item is returned without a click
        // so the caller can assert isEnabled.
        idle();
        ListView l = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; ; i++) {
            MenuItem item = (MenuItem) l.getItemAtPosition(i);
            if (item.getItemId() != itemId) continue;
            if (item.isEnabled()) l.performItemClick(null, i, i);
            idle();
            return item;
        }
    }

    /** Ticks the numbers in the open row dialog's grid (a second tick clears one) and presses OK. */
    static void enterRow(FragmentActivity a, int... numbers) {
        DialogFragment f = dialog(a, EditTippreihenDialogFragment.class);
        // The dialog opens with the row's current numbers ticked, so a number already present is
        // cleared by its click.
        for (int n : numbers) f.getDialog().findViewById(n).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
    }

    static String rows(DataAccess da, long id) {
        StringBuilder sb = new StringBuilder();
        // Joins Arrays.toString of each row with no separator, for example [1, 2][3, 4].
        for (Tippreihe r : da.getTippschein(id).tippreihe) sb.append(Arrays.toString(r.tipp));
        return sb.toString();
    }

    @Test
    public void editOpenTicket() throws Exception {
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        List<String> heard = new ArrayList<>();
        // Records each data change as id and flag, so the rename can be checked for both values.
        Datenbank.getInstance().registerDataModifiedListener((tid, neu) -> heard.add(tid + " " + neu));
        long id = ticket(da, "A", "2021-01-02", "2021-01-09");
        try (Cursor c = main.getContentResolver().query(Uri.withAppendedPath(LottoProvider.URI_TIPPSCHEINE, id + "/teilnahmen"), null, null, null, null)) {
            assertEquals(2, c.getCount()); // its two Saturdays
        }
        // A second ticket named Z, so that renaming to Z clashes.
        ticket(da, "Z", "2021-01-02", "2021-01-09");
        ListView list = list(main, 2);
        list.performItemClick(list.getChildAt(0), 0, id);
        TippscheinActivity ts = open(main);
        TableLayout rows = ts.findViewById(R.id.Tippreihen);

        // rows: edit (submenu), append, insert, delete (row context menu)
        shadowOf(ts).clickMenuItem(R.id.submenu0);
        // The submenu edits the first row: unticking 45 and ticking 44 turns 3, 10, 17, 26, 34, 45
        // into 3, 10, 17, 26, 34, 44.
        enterRow(ts, 45, 44);
        // Appends the row 5, 12, 22, 29, 38, 47 at the end.
        contextItem(rows.getChildAt(0), R.id.trEinfuegenEnde);
        enterRow(ts, 5, 12, 22, 29, 38, 47);
        // Inserts before row 1, placing the new row between the edited row and the appended one.
        contextItem(rows.getChildAt(1), R.id.trEinfuegenHier);
        enterRow(ts, 2, 9, 18, 27, 33, 41);
        assertEquals("[3, 10, 17, 26, 34, 44][2, 9, 18, 27, 33, 41][5, 12, 22, 29, 38, 47]", rows(da, id));
        assertEquals(3, rows.getChildCount());
        // Deleting row 0 removes the edited first row.
        contextItem(rows.getChildAt(0), R.id.trLoeschen);
        assertEquals("[2, 9, 18, 27, 33, 41][5, 12, 22, 29, 38, 47]", rows(da, id));
        assertEquals(2, rows.getChildCount());
        // Appends 28 rows directly, so the ticket has 2 + 28 = 30.
        for (int i = 2; i < 30; i++) da.appendTippreihe(id, new int[] {3, 10, 17, 26, 34, 45});
        idle();
        // At 30 rows the append entry is disabled, so pick returns it without a click.
        assertFalse(contextItem(rows.getChildAt(29), R.id.trEinfuegenEnde).isEnabled());
        assertEquals(30, rows.getChildCount());

        // rename; a name that is taken is refused with its message
        TextView title = ts.findViewById(R.id.Ueberschrift);
        // Z is taken by the other ticket and refused; B then succeeds.
        for (String name : new String[] {"Z", "B"}) {
            title.performClick();
            DialogFragment f = dialog(ts, EditTippscheinNameDlgFragment.class);
            ((EditTippscheinNameDlgFragment) f).editTextBox.setText(name);
            press(f, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(ts.getString(R.string.tippscheinNameExists, "Z"), ShadowToast.getTextOfLatestToast());
        assertEquals("B", da.getTippscheinName(id));
        // containsAll ignores order and other entries; both flags must have been reported for this
        // ticket.
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList(id + " true", id + " false")));
        assertEquals("B", title.getText().toString());

        // Losnummer: a tap on the first wheel opens the keyboard field, each digit moves on
        ts.findViewById(R.id.losnummer).performClick();
        DialogFragment f = dialog(ts, EditLosnummerDlgFragment.class);
        ViewGroup wheels = f.getDialog().findViewById(R.id.WheelSpace);
        tap(((ViewGroup) wheels.getChildAt(0)).getChildAt(0));
        EditText typed = (EditText) ((ViewGroup) wheels.getChildAt(0)).getChildAt(1);
        // Each digit moves on to the next wheel, so 7654321 fills the seven wheels in order.
        for (char c : "7654321".toCharArray()) typed.getText().replace(0, typed.length(), String.valueOf(c));
        press(f, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[7, 6, 5, 4, 3, 2, 1]", Arrays.toString(da.getTippschein(id).losnummer));
        assertEquals("7", ((TextView) ((ViewGroup) ts.findViewById(R.id.losnummer)).getChildAt(0)).getText().toString());

        // games and draw days
        for (int box : new int[] {R.id.spiel77, R.id.super6, R.id.gluecksspirale, R.id.radioMittwochSamstag}) ts.findViewById(box).performClick();
        Tippschein t = da.getTippschein(id);
        assertTrue(!t.teilnahmeSpiel77 && t.teilnahmeSuper6 && t.teilnahmeGluecksspirale && t.mittwoch && t.samstag);
        ts.findViewById(R.id.lotto6aus49).performClick();
        // Lets the screen hide the rows after 6aus49 is turned off.
        idle();
        assertFalse(da.getTeilnahme6aus49(id));
        assertEquals(View.GONE, rows.getVisibility());
        // opened again, the ticket shows no rows, and a pinch on it finds none to size
        TippscheinActivity again = Robolectric.buildActivity(ts.getClass(), ts.getIntent()).setup().get();
        LottozahlenTabellenView tv = (LottozahlenTabellenView) again.getSupportFragmentManager().findFragmentById(R.id.TippscheinFragment).getView();
        assertEquals(0, ((TableLayout) again.findViewById(R.id.Tippreihen)).getChildCount());
        // onScale must still return true when there are no rows to size.
        assertTrue(tv.onScale(new ScaleGestureDetector(again, tv)));

        // one draw on Wednesday and Saturday stays one draw on Saturday only
        da.replaceLaufzeit(id, DataAccess.stringToDate("2021-01-02"), DataAccess.stringToDate("2021-01-02"));
        ts.findViewById(R.id.radioSamstag).performClick();
        // Switching to Saturday only keeps start and end equal, that is, one draw.
        assertEquals(da.getTippschein(id).ersteTeilnahme, da.getTippschein(id).letzteTeilnahme);
        // Switches back to both days for the run-time dialog below.
        ts.findViewById(R.id.radioMittwochSamstag).performClick();

        // run time: start one draw later, 8 weeks; then open-ended
        ts.findViewById(R.id.laufzeit).performClick();
        f = dialog(ts, LaufzeitDlgFragment.class);
        // Drags the first-date wheel up by a third of its height plus 1 px, one step; with both
        // days, one step after Saturday 2 January is Wednesday 6 January.
        View start = f.getDialog().findViewById(R.id.wheelViewFirst);
        long t0 = SystemClock.uptimeMillis();
        float y = start.getHeight() / 2f;
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, -1}, {MotionEvent.ACTION_UP, -1}})
            start.dispatchTouchEvent(MotionEvent.obtain(t0, t0, e[0], 10, y + e[1] * (start.getHeight() / 3f + 1), 0));
        // Eight weeks from Wednesday 6 January ends at the last draw, Saturday 27 February.
        f.getDialog().findViewById(R.id.radio8).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        t = da.getTippschein(id);
        assertEquals("2021-01-06 2021-02-27", da.dateToString(t.ersteTeilnahme) + " " + da.dateToString(t.letzteTeilnahme));
        assertEquals("(8 Wochen)", ((TextView) ts.findViewById(R.id.textLaufzeitWochen)).getText().toString());
        ts.findViewById(R.id.laufzeit).performClick();
        f = dialog(ts, LaufzeitDlgFragment.class);
        // Ticking the standing-ticket box clears the end date.
        f.getDialog().findViewById(R.id.checkBoxDauertippschein).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        assertNull(da.getTippschein(id).letzteTeilnahme);
        assertEquals("(" + ts.getString(R.string.dauertippschein) + ")", ((TextView) ts.findViewById(R.id.textLaufzeitWochen)).getText().toString());
    }

    static ListView list(FragmentActivity main, int count) throws InterruptedException {
        ListView list = ((TippscheineListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // Waits until the list shows count tickets, because it loads and updates asynchronously.
        await(() -> list.getCount() == count);
        return list;
    }

    @Test
    public void duplicateTicket() throws Exception {
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        long id = ticket(da, "A", "2021-01-02", "2021-01-09");
        // With Kopie von A taken, the suggested name counts up to Kopie 2 von A.
        ticket(da, "Kopie von A", "2021-01-02", "2021-01-09");
        ListView list = list(main, 2);
        // Opens the row's context menu as a long press would.
        list.showContextMenuForChild(list.getChildAt(0));
        pick(R.id.duplizieren);
        DialogFragment f = dialog(main, DuplizierenDlgFragment.class);
        assertEquals("Kopie 2 von A", ((TextView) f.getDialog().findViewById(R.id.duplizierenNeueTippscheineNamen)).getText().toString());
        ((android.app.AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the copy to appear as the third ticket.
        list(main, 3);

        // from the ticket menu the copy opens
        list.performItemClick(list.getChildAt(0), 0, id);
        TippscheinActivity ts = open(main);
        shadowOf(ts).clickMenuItem(R.id.duplizieren);
        f = dialog(ts, DuplizierenDlgFragment.class);
        ((android.app.AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Duplicating finishes the ticket screen with a result; handing that result to main makes
        // main start the copy's screen.
        assertTrue(ts.isFinishing());
        shadowOf(main).receiveResult(ts.getIntent(), shadowOf(ts).getResultCode(), shadowOf(ts).getResultIntent());
        TippscheinActivity copy = open(main);
        // Kopie von A and Kopie 2 von A are taken by then, so this copy gets 3.
        assertEquals("Kopie 3 von A", ((TextView) copy.findViewById(R.id.Ueberschrift)).getText().toString());
        Tippschein c = da.getTippschein(copy.getIntent().getLongExtra("TippscheinID", -1)), o = da.getTippschein(id);
        // The copy must equal the original by equals once the names are made the same.
        c.name = o.name;
        assertEquals(o, c);
    }

    /** Performs an entry of the open action mode's menu, as its button or overflow entry does. */
    static void action(FragmentActivity a, int itemId) {
        // Finds the ActionMenuView inside the action-mode bar and performs the item as if it were
        // tapped.
        menuView(a.findViewById(androidx.appcompat.R.id.action_context_bar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static ActionMenuView menuView(View v) {
        // Depth first, so a match among the children wins over v itself; each hit is searched once
        // to test and once to return.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (menuView(((ViewGroup) v).getChildAt(i)) != null) return menuView(((ViewGroup) v).getChildAt(i));
        return v instanceof ActionMenuView ? (ActionMenuView) v : null;
    }

    @Test
    public void deleteTickets() throws Exception {
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        long id = ticket(da, "A", "2021-01-02", "2021-01-09");
        ticket(da, "B", "2021-01-02", "2021-01-09");
        ticket(da, "C", "2021-01-02", "2021-01-09");
        ListView list = list(main, 3);
        list.performItemClick(list.getChildAt(0), 0, id);
        TippscheinActivity ts = open(main);
        shadowOf(ts).clickMenuItem(R.id.löschen);
        // Deleting from the ticket menu asks first; OK removes the ticket and closes the screen.
        press(dialog(ts, TippreihenFragment.DeleteConfirmDlgFragment.class), DialogInterface.BUTTON_POSITIVE);
        assertNull(da.getTippschein(id));
        assertTrue(ts.isFinishing());
        // Ends the closed screen's lifecycle before the preference change below, which must no
        // longer reach it.
        opened.pause().stop().destroy();
        // the closed ticket screen no longer hears of its settings
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.prefAnimKey),
                main.getResources().getStringArray(R.array.gewinnzahlenAnimationValues)[4]).commit();

        // several at once: select one, then all, then delete
        list(main, 2).showContextMenuForChild(list.getChildAt(0));
        pick(R.id.mehrereAuswaehlen);
        // Select all checks both rows.
        action(main, R.id.selectAll);
        assertEquals(2, list.getCheckedItemCount());
        action(main, R.id.delete);
        press(dialog(main, TippscheineListFragment.DeleteConfirmDlg.class), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, da.getAnzTippscheine());
        list(main, 0);
    }

    @Test
    public void shareTicket() throws Exception {
        Lottozahlenmanager main = startApp().get();
        long id = ticket(DataAccess.getInstance(main), "A", "2021-01-02", "2021-01-09");
        ListView list = list(main, 1);
        list.performItemClick(list.getChildAt(0), 0, id);
        TippscheinActivity ts = open(main);
        shadowOf(ts).clickMenuItem(R.id.sendText);
        // The chooser intent carries the actual send intent in EXTRA_INTENT.
        Intent text = shadowOf(ts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        String plan = text.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the name, then the row as a semicolon-separated list, then the
        // Losnummer digits.
        assertTrue(plan, plan.startsWith("Name: A\n3;10;17;26;34;45\nLN: 1234567\n"));

        shadowOf(ts).clickMenuItem(R.id.sendFile);
        Intent file = shadowOf(ts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-lottozahlen", file.getType());
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider from filesToShare in the cache
        // directory, named after the ticket with .lom.
        assertEquals("content://de.velnovan.lottozahlenmanager.fileprovider/filesToShare/A.lom", uri.toString());
        // The file holds the same text as the message, plus one newline.
        assertEquals(plan + "\n", new String(Files.readAllBytes(new File(ts.getCacheDir(), "filesToShare/A.lom").toPath())));
    }

    @Test
    public void stakesFollowPriceAndFeeRules() throws Exception {
        Lottozahlenmanager main = startApp().get();
        // Selects fee scheme bw and turns on the total-stake display.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.prefGebührenschemaKey), "bw")
                .putBoolean(main.getString(R.string.prefDispEinsatzGesamtKey), true).commit();
        DataAccess da = DataAccess.getInstance(main);
        // A runs over the Saturdays 12, 19 and 26 September 2020, three draws.
        ticket(da, "A", "2020-09-12", "2020-09-26");
        // B is stored and then has 6aus49 switched off.
        da.setTeilnahme6aus49(ticket(da, "B", "2021-01-02", "2021-01-09"), false);
        // C is open-ended from 2 January 2021.
        ticket(da, "C", "2021-01-02", null);
        // The draw of 9 January 2021 counts B's and C's participations up to that date.
        draw(main, "2021-01-09");
        ListView list = list(main, 3);
        // three draws, two of them at the 6aus49 row price before 23 Sep 2020, plus the fee for three draws
        await(() -> "Einsatz bisher: 11.30 €".equals(text(row(list, 0), R.id.kostenBisher)));
        // 6aus49 is off: its stored row costs nothing
        assertEquals("Einsatz gesamt: 5.50 €", text(row(list, 1), R.id.kostenGesamt));
        // a standing ticket pays its own fee
        assertEquals("Einsatz bisher: 7.60 €", text(row(list, 2), R.id.kostenBisher));
    }
}
