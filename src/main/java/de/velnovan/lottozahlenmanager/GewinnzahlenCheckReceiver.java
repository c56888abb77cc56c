package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

// Empfängt den vom AlarmManager ausgelösten Alarm und startet den eigentlichen Check im
// GewinnzahlenCheckerIntentService.
public class GewinnzahlenCheckReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the Intent to deliver to our service.
        Intent service = new Intent(context, GewinnzahlenCheckerIntentService.class);
        // Start the service, keeping the device awake while it is launching.
        service.putExtras(intent.getExtras()); // Parameter des Alarms weiterreichen
        // The wake lock acquired here is held until the service calls completeWakefulIntent.
        startWakefulService(context, service);
    }
}
