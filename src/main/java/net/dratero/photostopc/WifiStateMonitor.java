/*
 * Runs at most one WifiStatusTask at a time. The task reports back through updateState, which
 * stores a fresh NetworkStatus, clears the task so another check can start, and notifies a weakly
 * held listener. All state access is synchronized on the monitor.
 */
package net.dratero.photostopc;

import android.net.wifi.WifiManager;

import java.lang.ref.WeakReference;

public class WifiStateMonitor {
	private WifiStatusTask task = null;
	/**
	 * Holds only this monitor until the first check completes.
	 */
	private NetworkStatus state = new NetworkStatus(this);
	WifiManager wifiManager = null;
	private WeakReference<NetworkStateListener> listener = null;

	public WifiStateMonitor(WifiManager wifiManager, NetworkStateListener listener) {
		this.wifiManager = wifiManager;
		if (listener != null)
			this.listener = new WeakReference<NetworkStateListener>(listener);
	}

	public synchronized void startTask() {
		if (task == null) {
			// only one status check runs at a time
			task = new WifiStatusTask(this);
			MainFragment.executeTask(task, new Void[0]);
		}
	}

	public synchronized NetworkStatus snapshotState() {
		// Wraps the current status in a new NetworkStatus built under the lock.
		return new NetworkStatus(this, state);
	}

	protected synchronized void updateState(NetworkState newState, int ipAddress, String ssid) {
		// Clearing the task lets the next startTask launch a fresh check.
		task = null;
		state = new NetworkStatus(this, true, newState, ipAddress, ssid);

		Logger.logDebug(getClass().getName(), "updateConnectivityDetails %s on thread %s",
				state.toString(), Thread.currentThread().getName());
		// The listener runs on the updating thread while the monitor lock is held.
		notifyListener(state);

	}

	private void notifyListener(NetworkStatus state) {
		if (this.listener != null) {
			NetworkStateListener listener = this.listener.get();
			if (listener != null)
				listener.onNetworkStatus(state);
		}
	}
}
