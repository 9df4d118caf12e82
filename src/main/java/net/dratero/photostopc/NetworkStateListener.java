package net.dratero.photostopc;

interface NetworkStateListener {
	/**
	 * Receives the current network status.
	 */
	public void onNetworkStatus(NetworkStatus networkStatus);
}
