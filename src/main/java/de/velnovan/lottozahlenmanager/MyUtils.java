/*
 * Static helpers shared across the app. They cover optional debug logging, storage and permission
 * checks, dialog creation, number formatting and draw-period arithmetic. init() must run first: it
 * stores the context used by the toasts and by checkMediaState(). It opens the append-mode log
 * files only when an "easteregg" marker file exists in the .debug folder. Every log writer returns
 * silently when logging is off, and release() closes the files.
 */
package de.velnovan.lottozahlenmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class MyUtils {

    public static final long MILLIS_22_SEPTEMBER_2020 = 1600725600000L;
    public static final String SERVER_ADRESSE = "https://lottoserver.example/lzm/";

    /**
     * Draw-date arithmetic uses this zone so that day additions keep local wall-clock time across
     * daylight-saving changes.
     */
    public static final TimeZone lottoTimeZone = TimeZone.getTimeZone("Europe/Berlin");
    private static Context context;

    public static final String CSV_COLUMN_SEPARATOR = ",";
    private static final String DEFAULT_STORAGE_SUB_FOLDER = "Lotto3";

    public static boolean easteregg = false;

    private static OutputStreamWriter logfile;
    private static OutputStreamWriter logfile2;
    private static OutputStreamWriter logfile3;
    private static OutputStreamWriter logfile4;
    private static OutputStreamWriter logfile5;
    private static SimpleDateFormat simpleDateFormat;

    public static File logSubDir;

    /**
     * Opens the five log files in append mode inside the .debug folder under the storage dir, but
     * only when the marker file exists.
     */
    public static void init(Context context) {
        MyUtils.context = context;

        logSubDir = new File(MyUtils.getExternalStorageDir(context), ".debug");
        File easterEggFile = new File(logSubDir, "easteregg");
        if (easterEggFile.exists()) {
            easteregg = true;
            try {
                logfile = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(easterEggFile.getParentFile(), "log.txt"), true)));
                logfile2 = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(easterEggFile.getParentFile(), "log2.csv"), true)));
                logfile3 = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(easterEggFile.getParentFile(), "log3.csv"), true)));
                logfile4 = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(easterEggFile.getParentFile(), "log4.csv"), true)));
                logfile5 = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(easterEggFile.getParentFile(), "log5.csv"), true)));
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
            } catch (FileNotFoundException e) {
                // On failure all writers are nulled, so every log method skips writing while
                // easteregg stays true.
                logfile = logfile5 = logfile4 = logfile3 = logfile2 = null;
                showToastText(context, "Problem beim Öffnen der Logdatei!", Toast.LENGTH_LONG);
            }
            // This toast is shown even when opening the files failed.
            showToastText(context, "Easteregg gefunden!", Toast.LENGTH_SHORT);
        }
    }

    private static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void release() {
        closeWriter(logfile);
        closeWriter(logfile2);
        closeWriter(logfile3);
        closeWriter(logfile4);
        closeWriter(logfile5);
    }

    public static void v(String msg) {
        log("V", msg);
    }

    public static void e(String msg) {
        log("E", msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        msg = tag + ": " + msg + "; " + t.toString();
        log("E", msg);
    }

    /**
     * Writes one line such as "[2000-01-01 12:00:00.000+0100] E: msg" and flushes right away, so
     * lines survive a crash.
     */
    private static void log(String severity, String msg) {
        if (easteregg && logfile != null) {
            try {
                String datum = simpleDateFormat.format(new Date());
                logfile.write("[" + datum + "] " + severity + ": " + msg + "\n");
                logfile.flush();
            } catch (IOException e) {
                showToastText(context, "Problem beim Schreiben in Logdatei!", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Writes "timestamp,msg" lines; msg is expected to hold its own comma-separated columns.
     */
    public static void csv2(String msg) {
        if (easteregg && logfile2 != null) {
            try {
                String datum = simpleDateFormat.format(new Date());
                logfile2.write(datum + "," + msg + "\n");
                logfile2.flush();
            } catch (IOException e) {
                showToastText(context, "Problem beim Schreiben in Logdatei!", Toast.LENGTH_LONG);
            }
        }
    }


    public static void csv3(String msg) {
        if (easteregg && logfile3 != null) {
            try {
                String datum = simpleDateFormat.format(new Date());
                logfile3.write(datum + "," + msg + "\n");
                logfile3.flush();
            } catch (IOException e) {
                showToastText(context, "Problem beim Schreiben in Logdatei!", Toast.LENGTH_LONG);
            }
        }
    }

    public static void csv4(String msg) {
        if (easteregg && logfile4 != null) {
            try {
                String datum = simpleDateFormat.format(new Date());
                logfile4.write(datum + "," + msg + "\n");
                logfile4.flush();
            } catch (IOException e) {
                showToastText(context, "Problem beim Schreiben in Logdatei!", Toast.LENGTH_LONG);
            }
        }
    }

    public static void csv5(String msg) {
        if (easteregg && logfile5 != null) {
            try {
                String datum = simpleDateFormat.format(new Date());
                logfile5.write(datum + "," + msg + "\n");
                logfile5.flush();
            } catch (IOException e) {
                showToastText(context, "Problem beim Schreiben in Logdatei!", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Returns 0 when storage is usable, otherwise a message resource id. Mounted always passes.
     * Read-only passes only with readOnlyAllowed, else it gives MsgReadOnly. Any other state gives
     * MsgNoAccess.
     */
    public static int mediaAvailabilityCheckMsg(boolean readOnlyAllowed) {
        String state = Environment.getExternalStorageState();

        return  Environment.MEDIA_MOUNTED.equals(state) ||
                (readOnlyAllowed && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) ?
                0 :
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ?
                        R.string.MsgReadOnly :
                        R.string.MsgNoAccess;

    }

    public static void checkMediaState(boolean readOnlyAllowed) throws IOException {
        int mediacheckmsg = mediaAvailabilityCheckMsg(readOnlyAllowed);
        if (mediacheckmsg != 0) {
            // Uses the context stored by init(), so init() must have run.
            throw new IOException(context.getString(mediacheckmsg));
        }
    }

    /**
     * Returns the folder saved in preferences, or, on first use, the Lotto3 folder on external
     * storage, which is then saved as the preference.
     */
    public static File getExternalStorageDir(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_key = context.getString(R.string.prefFolderKey);
        String strAbsoluteFilename = sharedPreferences.getString(pref_key, "");
        File dir;
        if (! "".equals(strAbsoluteFilename)) {
            dir = new File(strAbsoluteFilename);
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), DEFAULT_STORAGE_SUB_FOLDER);
            // set default download directory
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(pref_key, dir.getAbsolutePath());
            editor.apply();
        }
        return dir;
    }

    public static DialogFragment showDialog(FragmentActivity activity, Class<? extends DialogFragment> dialogClass)
    {
        return showDialog(activity, dialogClass, null);
    }

    /**
     * Creates the dialog reflectively, so dialogClass needs a public no-argument constructor; on
     * failure it returns null and shows nothing. The class's simple name is used as the fragment
     * tag.
     */
    public static DialogFragment showDialog(FragmentActivity activity, Class<? extends DialogFragment> dialogClass, Bundle args)
    {
        DialogFragment dialog = null;
        try {
            dialog = dialogClass.newInstance();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), dialogClass.getSimpleName());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     * Truncating division, minus one for negative x. divide(10, 7) = 1, divide(-3, 7) = 0 - 1 =
     * -1.
     */
    static int divide(long x, int y) {
        return (int)(x / y) - (x < 0 ? 1 : 0);
    }

    static int modulo(int x, int y) {
        // Adding y lifts negative remainders into range: modulo(-3, 7) = (-3 + 7) % 7 = 4.
        return (x % y + y) % y;
    }

    /**
     * Each character becomes one digit: "0512" gives {0, 5, 1, 2}. Non-digit characters yield
     * values outside 0..9.
     */
    public static int[] stringToIntArray(String s) {
        int len = s.length();
        int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = s.charAt(i) - '0';
        }
        return result;
    }

    /**
     * Concatenates without separators, so it reverses stringToIntArray only for single digits; {1,
     * 12} gives "112".
     */
    public static String intArrayToString(int[] ints) {
        if (ints == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i : ints) {
            result.append(i);
        }
        return result.toString();
    }

    public static String fixedPoint2string(long valueInCents) {
        return fixedPoint2string(valueInCents, false);
    }

    /**
     * Whole euro amounts print without decimals unless forced. 10000 gives "100", 12345 gives
     * "123.45", with grouping and decimal marks taken from the default locale.
     */
    public static String fixedPoint2string(long valueInCents, boolean alsoUseDecimals) {
        if (alsoUseDecimals || valueInCents % 100 != 0) {
            return String.format("%,.2f", valueInCents / 100.0);
        } else {
            return String.format("%,d", valueInCents / 100);
        }
    }

    /**
     * Connect timeout is 30 s and read timeout 10 s; the caller owns and must close the returned
     * stream.
     */
    public static InputStream openUrl(String url) throws IOException {
        InputStream inputStream = null;

        MyUtils.v("openUrl(" + url + ")...");
        URLConnection urlConnection = new URL(url).openConnection();
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(10000);
        inputStream = urlConnection.getInputStream();
        MyUtils.v(" ... OK.");

        return inputStream;
    }

    public enum Permission {
        ALL_PERMISSIONS_GRANTED,
        PERMISSION_DENIED_FOR_NOW,
        PERMISSION_PERMANENTLY_DENIED
    }

    /**
     * Counts draws between two dates at two per week. Adding 12 h before dividing rounds the day
     * difference, so a DST hour does not drop a day. Normal case: 14 days gives 3 weeks, so 6.
     * With both half-week flags: 3 days gives 2, 7 days gives 2 plus 1 extra, so 3, and 0 days
     * gives 2·(-1) + 1 = 1.
     */
    public static int laufzeitLaenge(Date von, Date bis, boolean halfWeekFirstDraw, boolean halfWeekLastDraw) {
        long diffInDays = (bis.getTime() - von.getTime() + 12L*60*60*1000) / 1000 / 60 / 60 / 24;
        int zusatz = 0;
        int weeks;
        if (halfWeekFirstDraw && halfWeekLastDraw) {
            int reduziertDiff = (int) (diffInDays - 2);
            weeks = 1 + divide(reduziertDiff, 7);
            zusatz = diffInDays % 7 < 2 ? 1 : 0;
        } else {
            weeks = (int) (1 + diffInDays / 7);
        }
        return 2 * weeks + zusatz;
    }


    /**
     * Moves the start date forward by whole weeks for the given number of draws. Both half-week
     * flags: laufzeit 3 adds 7 days; laufzeit 2 adds 3 days from a Wednesday, else 4. Otherwise
     * laufzeit 4 adds 7·(2 - 1) = 7 days.
     */
    public static Date letzteTeilnahmeNachLaufzeit(Date min, int laufzeit, boolean halfWeekFirstDraw, boolean halfWeekLastDraw) {
        Calendar c = new GregorianCalendar(MyUtils.lottoTimeZone); // für DST weiterhin Zeitzone benutzen
        c.setTime(min);

        int deltaDaysToMin = 0;
        if (halfWeekFirstDraw && halfWeekLastDraw) {
            deltaDaysToMin = 7 * ((laufzeit-1) / 2);
            if (laufzeit % 2 == 0) {
                int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                deltaDaysToMin += dayOfWeek == Calendar.WEDNESDAY ? 3 : 4;
            }
        } else {
            deltaDaysToMin = 7*((laufzeit + 1) / 2 - 1);
        }

        c.add(Calendar.DAY_OF_YEAR, deltaDaysToMin);
        return c.getTime();
    }

    /**
     * Integer division rounded half up for positive values: (7, 2) gives (7 + 1) / 2 = 4.
     */
    public static int dividiereUndRunde(int x, int y) { return (x + y/2) / y; }

    private static void showToastText(Context context, CharSequence text, int duration) {
        try {
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        // can crash if called from background thread (RuntimeException)
        catch (RuntimeException e) {
            return;
        }
    }

    /**
     * Each element must be an Integer; a null element fails on unboxing.
     */
    public static int[] objectArrayToIntArray(Object[] objectArray) {
        int[] result = new int[objectArray.length];
        for (int i=0; i<objectArray.length; ++i)
            result[i] = (Integer) objectArray[i];
        return result;
    }

    /**
     * Returns true only if both storage permissions are already granted. Otherwise it starts the
     * system request with request code 0 and returns false, and the answer arrives later in the
     * activity's permission result callback.
     */
    static public boolean requestStorageAccessPermission(Activity activity) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean granted = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (!granted) {
            ActivityCompat.requestPermissions(activity, permissions, 0);
        }
        return granted;
    }

    /**
     * The first denied permission decides the result: DENIED_FOR_NOW if the system would still
     * show a rationale, else PERMANENTLY_DENIED.
     */
    static public Permission wereAllPermissionsGranted(Activity activity, String[] permissions, int[] grantResults) {
        Permission result = Permission.ALL_PERMISSIONS_GRANTED;
        for (int i=0; i<permissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) ?
                        Permission.PERMISSION_DENIED_FOR_NOW : Permission.PERMISSION_PERMANENTLY_DENIED;
                break;
            }
        }
        return result;
    }
}
