/*
 * Drives the automatic draw check from start to end. Before each test, standIn computes the newest
 * draw date d with GewinnzahlenCheckAlarm, writes that draw into a temporary folder through
 * ziehung, and starts LottoServerStandIn on the folder. One test fires the alarm through
 * Robolectric's AlarmManager shadow, runs the service the alarm started and hands it a network.
 * Another lets WorkManager run the scheduled work. The third calls GewinnzahlenCheckerHelper
 * directly for each notify setting. All three check that the draw for d is stored, and they also
 * check the follow-up alarm or work and the notifications posted; the server is stopped after each
 * test.
 */
package de.velnovan.lottozahlenmanager;

import static de.velnovan.lottozahlenmanager.GewinnzahlenTest.ziehung;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.velnovan.lottozahlenmanager.stub.LottoServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The automatic check against the server stand-in, started as Android starts it. */
public class HintergrundCheckTest extends AppTestBase {

    /**
     * Robolectric's application, fetched again in standIn before each test.
     */
    Application app;
    /**
     * Used to read back the stored draw for d and to clear draws between runs.
     */
    DataAccess da;
    /**
     * Temporary folder that ziehung fills with the draw for d before LottoServerStandIn is started
     * on it.
     */
    File ordner;
    /** The newest draw that has begun. */
    String d;

    /**
     * Writes a ticket named A for Lotto6aus49 that runs from d to d, so it takes part in exactly
     * the draw that the server holds.
     */
    private void tippschein(String tipps) throws Exception {
        GewinnzahlenTest.tippschein("A", tipps, "Lotto6aus49", d + " - " + d);
    }

    /**
     * Every notification posted so far, as the NotificationManager shadow recorded them; within
     * one test the list only grows.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Before
    public void standIn() throws Exception {
        // Runs AsyncTasks on the calling thread, so app work started that way finishes before the
        // next line of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        da = DataAccess.getInstance(app);
        // Computed from the current time in the lottery time zone, so the date moves with the
        // clock and the ticket and the served draw always agree.
        d = GewinnzahlenCheckAlarm.ermittleZiehungstermine(new GregorianCalendar(MyUtils.lottoTimeZone), da).ziehungsdatum;
        ordner = Files.createTempDirectory("lzm").toFile();
        // The draw is written before the server starts, so the first request already finds it.
        ziehung(ordner, d, true);
        LottoServerStandIn.start(ordner);
    }

    @After
    public void standInAus() {
        // Stopped after each test so the next standIn can start it on a new folder.
        LottoServerStandIn.stop();
    }

    @Test
    public void alarmStartsTheServiceWhichStoresTheDrawAndSetsTheNextAlarm() throws Exception {
        tippschein("3;7;12;1;2;4");
        // The shadow keeps the scheduled alarm so the test can fire it at once instead of waiting
        // for its time.
        GewinnzahlenCheckAlarm.getInstance(app).setAlarm();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Kept so the test can tell this alarm apart from the one the service sets when it ends.
        ShadowAlarmManager.ScheduledAlarm gefeuert = am.peekNextScheduledAlarm();
        am.fireAlarm(gefeuert);
        // Runs the alarm's delivery on the main looper, after which a started service intent is on
        // record.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GewinnzahlenCheckerIntentService.class.getName(), service.getComponent().getClassName());

        // Robolectric only records started services, so the service is built from the recorded
        // intent and onStartCommand is called with start id 1.
        Robolectric.buildService(GewinnzahlenCheckerIntentService.class, service).create().startCommand(0, 1);
        // The service waits for a network; Android reports one.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service registers its network callback on another thread, so the test polls until
        // one exists before reporting a network.
        await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        // Reports the active network as available to the first registered callback, which lets the
        // service go on to download.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cm.getActiveNetwork());
        // the service ends by setting the next alarm
        await(() -> am.peekNextScheduledAlarm() != null && am.peekNextScheduledAlarm() != gefeuert);
        // Passes only once the downloaded draw for d is in the database.
        assertEquals(123, da.getZiehungsQualitaet(d));
        // The service has unregistered its network callback by the time it set the next alarm.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void workManagerRunsTheWorkerWhichStoresTheDrawNotifiesTheWinAndPlansAgain() throws Exception {
        tippschein("3;7;12;1;2;4");
        da.deleteAllGewinnzahlen(); // the ticket's back-fill may have fetched it already
        String ton = "content://media/internal/audio/media/7";
        // The win sound the test chooses; later the win channel must carry exactly this URI.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.prefNotifSoundWinKey), ton).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network capabilities that include NET_CAPABILITY_VALIDATED, so
        // WorkManager sees a validated connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // setAlarm enqueues unique work named GewinnzahlenChecker, and its single entry is read
        // back below.
        GewinnzahlenCheckAlarm.getInstance(app).setAlarm();
        WorkManager wm = WorkManager.getInstance(app);
        // Its id tells the planned work apart from the work enqueued when the worker ends.
        WorkInfo geplant = wm.getWorkInfosForUniqueWork("GewinnzahlenChecker").get().get(0);
        // WorkManager runs the work 20 s after the alarm time, which is now, by its own clock
        for (int i = 0; i < 400 && da.getZiehungsQualitaet(d) != 123; i++) {
            // Each pass sleeps 100 ms of real time so the worker thread can run, then advances the
            // main looper by 1 s. The 400 passes allow up to 40 s of real time and 400 s of looper
            // time before the assert below fails.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Fails here if the loop ran out before the draw arrived.
        assertEquals(123, da.getZiehungsQualitaet(d));
        // setAlarm at the end of the worker replaces the running work with the next one
        await(() -> {
            try {
                // Polled until the worker's own setAlarm has replaced the run: exactly one entry,
                // with a new id, waiting in ENQUEUED.
                List<WorkInfo> w = wm.getWorkInfosForUniqueWork("GewinnzahlenChecker").get();
                return w.size() == 1 && !w.get(0).getId().equals(geplant.getId())
                        && w.get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                // await's condition cannot throw checked exceptions, so the future's exceptions
                // are wrapped.
                throw new RuntimeException(e);
            }
        });

        // 3 right: class 8, 11.10 EUR, in the channel with the chosen sound, though the app was never opened; a tap opens the app's start
        Notification n = notifications().get(0);
        assertEquals(GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN, n.getChannelId());
        // From API 26 the sound belongs to the channel, so the chosen URI is checked on the
        // channel rather than on the notification.
        assertEquals(Uri.parse(ton), ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId()).getSound());
        assertEquals(app.getString(R.string.notificationMsgWin, "11.10 €"), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LottozahlenmanagerStarter.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noWinNotifiesOnlyWhenTheSettingSaysAlways() throws Exception {
        // A ticket without a win, so only the no-win path can post a notification.
        tippschein("1;2;4;5;6;8");
        String key = app.getString(R.string.prefAutoCheckNotifyKey);
        // The two settings that post nothing run first, so the count stays 0 until the always pass
        // posts the single notification.
        for (String wert : new String[] {"winOnly", "never", "always"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, wert).commit();
            // Cleared each pass so downloadeGewinnzahlen fetches and stores the draw again rather
            // than finding it already present.
            da.deleteAllGewinnzahlen();
            new GewinnzahlenCheckerHelper(app).downloadeGewinnzahlen(true, null);
            assertEquals(123, da.getZiehungsQualitaet(d));
            assertEquals(wert.equals("always") ? 1 : 0, notifications().size());
        }
        // The only notification, from the always pass, is on the no-win channel.
        assertEquals(GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_NO_WIN, notifications().get(0).getChannelId());
    }
}
