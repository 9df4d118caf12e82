/*
 * Settings screen that shows either preference headers (multi-pane, Honeycomb or later) or the
 * flat preference list. It reports each change of the port preference as an analytics event and
 * shows the new port as the summary. The change listener is registered only between onResume and
 * onPause.
 */
package net.dratero.photostopc;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dratero.photostopc.data.Analytics;

public class MyPreferencesActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean preferencesLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// True only if onBuildHeaders has already run and chose not to load headers, so the flat
		// list is added here instead.
		if (this.preferencesLoaded)
			addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	// Use preference headers in multi-pane mode on Honeycomb or above,
	// otherwise the preferences are loaded directly in onCreate
	public void onBuildHeaders(List<Header> target) {
		// Headers need all three conditions; in any other case the flag is set so onCreate loads
		// the plain preference XML.
		if (!onIsHidingHeaders() && onIsMultiPane() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadHeadersFromResource(R.xml.preference_headers, target);
		} else
			preferencesLoaded = true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// handle Port Pref Changes

		if (key.equals("pref_port")) {
			// Stays empty when the flat list was not loaded or the preference is not found, so the
			// event then records an empty port.
			String port = "";
			if (preferencesLoaded) {
				Preference portPref = findPreference(key);
				// Set summary to be the user-description for the selected
				// value
				if (portPref != null) {
					// Falls back to "8000" when no value is stored yet.
					port = sharedPreferences.getString(key, Integer.toString(8000));
					portPref.setSummary(port);
				}
			}
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("Port Number", port);
			Analytics.logEvent("Port Pref Changed", eventParams);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

}
