/*
 * WorkManager job doing the same work as the IntentService. It reads two boolean inputs that
 * default to true and optionally runs the helper download. It then reschedules the next alarm and
 * maps the download result to success or failure. Skipping the fetch counts as success.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class GewinnzahlenCheckerWorker extends Worker {
    private final Context ctx;

    public GewinnzahlenCheckerWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        ctx = appContext;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        final boolean quotenErwartet = inputData.getBoolean(GewinnzahlenCheckerHelper.QUOTEN_ERWARTET_PARAM, true);
        final boolean tatsächlichAbrufen = inputData.getBoolean(GewinnzahlenCheckerHelper.TATSAECHLICH_ABRUFEN_PARAM, true);
        MyUtils.init(ctx);
        MyUtils.v("GewinnzahlenCheckerWorker.doWork() called");
        boolean ergebnisErfolgreich = true;
        if (tatsächlichAbrufen) {
            GewinnzahlenCheckerHelper gewinnzahlenCheckerHelper = new GewinnzahlenCheckerHelper(getApplicationContext());
            // The result is the success flag of the WebScraper check, returned by the helper after
            // its notification handling.
            ergebnisErfolgreich = gewinnzahlenCheckerHelper.downloadeGewinnzahlen(quotenErwartet, "\nGewinnalarm-Abruf3 (WorkManager):");
        }
        // Als letztes: Den naechsten Alarm selbst planen
        GewinnzahlenCheckAlarm.getInstance(ctx).setAlarm();
        // Released only after alarm scheduling, which still runs with MyUtils initialised.
        MyUtils.release();
        return ergebnisErfolgreich ? Result.success() : Result.failure();
    }
}
