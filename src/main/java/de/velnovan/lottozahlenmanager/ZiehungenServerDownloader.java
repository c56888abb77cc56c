/*
 * Loads draw files on a background thread. download starts a task with the given names, and
 * doInBackground loads each one through Zahlensatz.loadForDateFromInternet, storing every set that
 * passes the checks via dataAccess. The result is true only when every file loaded; a failed file
 * is skipped and the rest still run.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ZiehungenServerDownloader extends
        AsyncTask<String, Void, Boolean>
{
    Context    context;
    DataAccess dataAccess;

    public static ZiehungenServerDownloader download(final Context ctx, final DataAccess dataAccess,
                                        final List<String> urls)
    {
        ZiehungenServerDownloader task = new ZiehungenServerDownloader(ctx, dataAccess);
        // An AsyncTask runs only once, so each call creates a new task; an empty list runs the
        // loop zero times and yields true.
        task.execute(urls.toArray(new String[0]));
        return task;
    }

    public ZiehungenServerDownloader(Context context, DataAccess dataAccess) {
        this.context = context;
        this.dataAccess = dataAccess;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... urls)
    {
        boolean allOK = true;

        for(String url : urls)
        {
            Zahlensatz next = new Zahlensatz();

            MyUtils.v("Lade " + url + " von Homepage...");
            // Each entry is a file name appended to the server address, not a full URL; a new
            // Zahlensatz per entry starts with gewinn and glueckspirale null, so their sections
            // are read.
            if(next.loadForDateFromInternet(context, url))
            {
                dataAccess.insertGewinnzahlen(next);
                MyUtils.v("    ... OK!");
            }
            else
                allOK = false;
        }
        return allOK;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
    }
}
