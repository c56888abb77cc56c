/*
 * Chooses a themed Lottozahlenmanager subclass from the stored background preference, starts it
 * with that preference value as an extra, and finishes itself so it does not stay on the back
 * stack.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class LottozahlenmanagerStarter extends AppCompatActivity {

   public static final String EXTRA_CURRENT_THEME_VALUE = "CurrentThemeValue";
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With readAgain false, the XML defaults are applied only if they have never been applied
      // before.
      PreferenceManager.setDefaultValues(this, R.xml.pref_main_screen, /*readAgain:*/ false);
      final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
      final String prefKey = getString(R.string.prefBackgroundKey);
      final String prefBackground = p.getString(prefKey, "");
      
      // An empty or unrecognised value falls through to the Black variant.
      Class<?> c = prefBackground.equals("wallpaper") ? Lottozahlenmanager.Transparent.class
            : prefBackground.equals("translucent") ? Lottozahlenmanager.Translucent.class
            : prefBackground.equals("white") ? Lottozahlenmanager.White.class
            : prefBackground.equals("whiteDarkActionBar") ? Lottozahlenmanager.WhiteDarkActionBar.class
            : Lottozahlenmanager.Black.class;

      Intent i = new Intent(this, c);
      i.putExtra(EXTRA_CURRENT_THEME_VALUE, prefBackground);
      startActivity(i);
      finish();
   }

}
