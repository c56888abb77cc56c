package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

/** The ticket jobs of the main screen and the ticket screen, driven as a user would. */
public class TippscheinTest extends AppTestBase {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DialogFragment dialog(FragmentActivity a, Class<?> c) {
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
    }

    static void press(DialogFragment f, int button) {
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Opens the ticket screen the main activity asked for. */
    static TippscheinActivity open(FragmentActivity main) {
        Intent i = shadowOf(main).getNextStartedActivity();
        try {
            return (TippscheinActivity) Robolectric.buildActivity(
                    Class.forName(i.getComponent().getClassName()).asSubclass(TippscheinActivity.class), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void newTicketByDice() throws Exception {
        Lottozahlenmanager main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.neuWuerfeln);
        press(dialog(main, ZahlenErzeugenDlgFragment.class), DialogInterface.BUTTON_POSITIVE);
        DataAccess da = DataAccess.getInstance(main);
        assertEquals(1, da.getAnzTippscheine());
        TippscheinActivity ts = open(main);
        long id = ts.getIntent().getLongExtra("TippscheinID", -1);
        Tippschein t = da.getTippschein(id);
        assertEquals(6, t.tippreihe.size());
        TableLayout rows = ts.findViewById(R.id.Tippreihen);
        assertEquals(6, rows.getChildCount());

        // the ticket menu re-rolls the open ticket with the number of rows the user picks
        shadowOf(ts).clickMenuItem(R.id.wuerfeln);
        DialogFragment f = dialog(ts, ZahlenErzeugenDlgFragment.class);
        f.getDialog().findViewById(3).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, da.getTippschein(id).tippreihe.size());
        assertEquals(3, rows.getChildCount());

        // with 6aus49 off the dialog offers to draw the Losnummer alone, or to switch 6aus49 on
        ts.findViewById(R.id.lotto6aus49).performClick();
        assertFalse(da.getTeilnahme6aus49(id));
        assertNull(da.getTippschein(id).losnummer);
        shadowOf(ts).clickMenuItem(R.id.wuerfeln);
        dialog(ts, ZahlenErzeugenDlgFragment.class).getDialog().findViewById(R.id.losnummerWuerfeln).performClick();
        idle();
        assertEquals(7, da.getTippschein(id).losnummer.length);
        shadowOf(ts).clickMenuItem(R.id.wuerfeln);
        dialog(ts, ZahlenErzeugenDlgFragment.class).getDialog().findViewById(R.id.aktiviere6aus49).performClick();
        assertTrue(da.getTeilnahme6aus49(id));
        assertNotNull(dialog(ts, ZahlenErzeugenDlgFragment.class).getDialog().findViewById(R.id.radioButtonBlock));
    }

    @Test
    public void newTicketByTyping() throws Exception {
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        shadowOf(main).clickMenuItem(R.id.neuEingeben);
        DialogFragment f = dialog(main, EditTippreihenDialogFragment.class);
        for (int n = 1; n <= 5; n++) f.getDialog().findViewById(n).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.toastInvalidTippreihe), ShadowToast.getTextOfLatestToast());
        assertEquals(0, da.getAnzTippscheine());
        f.getDialog().findViewById(6).performClick();
        press(f, DialogInterface.BUTTON_POSITIVE);
        press(dialog(main, MustertippConfirmDlg.class), DialogInterface.BUTTON_POSITIVE);
        TippscheinActivity ts = open(main);
        assertEquals(Arrays.toString(new int[] {1, 2, 3, 4, 5, 6}), Arrays.toString(
                da.getTippschein(ts.getIntent().getLongExtra("TippscheinID", -1)).tippreihe.get(0).tipp));

        // the other view: six wheels; a tap on a wheel opens the keyboard field, typed numbers move on
        shadowOf(main).clickMenuItem(R.id.neuEingeben);
        press(dialog(main, EditTippreihenDialogFragment.class), DialogInterface.BUTTON_NEUTRAL);
        f = dialog(main, EditTippreihenDialogFragment.class);
        ViewGroup wheels = f.getDialog().findViewById(R.id.WheelSpace);
        tap(((ViewGroup) wheels.getChildAt(0)).getChildAt(0));
        EditText typed = (EditText) ((ViewGroup) wheels.getChildAt(0)).getChildAt(1);
        for (String n : new String[] {"03", "45", "17", "26", "10", "34"}) typed.getText().replace(0, typed.length(), n);
        press(f, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(main, MustertippConfirmDlg.class));
        ts = open(main);
        assertEquals(Arrays.toString(new int[] {3, 10, 17, 26, 34, 45}), Arrays.toString(
                da.getTippschein(ts.getIntent().getLongExtra("TippscheinID", -1)).tippreihe.get(0).tipp));
        assertEquals(2, da.getAnzTippscheine());
    }

    /** Stores a ticket with one row and Losnummer, playing 6aus49 and Spiel77 on Saturdays. */
    static long ticket(DataAccess da, String name, String von, String bis) throws Exception {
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
        v.put("Spiel77", "1234567");
        v.put("Super6", "123456");
        c.getContentResolver().insert(LottoProvider.URI_ZIEHUNGEN, v);
    }

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ticketListShowsEachTicket() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Context c = RuntimeEnvironment.getApplication();
            DataAccess da = DataAccess.getInstance(c);
            long ended = ticket(da, "Alt", "2021-01-02", "2021-01-09");
            ticket(da, "Dauer", "2021-01-02", null);
            ticket(da, "Neu", "2021-01-16", "2021-01-30");
            Lottozahlenmanager main = startApp().get();
            draw(c, "2021-01-09");
            ListView list = ((TippscheineListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
            for (int i = 0; i < 50 && icon(list.getAdapter().getView(0, null, list)) != R.drawable.beendet; i++) {
                Thread.sleep(100);
                idle();
            }
            View alt = list.getAdapter().getView(0, null, list), dauer = list.getAdapter().getView(1, null, list),
                    neu = list.getAdapter().getView(2, null, list);
            assertEquals(R.drawable.laeuft, icon(dauer));
            assertEquals(R.drawable.noch_nicht_gestartet, icon(neu));
            assertEquals("Alt", text(alt, R.id.tippschein));
            assertFalse(alt.findViewById(R.id.tippschein).isEnabled());
            assertEquals("Sa, 1/2/21 - 1/9/21", text(alt, R.id.laufzeit));
            assertEquals("Sa, seit 1/2/21", text(dauer, R.id.laufzeit));
            assertEquals("Sa, 1/16/21 - 1/30/21", text(neu, R.id.laufzeit));
            assertEquals("Gewinn gesamt: ca. 777,777 €", text(alt, R.id.gewinnGesamt));
            assertEquals("Einsatz bisher: 7.40 €", text(alt, R.id.kostenBisher));
            assertEquals("Einsatz bisher: 0 €", text(neu, R.id.kostenBisher));
            assertNull(text(alt, R.id.kostenGesamt));
            assertNull(text(alt, R.id.anzTeilnahmenBisher));

            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.prefDispLaufzeitKey), false)
                    .putBoolean(main.getString(R.string.prefDispEinsatzGesamtKey), true)
                    .putBoolean(main.getString(R.string.prefDispTeilnahmenBisherKey), true)
                    .putBoolean(main.getString(R.string.prefDispTeilnahmenGesamtKey), true).commit();
            alt = list.getAdapter().getView(0, null, list);
            dauer = list.getAdapter().getView(1, null, list);
            assertNull(text(alt, R.id.laufzeit));
            assertEquals("Einsatz gesamt: 7.40 €", text(alt, R.id.kostenGesamt));
            assertEquals("Teilnahmen bisher: 2", text(alt, R.id.anzTeilnahmenBisher));
            assertEquals("Teilnahmen gesamt: \u221E", text(dauer, R.id.anzTeilnahmenGesamt));

            list.performItemClick(alt, 0, ended);
            assertEquals(ended, shadowOf(main).getNextStartedActivity().getLongExtra("TippscheinID", -1));
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}
