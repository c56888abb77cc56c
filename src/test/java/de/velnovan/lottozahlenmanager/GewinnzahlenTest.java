/*
 * Checks the winning-numbers features against LottoServerStandIn, which serves draw files that
 * each test writes into a fresh temporary folder. AsyncTasks run inline, so idling the main looper
 * finishes most work. The tests cover the menu check, loading the draws that tickets lack at
 * start, the draw list and its display settings, the winnings overview's grouping and sorting, the
 * missing-draws button, the clean-up, and upgrading a first-version database. Static helpers build
 * tickets from the text format, write draw files in the server format, and flatten view trees to
 * text for matching.
 */
package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.velnovan.lottozahlenmanager.stub.LottoServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Winning numbers: check now, server back-fill, draw list, winnings overview, clean-up. */
public class GewinnzahlenTest extends AppTestBase {

    /** The stand-in's folder of draw files. */
    File ordner;
    /** The newest Wednesday and Saturday before today. */
    String mi = ziehungstag(DayOfWeek.WEDNESDAY), sa = ziehungstag(DayOfWeek.SATURDAY);

    @Before
    public void standIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ordner = Files.createTempDirectory("lzm").toFile();
        LottoServerStandIn.start(ordner);
    }

    @After
    public void standInAus() {
        LottoServerStandIn.stop();
    }

    @Test
    public void checkStoresNewestDrawOfPagesElseServerDrawElseSaysNoConnection() throws Exception {
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        // This is the draw date the app would check right now; a draw file is written for it.
        String d = GewinnzahlenCheckAlarm.ermittleZiehungstermine(new GregorianCalendar(MyUtils.lottoTimeZone), da).ziehungsdatum;
        ziehung(ordner, d, true);
        shadowOf(main).clickMenuItem(R.id.check);
        // The progress dialog is captured before idling because the check closes it.
        ProgressDialog fortschritt = (ProgressDialog) ShadowDialog.getLatestDialog();
        idle();
        // The progress bar must reach a maximum of 2, and the dialog must be gone once the check
        // has finished.
        assertEquals(2, fortschritt.getMax());
        assertFalse(fortschritt.isShowing());
        // Only Saturday draws carry Glücksspirale numbers; otherwise the string form shows "null".
        boolean samstag = LocalDate.parse(d).getDayOfWeek() == DayOfWeek.SATURDAY;
        // The expected tail of the stored draw's string form. The value after "QUAL: " is expected
        // to be 123 for this check and 112 after the next one.
        String zahlen = " L: 3 7 12 19 33 48 SZ: 5 S77: 1 2 3 4 5 6 7 S6: 9 8 7 6 5 4"
                + " Q: 0 -1 123456780 1234560 401920 19110 5030 2120 1110 600 GS: "
                + (samstag ? "4 17 305 8642 13579 112233 246810 7654321" : "null") + " QUAL: ";
        String z = da.getAllGewinnzahlen().get(0).toString();
        assertEquals(zahlen + 123, z.substring(z.indexOf(" L:")));
        // After a check the app switches to navigation tab 2, the draw list.
        assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(text(main.gzFragment.getListView()).contains("3 7 12 19 33 48 Superzahl:  5 Spiel 77 1 2 3 4 5 6 7 "));

        // the pages show a draw to come: the newer parameter file is cached, the server's draw kept
        da.deleteAllGewinnzahlen();
        // The pages now show a draw one week later than the server's file.
        ziehung(ordner, LocalDate.parse(d).plusDays(7).toString(), true);
        String params = new String(main.getResources().openRawResource(R.raw.webscraper_params).readAllBytes());
        Files.write(new File(ordner, "ebdc23de-23d9").toPath(), params.replaceFirst("\\d+", "99").getBytes());
        shadowOf(main).clickMenuItem(R.id.check);
        idle();
        z = da.getAllGewinnzahlen().get(0).toString();
        assertEquals(zahlen + 112, z.substring(z.indexOf(" L:")));
        // The newer parameter set is cached in the app's files directory, so the cached file
        // starts with "99\n".
        assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "cached_param_set.ini").toPath())).startsWith("99\n"));

        // stand-in down: the message, nothing stored
        da.deleteAllGewinnzahlen();
        LottoServerStandIn.stop();
        shadowOf(main).clickMenuItem(R.id.check);
        idle();
        assertTrue(da.getAllGewinnzahlen().isEmpty());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.connectError)));
    }

    @Test
    public void startLoadsMissingDrawsOfTicketsFromServerAndTicketListShowsTheirWinnings() throws Exception {
        // Ticket A runs over the last eight days, so it takes part in both the Wednesday and the
        // Saturday draw.
        tippschein("A", "3;7;12;1;2;4", "Lotto6aus49");
        ziehung(ordner, mi, true);
        ziehung(ordner, sa, true);
        Lottozahlenmanager main = startApp().get();
        // Both draws were loaded during startup, without any menu check.
        assertEquals(2, DataAccess.getInstance(main).getAllGewinnzahlen().size());
        // The ticket list's loader runs in the background, so the test waits for its adapter
        // before reading the totals.
        await(() -> main.tsFragment.getListAdapter() != null);
        // 3 right (class 8, 11.10 EUR) in each draw
        assertTrue(text(main.tsFragment.getListView()).contains("Gewinn gesamt: 22.20 €"));
    }

    @Test
    public void drawListShowsEachDrawRefreshesAndFollowsItsDisplaySettings() throws Exception {
        // This Wednesday file has no quotas and, as a weekday draw, no Glücksspirale, so both show
        // as not available.
        ziehung(ordner, mi, false);
        ziehung(ordner, sa, true);
        Lottozahlenmanager main = startApp().get();
        main.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        ListView liste = main.gzFragment.getListView();
        // There is no ticket, so the start loads nothing and the list stays empty until the
        // explicit download below.
        assertEquals(0, liste.getCount());
        ZiehungenServerDownloader.download(main, DataAccess.getInstance(main), Arrays.asList(mi, sa));
        idle();
        String t = text(liste);
        // ".*" skips the date text and the quota classes between II and IX.
        String samstag = "Ziehung vom Saturday.* 3 7 12 19 33 48 Superzahl:  5 Spiel 77 1 2 3 4 5 6 7 Super 6 9 8 7 6 5 4 "
                + "Glücksspirale 4, 17, 305, 8642, 13579, 112233, 246810, 7654321 Quoten Lotto 6 aus 49 I 6 Richtige \\+ Superzahl unbesetzt "
                + "II 6 Richtige 1,234,567.80 € .* IX 2 Richtige \\+ Superzahl 6.00 € ";
        String mittwoch = "Ziehung vom Wednesday.* Super 6 9 8 7 6 5 4 Glücksspirale nicht verfügbar Quoten Lotto 6 aus 49 noch nicht verfügbar ";
        // yyyy-MM-dd strings compare in date order, so the newer draw must be listed first.
        assertTrue(t, t.matches(mi.compareTo(sa) > 0 ? mittwoch + samstag : samstag + mittwoch));

        main.gzFragment.onContextItemSelected(new RoboMenuItem(R.id.anzeigeKonfigurieren));
        LottozahlenPrefActivityZiehungenInfos einstellungen = Robolectric.buildActivity(
                LottozahlenPrefActivityZiehungenInfos.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView prefs = einstellungen.getListView();
        // Rows are clicked by position: 4 toggles the quotas and 1 toggles Spiel 77. The list must
        // then show neither.
        prefs.performItemClick(null, 4, 4); // Quoten
        prefs.performItemClick(null, 1, 1); // Spiel 77
        idle();
        t = text(liste);
        assertTrue(t, t.contains("Superzahl:  5 Super 6 9 8 7 6 5 4 Glücksspirale 4,") && !t.contains("Quoten"));
    }

    @Test
    public void overviewGroupsAllWinsByDrawTicketOrGameAndKeepsTheChoice() throws Exception {
        tippschein("A", "3;7;12;1;2;4", "Lotto6aus49");
        // Ticket B also plays Super 6, which adds a second game to the overview.
        tippschein("B", "3;7;12;19;1;2", "Lotto6aus49\nSuper6");
        ziehung(ordner, mi, true);
        ziehung(ordner, sa, true);
        Lottozahlenmanager main = startApp().get();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        View v = main.gueFragment.getView();
        ViewGroup liste = v.findViewById(R.id.gewinnliste);
        // The overview fills in the background; a RahmenView as the first child means the grouped
        // frames are there.
        await(() -> liste.getChildAt(0) instanceof RahmenView);
        // A: 3 right (11.10) per draw; B: 4 right (50.30) and Super 6 class 6 (2.50) per draw
        assertEquals("127.80 € ", text(v.findViewById(R.id.textSumme)));
        // By default the newest draw comes first.
        String neu = mi.compareTo(sa) > 0 ? mi : sa, alt = mi.compareTo(sa) > 0 ? sa : mi;
        assertEquals(neu + " " + alt + " ", titel(liste));
        // For the newest draw, 11.10 + 50.30 + 2.50 = 63.90; twice that gives the 127.80 total.
        assertTrue(text(liste).startsWith(neu + " A, 6aus49, Gewinnklasse 8:\n\tGewinnzahlen: 3, 7, 12\n\tGewinn: 11.10 €\n\n"
                + "B, 6aus49, Gewinnklasse 6:\n\tGewinnzahlen: 3, 7, 12, 19\n\tGewinn: 50.30 €\n\n"
                + "B, Super6, Gewinnklasse 6:\n\tGewinnzahlen: 4\n\tGewinn: 2.50 €\n\nSumme:\n\t63.90 € "));
        Spinner gruppe = v.findViewById(R.id.groupBySpinner);
        // Selection 1 groups by ticket: A has 2 × 11.10 = 22.20 and B has 2 × (50.30 + 2.50) =
        // 105.60.
        gruppe.setSelection(1);
        idle();
        assertEquals("A B ", titel(liste));
        assertTrue(text(liste).contains("Summe:\n\t105.60 €"));
        // Selection 2 groups by game, and sort selection 1 reverses the alphabetical order.
        gruppe.setSelection(2);
        idle();
        assertEquals("6aus49 Super6 ", titel(liste));
        ((Spinner) v.findViewById(R.id.sortSpinnerAlphabetical)).setSelection(1);
        idle();
        assertEquals("Super6 6aus49 ", titel(liste));
        // Both choices are kept in the default preferences, so they survive a restart.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(2, p.getInt(GewinnuebersichtFragment.prefKeyGroupBy, 0));
        assertFalse(p.getBoolean(GewinnuebersichtFragment.prefKeySortOrderGames, true));
    }

    @Test
    public void overviewListsMissingDrawsAndItsButtonChecksForThem() throws Exception {
        // No draw files exist, so the start cannot fetch the ticket's draws and the overview lists
        // them as missing.
        tippschein("A", "3;7;12;1;2;4", "Lotto6aus49");
        Lottozahlenmanager main = startApp().get();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        View fehlend = main.gueFragment.getView().findViewById(R.id.fehlendeZiehungenGesamt);
        await(() -> fehlend.getVisibility() == View.VISIBLE);
        String t = text(fehlend);
        assertTrue(t, t.contains(mi) && t.contains(sa));
        ((ViewGroup) fehlend).getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void cleanUpDeletesDrawsThatNoTicketTakesPartIn() throws Exception {
        // The earlier draw lies before ticket A's run time, so it is downloaded explicitly.
        String frueher = LocalDate.parse(mi).minusDays(14).toString();
        tippschein("A", "3;7;12;1;2;4", "Lotto6aus49");
        for (String d : new String[] {mi, sa, frueher}) ziehung(ordner, d, true);
        Lottozahlenmanager main = startApp().get();
        DataAccess da = DataAccess.getInstance(main);
        ZiehungenServerDownloader.download(main, da, Arrays.asList(frueher));
        main.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals(3, main.gzFragment.getListAdapter().getCount());
        main.gzFragment.getListView().showContextMenuForChild(main.gzFragment.getListView().getChildAt(0));
        TippscheinTest.pick(R.id.datenbankAufräumen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the draw outside every ticket's run time is deleted.
        assertEquals(2, main.gzFragment.getListAdapter().getCount());
        assertFalse(da.gewinnzahlenVorhanden(frueher));
        assertTrue(da.gewinnzahlenVorhanden(mi) && da.gewinnzahlenVorhanden(sa));
    }

    @Test
    public void openingADatabaseOfTheFirstVersionKeepsItsDrawsWithDigitsOnly() throws Exception {
        // Rebuilds SonderGewinnzahlen in its first-version form, with Spiel77 and Super6 as text
        // containing spaces, and sets the version to 1.
        SQLiteDatabase db = Datenbank.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("DROP TABLE SonderGewinnzahlen");
        db.execSQL("CREATE TABLE SonderGewinnzahlen (Datum TEXT NOT NULL UNIQUE, Samstag BOOLEAN NOT NULL, "
                + "Superzahl INTEGER NOT NULL, Spiel77 TEXT NOT NULL, Super6 TEXT NOT NULL)");
        db.execSQL("INSERT INTO SonderGewinnzahlen VALUES ('2021-01-02', 1, 5, '1 234 567', '987 654')");
        db.setVersion(1);
        db.close();
        // Clearing the singletons makes the next getInstance open the file anew, which runs the
        // upgrade from version 1.
        clearSingletons();
        try (Cursor c = Datenbank.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT Samstag, Superzahl, Spiel77, Super6 FROM SonderGewinnzahlen WHERE Datum = '2021-01-02'", null)) {
            assertTrue(c.moveToFirst());
            // The upgrade must keep the row and strip the spaces, so "1 234 567" becomes
            // "1234567".
            assertEquals("1 5 1234567 987654", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3));
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Adds a ticket taking part in the draws (Wednesday and Saturday) of the last eight days. */
    static void tippschein(String name, String tipps, String spiele) throws Exception {
        // Eight days ending yesterday always contain both the newest Wednesday and the newest
        // Saturday that ziehungstag returns.
        tippschein(name, tipps, spiele, LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(8) + " - "
                + LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(1));
    }

    /** A ticket on Wednesdays and Saturdays with the run time "yyyy-MM-dd - yyyy-MM-dd". */
    static void tippschein(String name, String tipps, String spiele, String laufzeit) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The text lists the name, the tips, the ticket number, the games, the draw days and the
        // run time, one per line. The first parsed ticket is stored.
        String t = "Name: " + name + "\n" + tipps + "\nLN: 1234564\n" + spiele + "\nMittwoch\nSamstag\nLZ: " + laufzeit + "\n";
        DataAccess.getInstance(ctx).insertNewTippschein(Tippschein.ladeVonInputStream(ctx, new ByteArrayInputStream(t.getBytes()))[0]);
    }

    /** Writes a draw file in the server format (Zahlensatz.loadFromInputStream) into the stand-in's folder. */
    static void ziehung(File ordner, String datum, boolean quoten) throws Exception {
        // The file holds year, month, day, six numbers, Superzahl, Spiel 77 and Super 6, then a GS
        // block on Saturdays and a Q block of quotas if requested. The file is named by its date.
        String[] t = datum.split("-");
        String s = t[0] + "\n" + t[1] + "\n" + t[2] + "\n3\n7\n12\n19\n33\n48\n5\n1234567\n987654\n"
                + (LocalDate.parse(datum).getDayOfWeek() == DayOfWeek.SATURDAY
                        ? "GS\n4\n17\n305\n8642\n13579\n112233\n246810\n7654321\n" : "")
                + (quoten ? "Q\n-1\n123456780\n1234560\n401920\n19110\n5030\n2120\n1110\n600\n" : "");
        Files.write(new File(ordner, datum).toPath(), s.getBytes());
    }

    /** The newest given weekday before today in Berlin, as yyyy-MM-dd. */
    static String ziehungstag(DayOfWeek tag) {
        // The search starts yesterday, so today's draw is never chosen, and it walks back at most
        // six more days.
        LocalDate d = LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(1);
        while (d.getDayOfWeek() != tag) d = d.minusDays(1);
        return d.toString();
    }

    /** The titles of the frames in a view group. */
    static String titel(ViewGroup g) throws Exception {
        StringBuilder s = new StringBuilder();
        // The first child of each frame is its title.
        for (int i = 0; i < g.getChildCount(); i++) s.append(text(((ViewGroup) g.getChildAt(i)).getChildAt(0)));
        return s.toString();
    }

    /** The texts and ball numbers of a view tree, in order, each followed by a blank. */
    static String text(View v) throws Exception {
        // TextViews give their text. A ZahlView gives its private number, read by reflection. A
        // ListView is read through its adapter, so rows that are not laid out are included. Other
        // view groups give their children in order.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        if (v instanceof ZahlView) {
            Field zahl = ZahlView.class.getDeclaredField("zahl");
            zahl.setAccessible(true);
            return zahl.get(v) + " ";
        }
        StringBuilder s = new StringBuilder();
        ListAdapter a = v instanceof ListView ? ((ListView) v).getAdapter() : null;
        // Passing a null convertView makes the adapter build each row afresh.
        for (int i = 0; a != null && i < a.getCount(); i++) s.append(text(a.getView(i, null, (ViewGroup) v)));
        for (int i = 0; a == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}
