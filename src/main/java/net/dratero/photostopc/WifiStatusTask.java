/*
 * Checks Wi-Fi on a background thread and reports the result to its WifiStateMonitor.
 * doInBackground fills the state, ipAddress and ssid fields from the owner's wifiManager.
 * onPostExecute, which AsyncTask runs on the main thread afterwards, passes those fields to
 * owner.updateState.
 */
package net.dratero.photostopc;

import android.net.wifi.WifiInfo;
import android.os.AsyncTask;

class WifiStatusTask extends AsyncTask<Void, Void, Void> {
	
	final WifiStateMonitor owner;

    WifiStatusTask(final WifiStateMonitor owner) {
        this.owner = owner;
    }

    protected Void doInBackground(Void... input) {
        final boolean emulatorHack = DeviceInfo.isEmulator();

        // On an emulator, fixed READY values are reported without touching wifiManager.
        if (emulatorHack) {
            state = NetworkState.READY;
            ipAddress = 51095744;
            ssid = "HOME_NETWORK";
        } else {
            // A null wifiManager is treated the same as Wi-Fi being disabled.
            if (owner.wifiManager != null && owner.wifiManager.isWifiEnabled()) {
                final WifiInfo info = owner.wifiManager.getConnectionInfo();
                if (info == null) {
                    ipAddress = 0;
                    state = NetworkState.WIFI_DISCONNECTED;
                } else {
                    ipAddress = info.getIpAddress();
                    // ssid stays null here and in the disabled case. Only the READY path sets it,
                    // replacing a null SSID with an empty string.
                    if (ipAddress == 0) {
                        // no IP address assigned yet
                        state = NetworkState.WIFI_DISCONNECTED;
                    } else {
                        ssid = info.getSSID();
                        if (ssid == null) ssid = "";
                        
                        state = NetworkState.READY;
                    }
                }
            } else {
            	ipAddress = 0;
                state = NetworkState.WIFI_DISABLED;
            }
        }
        
		Logger.logDebug(this.getClass().getName(),"AssessNetworkInfoTask %s on thread %s ", state.toString(), Thread.currentThread().getName());
		return null;
    }

    protected void onPostExecute(Void unused) {
    	owner.updateState(state, ipAddress, ssid);
    }
    
	// these are set by  doInBackground()
    private NetworkState state;
    private int ipAddress;
    private String ssid;
}
