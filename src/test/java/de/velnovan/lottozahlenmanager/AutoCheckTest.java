/*
 * Checks how the automatic winning-numbers check is scheduled. The first start sets an
 * AlarmManager alarm that is due at once and enqueues unique WorkManager work. A stored quota for
 * the current draw moves the next fetch towards the next draw, and a boot broadcast sets the alarm
 * again. The notification permission is either requested directly or after a rationale dialog. Two
 * helpers read the earliest alarm from Robolectric's shadow and check that it targets the check
 * receiver.
 */
package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Scheduling of the automatic check, the boot autostart and the notification permission. */
public class AutoCheckTest extends AppTestBase {

    /**
     * The alarm is only peeked, so several reads in one test see the same earliest alarm.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        Context ctx = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Asserts the alarm's saved intent goes to GewinnzahlenCheckReceiver and returns its fetch
     * flag. A missing extra counts as false, meaning a refresh that does not fetch.
     */
    private static boolean fetches(ShadowAlarmManager.ScheduledAlarm a) {
        Intent i = shadowOf(a.operation).getSavedIntent();
        assertEquals(GewinnzahlenCheckReceiver.class.getName(), i.getComponent().getClassName());
        return i.getBooleanExtra(GewinnzahlenCheckerHelper.TATSAECHLICH_ABRUFEN_PARAM, false);
    }

    @Test
    public void firstStartSchedulesAFetchByAlarmAndByWorkManager() throws Exception {
        // The time is taken before the app starts, so a trigger between this value and the time
        // after startup means the check was due immediately.
        long before = System.currentTimeMillis();
        Lottozahlenmanager main = startApp().get();
        ShadowAlarmManager.ScheduledAlarm a = alarm();
        // Never fetched yet: the check is due at once.
        assertTrue(a.getTriggerAtMs() >= before && a.getTriggerAtMs() <= System.currentTimeMillis());
        assertTrue(fetches(a));
        List<WorkInfo> work = WorkManager.getInstance(main).getWorkInfosForUniqueWork("GewinnzahlenChecker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void withQuotasOfTheLastDrawTheNextFetchWaitsForTheNextDraw() {
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // A fetch is recorded as having just happened, so the check is not due at once.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("letzterAbruf", now).commit();
        // The draw dates are computed from the current time in the lottery time zone, the same way
        // the alarm computes them.
        GewinnzahlenCheckAlarm.Ziehungstermine t = GewinnzahlenCheckAlarm.ermittleZiehungstermine(
                new GregorianCalendar(MyUtils.lottoTimeZone), DataAccess.getInstance(ctx));
        // A class 9 quota of 600 cents for the current draw date is inserted through the provider.
        ContentValues q = new ContentValues();
        q.put("Datum", t.ziehungsdatum);
        q.put("Gewinnklasse", 9);
        q.put("Quote_in_Cent", 600);
        ctx.getContentResolver().insert(LottoProvider.URI_QUOTEN, q);

        GewinnzahlenCheckAlarm.getInstance(ctx).setAlarm();
        ShadowAlarmManager.ScheduledAlarm a = alarm();
        // The delay between now and the first trigger is kept for the two range checks below.
        long wait = a.getTriggerAtMs() - now;
        // Long waits are split into refreshes of at most 6 hours; only the last one fetches.
        assertTrue(wait >= 5 * 60 * 1000 && wait <= 6 * AlarmManager.INTERVAL_HOUR);
        // The no-fetch assertion applies only when the next draw starts more than 6 hours and 5
        // minutes away. Closer to the draw, the first alarm may legitimately be the fetching one.
        if (t.naechsteZiehungStart.getTimeInMillis() - now > 6 * AlarmManager.INTERVAL_HOUR + 5 * 60 * 1000)
            assertFalse(fetches(a));
    }

    @Test
    public void bootCompletedSetsTheAlarmAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast reaches the app's boot receiver, and idling the main looper delivers it
        // before the alarm is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetches(alarm()));
    }

    @Test
    public void notificationPermissionIsAskedAndARefusalLeavesTheAppUsable() throws Exception {
        Lottozahlenmanager main = startApp().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // −1 is PackageManager.PERMISSION_DENIED. The activity must keep running after the
        // refusal.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        assertFalse(main.isFinishing());

        // Where Android asks for a rationale, the app explains first and asks on "Erlauben".
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS, true);
        // Once Android asks for a rationale, a second start must show the
        // NotificationsPermissionRequest dialog fragment before requesting anything.
        Lottozahlenmanager second = startApp().get();
        DialogFragment f = null;
        for (androidx.fragment.app.Fragment x : second.getSupportFragmentManager().getFragments())
            if (x instanceof NotificationsPermissionRequest) f = (DialogFragment) x;
        // A null last request proves the permission has not been requested before "Erlauben" is
        // clicked.
        assertEquals(null, shadowOf(second).getLastRequestedPermission());
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click's request reach the shadow activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
    }
}
