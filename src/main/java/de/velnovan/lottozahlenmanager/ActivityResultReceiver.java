/*
 * Callback contract: an activity and a request code are handed in, then that activity's results
 * arrive.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultReceiver {
    void setActivity(Activity activity);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void setRequestCode(int requestCode);
}
