package de.velnovan.lottozahlenmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Hilfsfunktionen für GewinnzahlenCheckerWorker und GewinnzahlenCheckerIntentService, um den Code DRY zu halten.
 */
public class GewinnzahlenCheckerHelper {
    private final Context ctx;
    private final SharedPreferences prefs;

    /**
     * These two keys are read by both the IntentService and the Worker. Senders must use the
     * constants, because each key is built from the package object's string form rather than
     * written out.
     */
    public static final String QUOTEN_ERWARTET_PARAM = GewinnzahlenCheckerHelper.class.getPackage() + "quotenErwartet";
    public static final String TATSAECHLICH_ABRUFEN_PARAM = GewinnzahlenCheckerHelper.class.getPackage() + "tatsächlichAbrufen";
    /**
     * Stored values of the notify preference. NEVER suppresses every check notification. WIN_ONLY
     * suppresses only the no-win one. Any other value notifies in both cases.
     */
    public static final String NEVER = "never";
    public static final String WIN_ONLY = "winOnly";
    public static final String DEFAULT_SOUND = "";

    public static final String NOTIF_CHANNEL_ID_WIN = "LZM_NOTIF_CHANNEL_ID_WIN";
    public static final String NOTIF_CHANNEL_ID_NO_WIN = "LZM_NOTIF_CHANNEL_ID_NO_WIN";

    /**
     * The default shared preferences are fetched once here. The notify and sound settings are then
     * read from them on every call.
     */
    public GewinnzahlenCheckerHelper(Context context) {
        ctx = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Ruft die aktuellen Gewinnzahlen ab.
     *
     * @param pQuotenErwartet Wird an WebScraper.checkOnline() weitergereicht.
     * @param pLogOutputBegin Wird vor dem Abruf ins Log geschrieben, sofern nicht null.
     *
     * @return true = Abruf erfolgreich beendet.
     */
    public boolean downloadeGewinnzahlen(boolean pQuotenErwartet, String pLogOutputBegin) {
        // Play Services Security Provider aktualisieren:
        try {
            // Refreshes the security provider before the HTTPS scrape. If Play Services is missing
            // or needs repair, the exception is only printed and the download still runs.
            ProviderInstaller.installIfNeeded(ctx);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        // Default-Wert für die Benachrichtigungs-Einstellung:
        String defaultNotifAkustik = WIN_ONLY;

        String ntfcNeuErwartet;
        ntfcNeuErwartet = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.prefAutoCheckNotifyKey), defaultNotifAkustik);

        // Gewinnzahlenabruf
        if (pLogOutputBegin != null) MyUtils.v(pLogOutputBegin);
        WebScraper webScraper = new WebScraper(ctx);
        WebScraper.CheckResults lResults = webScraper.checkOnline(null, null, pQuotenErwartet);
        // ensureDrawsAvailability() and the notification step also run when the online check
        // failed. Only lResults.success is returned to the caller.
        DataAccess da = DataAccess.getInstance(ctx);
        // Sicherstellen, dass die Ziehungen verfügbar sind:
        da.ensureDrawsAvailability();
        handleNotifications(lResults);
        return lResults.success;
    }

    /**
     * Overload taking resource ids. formatArgs fill only the message text; the ticker is used
     * unformatted.
     */
    public static void sendNotif(Context ctx, int txtResourceId, String selectedSound, int txtResourceIdMessage, String channelId, Object... formatArgs) {
        sendNotif(ctx, ctx.getString(txtResourceId), selectedSound, ctx.getString(txtResourceIdMessage, formatArgs), channelId);
    }

    public static void sendNotif(Context ctx, String ticker, String selectedSound, String text, String channelId) {
        // Gewinn-Alarm mittels Notification ausgeben; die Kanäle fehlen, wenn die App noch nie geöffnet wurde
        Lottozahlenmanager.createNotificationChannels(ctx);
        NotificationManager notMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        MyUtils.v("NotificationManager: " + notMgr.toString());
        Intent tapIntent = new Intent(ctx, LottozahlenmanagerStarter.class);
        MyUtils.v("Intent: " + tapIntent.toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // FLAG_IMMUTABLE is mandatory when targeting Android 12 or later.
        PendingIntent pendTapIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, tapIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        MyUtils.v("PendingIntent: " + pendTapIntent.toString());

        // From Android 8.0 on, channelId must name an existing channel, or the notification is not
        // shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
               .setSmallIcon(R.drawable.icon)
               .setTicker(ticker)
               .setContentTitle(ctx.getString(R.string.app_name))
               .setContentText(text)
               .setContentIntent(pendTapIntent)
               .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // ab Android 8.0 Oreo wird der Ton über den Notification-Kanal festgelegt,
            // daher nur bei älteren Versionen direkt setzen.
            builder.setSound(Uri.parse(selectedSound));
        }
        Notification nfc = builder.build();
        MyUtils.v("Notification: " + nfc.toString());
        // The fixed id 0 makes a new win or no-win notification replace the previous one instead
        // of stacking.
        notMgr.notify(0, nfc);
        MyUtils.v("NotificationManager.notify() called");
    }

    public void handleNotifications(WebScraper.CheckResults pCheckResults) {
// Benachrichtigungen senden, falls dies in den Einstellungen aktiviert ist
// die vom WebScraper ermittelte Ziehung teilgenommen wird
// und in Bezug auf die zuletzt angezeigten Gewinnzahlen seit dem letzten Check neue Gewinnzahlen abgeholt wurden (= neue Ziehung aufgetreten ist):
        String prefBenNtfcKey;
        prefBenNtfcKey = ctx.getString(R.string.prefAutoCheckNotifyKey);
        String ntfcNeuErwartet = prefs.getString(prefBenNtfcKey, WIN_ONLY);
        // A null result is ignored. A failed check, or one that stored no new draw date, never
        // notifies.
        if ((pCheckResults != null) && (!NEVER.equals(ntfcNeuErwartet))
                && (pCheckResults.success) && (pCheckResults.neuesZiehungsdatumGespeichert)) {
            DataAccess da = DataAccess.getInstance(ctx);
            MyUtils.v("Check teilnahmeAnZiehung(" + pCheckResults.ziehungsDatum + ")...");
            if (da.teilnahmeAnZiehung(pCheckResults.ziehungsDatum)) {
                MyUtils.v("... erfolgreich!");
                Pair<Boolean, Long> gewinn = da.getGewinn(pCheckResults.ziehungsDatum);
                // A positive amount always notifies, even with WIN_ONLY. With no win, WIN_ONLY
                // stays silent.
                if (gewinn.second > 0) {
                    // Es hat heute einen Gewinn gegeben! Alarm!
                    sendNotificationWin(gewinn);
                } else if (!WIN_ONLY.equals(ntfcNeuErwartet)) {
                    // Es hat nix gewonnen:
                    sendNotificationNoWin();
                }
            }
        }
    }

    private void sendNotificationWin(Pair<Boolean, Long> gewinn) {
        String winSound = prefs.getString(ctx.getString(R.string.prefNotifSoundWinKey), DEFAULT_SOUND);
        String gewinnOutput;
        // Example: first = true gives the "ungefaehr" text, a space, the formatted amount, a space
        // and the euro text. first = false omits the prefix.
        gewinnOutput = (gewinn.first ? ctx.getString(R.string.ungefaehr) + " " : "") + MyUtils.fixedPoint2string(gewinn.second) + " " + ctx.getString(R.string.euro);
        sendNotif(ctx, R.string.tickerWin, winSound, R.string.notificationMsgWin, NOTIF_CHANNEL_ID_WIN, gewinnOutput);
    }

    private void sendNotificationNoWin() {
        String noWinSound = prefs.getString(ctx.getString(R.string.prefNotifSoundNoWinKey), DEFAULT_SOUND);
        sendNotif(ctx, R.string.tickerNoWin, noWinSound, R.string.notificationMsgNoWin, NOTIF_CHANNEL_ID_NO_WIN);
    }
}
