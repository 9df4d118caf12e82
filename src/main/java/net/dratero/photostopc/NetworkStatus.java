/*
 * Snapshot of the Wi-Fi connection: a connected flag, a NetworkState, an integer IP address and an
 * SSID, tied to the owning WifiStateMonitor. The copy constructor clones another snapshot's fields
 * under a new owner.
 */
package net.dratero.photostopc;

public class NetworkStatus {
    final WifiStateMonitor owner;

	public boolean connected;
	public NetworkState state;
	public int ipAddress;
	public String ssid;

	/**
	 * Starts out disconnected and INITIALISING, with ipAddress 0 and ssid null.
	 */
	public NetworkStatus(final WifiStateMonitor owner) {
        this.owner = owner;
		this.connected = false;
		this.state = NetworkState.INITIALISING;
	}
	
	public NetworkStatus(
			final WifiStateMonitor owner,
			final boolean connected,
			final NetworkState state,
			final int ipAddress,
			final String ssid) {
        this.owner = owner;
		this.connected = connected;
		this.state = state;
		this.ipAddress = ipAddress;
		this.ssid = ssid;
	}
	
	public NetworkStatus(final WifiStateMonitor owner, final NetworkStatus oldStatus) {
        this.owner = owner;
		this.connected = oldStatus.connected;
		this.state = oldStatus.state;
		this.ipAddress = oldStatus.ipAddress;
		this.ssid = oldStatus.ssid;
	}
	
	public String toString() {
		return connected + " " +
				state.toString() + " " +
				Integer.toString(ipAddress) + " " +
				ssid;
	}
}
