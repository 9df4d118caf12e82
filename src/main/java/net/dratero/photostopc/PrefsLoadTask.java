/*
 * Runs in two halves: the background half takes the Context from its first parameter, loads the
 * default preferences and creates the service's LicenseManager if it has none; onPostExecute then,
 * on the UI thread, hands the preferences to the service, clears its task reference and calls
 * onPreferencesLoaded.
 */
package net.dratero.photostopc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import net.dratero.photostopc.data.LicenseManager;

/**
 * Loads the default preferences and the license manager on a background thread for the TransferService.
 */
class PrefsLoadTask extends AsyncTask {
    final TransferService service;
    SharedPreferences prefs = null;
    @Override
    protected Object doInBackground(Object... params) {
        return loadPreferences((Context)params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPrefsLoaded((Void)result);
    }

    PrefsLoadTask(TransferService transferService) {
        super();
        service = transferService;
    }
    protected Void loadPreferences(Context...params)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
        // Reading every entry makes the preferences load here on the background thread instead of
        // later on the UI thread.
        prefs.getAll();

        // set up LicenceManager
        if (service.licenseManager == null) {
            service.licenseManager = new LicenseManager(prefs);
        }
        return null;
    }

    protected void onPrefsLoaded(Void params)
    {
        service.prefs = prefs;
        service.prefsLoadTask = null;
        service.onPreferencesLoaded();
    }
}
