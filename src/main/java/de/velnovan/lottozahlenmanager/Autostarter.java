/*
 * Reacts to any incoming broadcast by calling setAlarm on the GewinnzahlenCheckAlarm instance,
 * calling MyUtils.init first and MyUtils.release after that call.
 */
package de.velnovan.lottozahlenmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the GewinnzahlenCheckAlarm when the broadcast is received.
 */
public class Autostarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyUtils.init(context);
        GewinnzahlenCheckAlarm.getInstance(context).setAlarm();
        MyUtils.release();
    }
}
