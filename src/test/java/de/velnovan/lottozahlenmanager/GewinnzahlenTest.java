package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velnovan.lottozahlenmanager.stub.LottoServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Winning numbers: check now, server back-fill, draw list, winnings overview, clean-up. */
public class GewinnzahlenTest extends AppTestBase {

    /** The stand-in's folder of draw files. */
    File ordner;

    @Before
    public void standIn() throws Exception {
        // the app's System.currentTimeMillis() is Robolectric's clock: set it to now
        SystemClock.setCurrentTimeMillis(new Date().getTime());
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
        String d = GewinnzahlenCheckAlarm.ermittleZiehungstermine(new GregorianCalendar(MyUtils.lottoTimeZone), da).ziehungsdatum;
        ziehung(d, true);
        shadowOf(main).clickMenuItem(R.id.check);
        ProgressDialog fortschritt = (ProgressDialog) ShadowDialog.getLatestDialog();
        idle();
        assertEquals(2, fortschritt.getMax());
        assertFalse(fortschritt.isShowing());
        boolean samstag = LocalDate.parse(d).getDayOfWeek() == DayOfWeek.SATURDAY;
        String zahlen = " L: 3 7 12 19 33 48 SZ: 5 S77: 1 2 3 4 5 6 7 S6: 9 8 7 6 5 4"
                + " Q: 0 -1 123456780 1234560 401920 19110 5030 2120 1110 600 GS: "
                + (samstag ? "4 17 305 8642 13579 112233 246810 7654321" : "null") + " QUAL: ";
        String z = da.getAllGewinnzahlen().get(0).toString();
        assertEquals(zahlen + 123, z.substring(z.indexOf(" L:")));
        assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(text(main.gzFragment.getListView()).contains("3 7 12 19 33 48 Superzahl:  5 Spiel 77 1 2 3 4 5 6 7 "));

        // the pages show a draw to come: the newer parameter file is cached, the server's draw kept
        da.deleteAllGewinnzahlen();
        ziehung(LocalDate.parse(d).plusDays(7).toString(), true);
        String params = new String(Files.readAllBytes(new File("src/main/res/raw/webscraper_params").toPath()));
        Files.write(new File(ordner, "ebdc23de-23d9").toPath(), params.replaceFirst("\\d+", "99").getBytes());
        shadowOf(main).clickMenuItem(R.id.check);
        idle();
        z = da.getAllGewinnzahlen().get(0).toString();
        assertEquals(zahlen + 112, z.substring(z.indexOf(" L:")));
        assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "cached_param_set.ini").toPath())).startsWith("99\n"));

        // stand-in down: the message, nothing stored
        da.deleteAllGewinnzahlen();
        LottoServerStandIn.stop();
        shadowOf(main).clickMenuItem(R.id.check);
        idle();
        assertTrue(da.getAllGewinnzahlen().isEmpty());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.connectError)));
    }

    // ---------------------------------------------------------------------------------------

    /** Writes a draw file in the server format (Zahlensatz.loadFromInputStream) to the stand-in's folder. */
    void ziehung(String datum, boolean quoten) throws Exception {
        String[] t = datum.split("-");
        String s = t[0] + "\n" + t[1] + "\n" + t[2] + "\n3\n7\n12\n19\n33\n48\n5\n1234567\n987654\n"
                + (LocalDate.parse(datum).getDayOfWeek() == DayOfWeek.SATURDAY
                        ? "GS\n4\n17\n305\n8642\n13579\n112233\n246810\n7654321\n" : "")
                + (quoten ? "Q\n-1\n123456780\n1234560\n401920\n19110\n5030\n2120\n1110\n600\n" : "");
        Files.write(new File(ordner, datum).toPath(), s.getBytes());
    }

    /** The n-th newest draw day (Wednesday or Saturday) before today in Berlin, as yyyy-MM-dd. */
    static String ziehungstag(int n) {
        LocalDate d = LocalDate.now(ZoneId.of("Europe/Berlin"));
        while (n >= 0) {
            d = d.minusDays(1);
            if (d.getDayOfWeek() == DayOfWeek.WEDNESDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY) n--;
        }
        return d.toString();
    }

    /** The texts and ball numbers of a view tree, in order, each followed by a blank. */
    static String text(View v) throws Exception {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        if (v instanceof ZahlView) {
            Field zahl = ZahlView.class.getDeclaredField("zahl");
            zahl.setAccessible(true);
            return zahl.get(v) + " ";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (loaders run on their own threads). */
    static void warte(BooleanSupplier bedingung) throws Exception {
        for (int i = 0; i < 200 && !bedingung.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(bedingung.getAsBoolean());
    }
}
