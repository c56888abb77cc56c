/*
 * Shows the draw display preferences, loading pref_ziehungen_anzeige into the platform
 * PreferenceActivity after super.onCreate.
 */
package de.velnovan.lottozahlenmanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class LottozahlenPrefActivityZiehungenInfos  extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_ziehungen_anzeige);
	}
}
