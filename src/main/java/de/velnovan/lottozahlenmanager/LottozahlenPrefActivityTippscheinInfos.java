/*
 * Shows the ticket display preferences by assigning pref_tippscheine_anzeige to XmlPrefResource
 * before the base onCreate runs.
 */
package de.velnovan.lottozahlenmanager;

import android.os.Bundle;

@SuppressWarnings("deprecation")
public class LottozahlenPrefActivityTippscheinInfos  extends MyPreferenceActivity
{
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		XmlPrefResource = R.xml.pref_tippscheine_anzeige;
		
		super.onCreate(savedInstanceState);
	}
}
