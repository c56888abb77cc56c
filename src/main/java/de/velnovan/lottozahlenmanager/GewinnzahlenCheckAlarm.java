package de.velnovan.lottozahlenmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Klasse, die alle Wecker/Alarmbezogenen Berechnungen organisiert.
 *
 * Beim Einstellen des Alarms wird ausgehend vom letzten Abruf die zugehörige Ziehung bestimmt
 * und geschaut,
 *  a) ob dafür schon Quoten vorliegen: dann wird der nächste Check kurz nach Beginn der
 *     nächsten Ziehung eingeplant;
 *  b) ob dafür schon Gewinnzahlen ausreichender Qualität vorliegen: dann wird der nächste
 *     Check zum Quotenstart bzw. in längerem Abstand eingeplant;
 *  c) andernfalls wird bis zum Ende des Ziehungszeitraums in kurzem, danach in längerem
 *     Abstand geprüft.
 * Der Check wird sowohl per AlarmManager als auch per WorkManager eingeplant.
 */
public class GewinnzahlenCheckAlarm {

    // Verzögerung des per WorkManager eingeplanten Checks gegenüber dem AlarmManager-Check
    private static final long DELAY_WORK_MANAGER_AFTER_ALARM_MANAGER_MILLIS = 20000L;
    /**
     * This threshold is compared against the drawing quality modulo 100, not against the raw
     * value.
     */
    private static final int MIN_ZIEHUNGSDATEN_OHNE_QUOTEN_QUALITÄT = 20;
    private static final String WORK_MANAGER_WORK_NAME = "GewinnzahlenChecker";
    /**
     * No single alarm lies further than 6 hours ahead. Longer waits are split in
     * scheduleGewinnzahlenCheck.
     */
    private final static long MAX_ALARM_ZEIT_INTERVALL = 6 * AlarmManager.INTERVAL_HOUR;
    private static final int CHECK_INTERVALL_KURZ = 5; // in min
    private static final int CHECK_INTERVALL_LANG = 30; // in min
    // Wochentage und Uhrzeiten der Ziehungen (Mittwoch, Samstag) sowie die Zeitpunkte, ab
    // denen die zugehörigen Quoten erwartet werden.
    private static int[] GEWINNZAHLEN_CHECK_WOCHENTAGE = new int[]{Calendar.WEDNESDAY, Calendar
            .SATURDAY};
    private final static int[] GEWINNZAHLEN_CHECK_STUNDEN_START = new int[]{18, 19};
    private final static int[] GEWINNZAHLEN_CHECK_MINUTEN_START = new int[]{25, 25};
    private final static int[] GEWINNZAHLEN_CHECK_STUNDEN_ENDE = new int[]{22, 23};
    private final static int[] GEWINNZAHLEN_CHECK_MINUTEN_ENDE = new int[]{25, 25};
    private static final int[] QUOTEN_CHECK_WOCHENTAGE = new int[]{Calendar.THURSDAY, Calendar
            .MONDAY};
    private static final int[] QUOTEN_CHECK_STUNDEN_START = new int[]{9, 10};
    private final static int[] QUOTEN_CHECK_MINUTEN_START = new int[]{30, 0};
    private static GewinnzahlenCheckAlarm instance = null;
    private Context ctx;
    private OnAlarmChangedListener alarmChangedListener;

    private GewinnzahlenCheckAlarm(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Only the first context passed is stored. Later calls return the existing instance and ignore
     * their argument.
     */
    public static GewinnzahlenCheckAlarm getInstance(Context ctx) {
        if (instance == null) instance = new GewinnzahlenCheckAlarm(ctx);
        return instance;
    }

    public long setAlarm() {
        final DateFormat format = DateFormat.getDateTimeInstance(); // Nur für debugging
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean alarmMussLaengereIntervalleHaben = false; // Default
        GregorianCalendar zeitpunkt = new GregorianCalendar(MyUtils.lottoTimeZone);
        long letzterAbruf = settings.getLong(WebScraper.PREF_KEY_LETZTER_GEWINNZAHLEN_ABRUF, 0);
        // Capping at the current time stops a stored timestamp that lies in the future from
        // pushing the schedule forward. With no stored value the base is the epoch.
        zeitpunkt.setTimeInMillis(Math.min(letzterAbruf, System.currentTimeMillis()));
        MyUtils.v("letzter Abruf: " + format.format(new Date(letzterAbruf)));

        // Zugehöriges Ziehungsdatum bestimmen
        DataAccess da = DataAccess.getInstance(ctx);
        // This copy is taken before ermittleZiehungstermine runs. The branches below either add
        // minutes to it or replace it.
        Calendar alarmZeitpunkt = (Calendar) zeitpunkt.clone();
        Ziehungstermine termine = ermittleZiehungstermine(zeitpunkt, da);
        MyUtils.v("zugehoeriges Ziehungsdatum: " + termine.ziehungsdatum);

        if (da.quotenVorhanden(termine.ziehungsdatum)) {
            // Alles vorhanden: erst zu Beginn der nächsten Ziehung wieder prüfen
            Calendar gemNaechsterZiehungsbeginn = termine.naechsteZiehungStart;
            // This changes termine.naechsteZiehungStart in place, by a random offset of -2 to +2
            // minutes. The clone taken further down therefore carries the offset as well.
            gemNaechsterZiehungsbeginn.add(Calendar.MINUTE, (int) Math.round(
                    CHECK_INTERVALL_KURZ * (Math.random() - 0.5)));
            // The alarm is never earlier than CHECK_INTERVALL_KURZ minutes after the reference
            // time.
            alarmZeitpunkt = spaetereZeit(gemNaechsterZiehungsbeginn, zeitpunkt, CHECK_INTERVALL_KURZ);
        } else if (da.gewinnzahlenVorhanden(termine.ziehungsdatum) &&
                (da.getZiehungsQualitaet(termine.ziehungsdatum) % 100) >=
                        MIN_ZIEHUNGSDATEN_OHNE_QUOTEN_QUALITÄT) {
            if (zeitpunkt.before(termine.quotenStart)) {
                // Vor Beginn der Quoten
                Calendar gemQuotenZeitpunkt = termine.quotenStart;
                // This changes termine.quotenStart in place, by a random offset of -15 to +15
                // minutes. The later quotenStart comparison sees the shifted value.
                gemQuotenZeitpunkt.add(Calendar.MINUTE, (int) Math.round(
                        CHECK_INTERVALL_LANG * (Math.random() - 0.5)));
                alarmZeitpunkt = spaetereZeit(gemQuotenZeitpunkt, zeitpunkt, CHECK_INTERVALL_LANG);
            } else {
                // The quoten are already due but still missing, so the check is repeated every 30
                // minutes.
                alarmZeitpunkt.add(Calendar.MINUTE, CHECK_INTERVALL_LANG);
            }
            // This flag reaches the checker as QUOTEN_ERWARTET_PARAM.
            alarmMussLaengereIntervalleHaben = true;
        } else if (zeitpunkt.before(termine.ziehungStop)) {
            // Vor Ende des Ziehungszeitraums
            alarmZeitpunkt.add(Calendar.MINUTE, CHECK_INTERVALL_KURZ);
        } else {
            alarmZeitpunkt.add(Calendar.MINUTE, CHECK_INTERVALL_LANG);
        }
        // A random 0 to 59999 ms is added next.
        long nzMillis = alarmZeitpunkt.getTimeInMillis();
        // 0 bis 60 s zufällige Zeit hinzurechnen.
        nzMillis += (int) (Math.random() * 60 * 1000);
        // Nächster Check muss mind 5 min nach letztem Check stattfinden
        if (nzMillis < letzterAbruf + 5 * 60 * 1000) {
            MyUtils.v("WARNUNG! Sicherheitsmechanismus \"Nächster Check frühestens 5 min nach" +
                    " letztem Check\" musste eingreifen; das sollte eigentlich nie der Fall sein!");
            nzMillis = letzterAbruf + 5 * 60 * 1000;
        }
        scheduleGewinnzahlenCheck(nzMillis, alarmMussLaengereIntervalleHaben);
        if (alarmChangedListener != null) // Infotext aktualisieren.
            alarmChangedListener.onAlarmChanged();
        // This block only sends notifications. It does not affect the scheduled time or the return
        // value.
        if (MyUtils.easteregg) {
            // Jetzt erstmal hinsichtlich Qualität des aktuellen Ziehungsdatums...
            final int quali = da.getZiehungsQualitaet(termine.ziehungsdatum);
            if (letzterAbruf >= termine.ziehungStart.getTimeInMillis() + 30 * 60 * 1000 &&
                    quali % 100 < 30) {
                String msg = "Qualität " + termine.ziehungsdatum + " erst " + quali;
                GewinnzahlenCheckerHelper.sendNotif(ctx, msg, "", msg, GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN);
            }
            if (letzterAbruf >= termine.quotenStart.getTimeInMillis() + 6 * 3600 * 1000 &&
                    (quali / 100 < 1 || quali % 10 < 6)) {
                String msg = "Qualität " + termine.ziehungsdatum + " erst " + quali;
                GewinnzahlenCheckerHelper.sendNotif(ctx, msg, "", msg, GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN);
            }

            // Dann hinsichtlich der vorangegangenen Ziehung...
            Calendar calendar = (Calendar) termine.naechsteZiehungStart.clone();
            // The next drawing minus 7 days is the drawing before the current one, because there
            // are two drawings per week. For example, current Wednesday, next Saturday, previous
            // Saturday.
            calendar.add(Calendar.DAY_OF_MONTH, -7); // Nun calendar auf vorangegangene Ziehung
            // setzen
            String zd = da.dateToString(calendar.getTime());
            final int qualiVorher = da.getZiehungsQualitaet(zd);
            if (qualiVorher > 0 && qualiVorher < 136) {
                String msg = "Qualität Vorangegangene " + zd + " erst " + qualiVorher;
                GewinnzahlenCheckerHelper.sendNotif(ctx, msg, "", msg, GewinnzahlenCheckerHelper.NOTIF_CHANNEL_ID_WIN);
            }
        }
        return nzMillis;
    }

    /**
     * Plant den Check zum Zeitpunkt alarmtime ein. Liegt dieser weiter als
     * MAX_ALARM_ZEIT_INTERVALL in der Zukunft, so wird die Wartezeit in gleich lange
     * Abschnitte von höchstens MAX_ALARM_ZEIT_INTERVALL aufgeteilt und zunächst nur ein
     * Auffrischen nach dem ersten Abschnitt eingeplant; tatsächlich abgerufen wird erst im
     * letzten Abschnitt.
     */
    public void scheduleGewinnzahlenCheck(long alarmtime, boolean quotenErwartet) {
        long currentms = System.currentTimeMillis();
        long msDelta = alarmtime - currentms;
        // For example, 6 h gives iters = 1, 6 h + 1 ms gives 2, and 15 h gives 3 with the first
        // alarm in 5 h. A zero or negative msDelta gives 1. Only when iters is 1 is a real fetch
        // requested.
        int iters = (int) (Math.max(msDelta - 1, 0) / MAX_ALARM_ZEIT_INTERVALL) + 1; // msDelta-1
        // \-> ceil(msDelta/MAX_ALARM_ZEIT_INTERVALL), außer bei msDelta=0
        scheduleCheckOderAuffrischen(currentms + msDelta / iters, quotenErwartet,
                iters <= 1);
    }

    public void scheduleCheckOderAuffrischen(long alarmtime, boolean quotenErwartet,
                                             boolean tatsaechlichAbrufen) {
        // Zeitpunkt nicht in der Vergangenheit einplanen
        alarmtime = Math.max(alarmtime, System.currentTimeMillis());
        scheduleWithAlarmManager(alarmtime, quotenErwartet, tatsaechlichAbrufen);
        // The WorkManager run trails the AlarmManager run by 20 s.
        scheduleWithWorkManager(alarmtime + DELAY_WORK_MANAGER_AFTER_ALARM_MANAGER_MILLIS,
                quotenErwartet, tatsaechlichAbrufen);
    }

    // Realisiert den Alarm über den WorkManager
    private void scheduleWithWorkManager(long alarmtime, boolean quotenErwartet,
                                         boolean tatsaechlichAbrufen) {
        MyUtils.v("scheduleWithWorkManager(" +
                DateFormat.getDateTimeInstance().format(new Date(alarmtime)) + ", " +
                quotenErwartet + ", " + tatsaechlichAbrufen +
                ")");

        Data data = new Data.Builder()
                .putBoolean(GewinnzahlenCheckerHelper.QUOTEN_ERWARTET_PARAM,
                        quotenErwartet)
                .putBoolean(GewinnzahlenCheckerHelper.TATSAECHLICH_ABRUFEN_PARAM,
                        tatsaechlichAbrufen)
                .build();

        Constraints.Builder constraints = new Constraints.Builder();
        // A network connection is required only for the run that really fetches. Refresh-only runs
        // carry no constraint.
        if (tatsaechlichAbrufen)
            constraints.setRequiredNetworkType(NetworkType.CONNECTED);

        // Truncation to whole seconds can make the delay up to 1 s shorter than alarmtime.
        int diff = (int) ((alarmtime - System.currentTimeMillis()) / 1000);
        diff = Math.max(diff, 0); // setInitialDelay() erwartet einen nichtnegativen Wert
        MyUtils.v(" --> in " + diff + " Sekunden");

        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(GewinnzahlenCheckerWorker.class)
                .setInputData(data)
                .setConstraints(constraints.build())
                .setInitialDelay(diff, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .build();

        ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;
        // \-> das ersetzt ggf. schon existierende Workaufgaben mit WORK_MANAGER_WORK_NAME
        WorkManager.getInstance().enqueueUniqueWork(WORK_MANAGER_WORK_NAME, policy, task);
    }

    // Realisiert den Alarm über den AlarmManager
    private void scheduleWithAlarmManager(long alarmtime, boolean quotenErwartet,
                                          boolean tatsaechlichAbrufen) {
        MyUtils.v("scheduleWithAlarmManager(" +
                DateFormat.getDateTimeInstance().format(new Date(alarmtime)) + ", " +
                quotenErwartet + ", " + tatsaechlichAbrufen +
                ")");

        Intent intent = new Intent(ctx, GewinnzahlenCheckReceiver.class);
        intent.putExtra(GewinnzahlenCheckerHelper.QUOTEN_ERWARTET_PARAM,
                quotenErwartet);
        intent.putExtra(GewinnzahlenCheckerHelper.TATSAECHLICH_ABRUFEN_PARAM,
                tatsaechlichAbrufen);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent
                .FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // \-> Wir verwenden immer die gleiche ID, damit sich geplante Alarme direkt
        // überschreiben.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Ab Android 12 sind exakte Alarme nur mit Berechtigung möglich; fehlt sie, werden
            // die Systemeinstellungen dazu geöffnet und ein ungenauer Alarm gesetzt.
            if (am.canScheduleExactAlarms())
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmtime, pendingIntent);
            else {
                Intent intent2 = new Intent();
                intent2.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent2.setData(Uri.parse("package:" + ctx.getPackageName()));
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // ctx kann der Context eines Receivers oder Services sein
                ctx.startActivity(intent2); // Systemsettings zum Modifizieren öffnen

                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmtime, pendingIntent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmtime, pendingIntent);
        else
            am.set(AlarmManager.RTC_WAKEUP, alarmtime, pendingIntent);
    }

    /**
     * Returns the later of zeitA and zeitB plus minutenVerschiebung minutes. zeitB is cloned and
     * left unchanged, and zeitA is returned as the same object.
     */
    private Calendar spaetereZeit(Calendar zeitA, Calendar zeitB, int minutenVerschiebung) {
        zeitB = (Calendar) zeitB.clone();
        zeitB.add(Calendar.MINUTE, minutenVerschiebung);
        return zeitB.after(zeitA) ? zeitB : zeitA;
    }

    public void setAlarmChangedListener(OnAlarmChangedListener listener) {
        this.alarmChangedListener = listener;
    }

    // Bestimmt die letzte Ziehung, deren Beginn vor dem gegebenen Zeitpunkt liegt
    public static Ziehungstermine ermittleZiehungstermine(Calendar zeitpunkt, DataAccess da) {
        // For each drawing weekday the code counts the days back to it. It keeps the closest one
        // whose start lies before zeitpunkt. For example, Wednesday 18:00: Wednesday is 0 days
        // back, but its start at 18:25 is later, so last Saturday (4 days back) is chosen.
        int wochentag = zeitpunkt.get(Calendar.DAY_OF_WEEK);
        Ziehungstermine ergebnis = null;
        int minAbstand = 9999;
        for (int index = 0; index < GEWINNZAHLEN_CHECK_WOCHENTAGE.length; index++) {
            int abstand = MyUtils.modulo(wochentag - GEWINNZAHLEN_CHECK_WOCHENTAGE[index], 7);
            if (abstand < minAbstand) {
                Calendar tag = (Calendar) zeitpunkt.clone();
                // Using DAY_OF_YEAR with add() rolls correctly over month and year boundaries.
                tag.add(Calendar.DAY_OF_YEAR, -abstand);
                Ziehungstermine termine = ziehungstermine(tag, index, da);
                if (termine.ziehungStart.before(zeitpunkt)) {
                    minAbstand = abstand;
                    ergebnis = termine;
                }
            }
        }
        return ergebnis;
    }

    // Berechnet die Termine der Ziehung mit dem gegebenen Index am gegebenen Tag
    private static Ziehungstermine ziehungstermine(Calendar tag, int index, DataAccess da) {
        Ziehungstermine termine = new Ziehungstermine();
        termine.ziehungStart = new GregorianCalendar(MyUtils.lottoTimeZone);
        termine.ziehungStart.set(tag.get(Calendar.YEAR), tag.get(Calendar.MONTH),
                tag.get(Calendar.DAY_OF_MONTH), GEWINNZAHLEN_CHECK_STUNDEN_START[index],
                GEWINNZAHLEN_CHECK_MINUTEN_START[index], 0);
        // Clearing the milliseconds keeps before/after comparisons and the computed derived times
        // exact.
        termine.ziehungStart.set(Calendar.MILLISECOND, 0);
        termine.ziehungsdatum = da.dateToString(termine.ziehungStart.getTime());
        termine.ziehungStop = new GregorianCalendar(MyUtils.lottoTimeZone);
        termine.ziehungStop.set(tag.get(Calendar.YEAR), tag.get(Calendar.MONTH),
                tag.get(Calendar.DAY_OF_MONTH), GEWINNZAHLEN_CHECK_STUNDEN_ENDE[index],
                GEWINNZAHLEN_CHECK_MINUTEN_ENDE[index], 0);
        termine.ziehungStop.set(Calendar.MILLISECOND, 0);
        termine.quotenStart = (Calendar) termine.ziehungStart.clone();
        // Wednesday plus (5 - 4) mod 7 = 1 day gives Thursday 9:30. Saturday plus (2 - 7) mod 7 =
        // 2 days gives Monday 10:00.
        termine.quotenStart.add(Calendar.DAY_OF_YEAR,
                MyUtils.modulo(QUOTEN_CHECK_WOCHENTAGE[index] - GEWINNZAHLEN_CHECK_WOCHENTAGE[index], 7));
        termine.quotenStart.set(Calendar.HOUR_OF_DAY, QUOTEN_CHECK_STUNDEN_START[index]);
        termine.quotenStart.set(Calendar.MINUTE, QUOTEN_CHECK_MINUTEN_START[index]);
        termine.naechsteZiehungStart = (Calendar) termine.ziehungStart.clone();
        int naechster = index + 1;
        // The index wraps to the first weekday. Wednesday plus 3 days gives Saturday 19:25, and
        // Saturday plus (4 - 7) mod 7 = 4 days gives Wednesday 18:25.
        termine.naechsteZiehungStart.add(Calendar.DAY_OF_YEAR, MyUtils.modulo(
                GEWINNZAHLEN_CHECK_WOCHENTAGE[naechster % GEWINNZAHLEN_CHECK_WOCHENTAGE.length]
                        - GEWINNZAHLEN_CHECK_WOCHENTAGE[index], 7));
        termine.naechsteZiehungStart.set(Calendar.HOUR_OF_DAY,
                GEWINNZAHLEN_CHECK_STUNDEN_START[naechster % GEWINNZAHLEN_CHECK_STUNDEN_START.length]);
        termine.naechsteZiehungStart.set(Calendar.MINUTE,
                GEWINNZAHLEN_CHECK_MINUTEN_START[naechster % GEWINNZAHLEN_CHECK_MINUTEN_START.length]);
        return termine;
    }

    public static boolean nächsteZiehungSchonBegonnen(Context context, String ziehungsdatum) {
        // The comparison is done on strings, so it only holds if dateToString output sorts in date
        // order.
        return ziehungsdatum.compareTo(ermittleZiehungstermine(
                new GregorianCalendar(MyUtils.lottoTimeZone),
                DataAccess.getInstance(context)).ziehungsdatum) < 0;
    }

    public static boolean nächsteZiehungSchonBegonnen(Context context, Date date) {
        return nächsteZiehungSchonBegonnen(context, DataAccess.getInstance(context).dateToString(date));
    }

    static interface OnAlarmChangedListener {
        void onAlarmChanged();
    }

    /**
     * Each field is filled by ziehungstermine. All Calendars use the lotto time zone.
     */
    static class Ziehungstermine {
        Calendar ziehungStart;
        String ziehungsdatum;
        Calendar ziehungStop;
        Calendar naechsteZiehungStart;
        Calendar quotenStart;
    }
}
