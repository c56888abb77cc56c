/*
 * Main settings screen: assigns the main preference XML, the two notification sound keys and the
 * Android O level to the base class fields, all before the base onCreate runs.
 */
package de.velnovan.lottozahlenmanager;

import android.os.Build;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class LottozahlenPreferenceActivity extends MyPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XmlPrefResource = R.xml.pref_main_screen;
        prefKeysToRemove = new String[]{
                getString(R.string.prefNotifSoundWinKey),
                getString(R.string.prefNotifSoundNoWinKey)};
        prefRemoveMinApiLevel = Build.VERSION_CODES.O;
        super.onCreate(savedInstanceState);
    }
}
