/*
 * Shows the preference screen from the settings resource and keeps the region entry's summary
 * showing the region's name rather than its stored code. The region entry is set up only when the
 * launching intent carries a Bundle under EXTRA_INTENT; that bundle's "allowRegion" flag enables
 * or disables the entry. Any error finishes with result 31.
 */
package uk.co.ralrotix.android.whatson;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class ShowSettings extends PreferenceActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try 
		{
			addPreferencesFromResource(R.layout.settings);
			
			// Set the correct region name where shown
			Intent i = getIntent();
			if (i != null)
			{
				Bundle prefs = i.getBundleExtra(Intent.EXTRA_INTENT);
				if (prefs != null)
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					final ListPreference regionLp = (ListPreference) findPreference("region");
					regionLp.setEnabled(prefs.getBoolean("allowRegion"));
					regionLp.setSummary(getRegionName(settings.getString("region", "<not set>")));
					// Set the listener
					regionLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
					{
						public boolean onPreferenceChange(Preference preference, Object newValue) 
						{
							regionLp.setSummary(getRegionName((String) newValue));
							// Returning true lets the new value be saved.
							return true;
						}
		            });
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("RI-ERROR", getLocalClassName() + ": An error has occurred: " + e.getMessage());
			setResult(31);
			finish();
		}
	}
	
	
	/**
	 * Looks the code up in the regionId array and returns the entry at the same index of
	 * regionArray, so a code at index 2 returns regionArray[2]. "<not set>" and unknown codes come
	 * back unchanged.
	 */
	private String getRegionName(String regionVal)
	{
		if (!regionVal.equals("<not set>"))
		{
			int i = 0;
			boolean found = false;
			String[] regionCodes = getResources().getStringArray(R.array.regionId);
			while (i < regionCodes.length && !found)
			{
				if (regionCodes[i].equals(regionVal))
				{
					found = true;
					regionVal = getResources().getStringArray(R.array.regionArray)[i];
				}
				i++;
			}
		}
		return regionVal;
	}
}
