/*
 * Background service that optionally waits up to 15 seconds for an internet-capable network, then
 * runs the shared GewinnzahlenCheckerHelper download and notification logic. Afterwards it
 * schedules the next alarm and releases the wakeful intent held by GewinnzahlenCheckReceiver. Both
 * boolean extras default to true, so an intent without extras fetches and expects odds.
 * MyUtils.init runs at the start of each intent, while MyUtils.release runs only when the service
 * is destroyed.
 */
package de.velnovan.lottozahlenmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

// Ein Service zum Abrufen der neuesten Gewinnzahlen
public class GewinnzahlenCheckerIntentService extends IntentService {
    private static final String workerThreadName = "GewinnzahlenCheckWorkerThread";
    private SharedPreferences prefs;
    private GewinnzahlenCheckerHelper gewinnzahlenCheckerHelper;

    // Von Android benötigter Default-Konstruktor, der mit absolut keinem Parameter auskommt
    public GewinnzahlenCheckerIntentService() {
        super(workerThreadName);
        // Intent erneut zustellen, wenn der Service stirbt, bevor die Bearbeitung vollendet ist.
        // GewinnzahlenCheckReceiver.completeWakefulIntent() wird am Ende von onHandleIntent() aufgerufen.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        // A missing extra counts as true.
        final boolean quotenErwartet = pIntent.getBooleanExtra(GewinnzahlenCheckerHelper.QUOTEN_ERWARTET_PARAM, true);
        final boolean tatsächlichAbrufen = pIntent.getBooleanExtra(GewinnzahlenCheckerHelper.TATSAECHLICH_ABRUFEN_PARAM, true);

        MyUtils.init(this);
        MyUtils.v("GewinnzahlenCheckerIntentService.onHandleIntent() called");
        // When false, nothing is downloaded, but the alarm is still rescheduled and the wakeful
        // intent is still completed below.
        if (tatsächlichAbrufen) {
            // Auf eine Internet-Verbindung warten (höchstens 15 Sekunden):
            final Object waitForNetworkSyncToken = new Object();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    MyUtils.v("GewinnzahlenCheckerIntentService:ConnectivityManager.NetworkCallback.onAvailable()");
                    super.onAvailable(network);

                    // Notifying under the same monitor wakes the waiting thread. The notify cannot
                    // run before wait has released the lock.
                    synchronized (waitForNetworkSyncToken) {
                        waitForNetworkSyncToken.notify();
                    }
                }
            };
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            // The network request is made while holding the lock. If onAvailable fires
            // immediately, its synchronized block blocks until wait releases the monitor, so the
            // notification is never lost.
            synchronized (waitForNetworkSyncToken) {
                cm.requestNetwork(request, callback);
                try {
                    MyUtils.v("GewinnzahlenCheckerIntentService: Warte auf Internet-Verbindung");
                    // Returns either after onAvailable notifies or after 15000 ms. The download
                    // below runs in both cases, since nothing checks which one happened.
                    waitForNetworkSyncToken.wait(1000 * 15);
                    MyUtils.v("GewinnzahlenCheckerIntentService: Internet verfügbar");
                    gewinnzahlenCheckerHelper = new GewinnzahlenCheckerHelper(this);
                    gewinnzahlenCheckerHelper.downloadeGewinnzahlen(quotenErwartet, "\nGewinnalarm-Abruf2 (IntentService):");
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the download is skipped, but the callback is
                    // still unregistered because that call sits after the try block.
                    e.printStackTrace();
                }
                cm.unregisterNetworkCallback(callback); // sonst bleibt bei jedem Abruf eine Netzwerk-Anfrage offen
            }
        }
        // Als letztes: Den naechsten Alarm selbst planen
        GewinnzahlenCheckAlarm.getInstance(this).setAlarm();

        // Den GewinnzahlenCheckReceiver benachrichtigen, dass man fertig ist:
        GewinnzahlenCheckReceiver.completeWakefulIntent(pIntent);
    }

    @Override
    public void onDestroy() {
        MyUtils.v("GewinnzahlenCheckerIntentService onDestroy()");
        super.onDestroy();
        MyUtils.release();
    }

}
