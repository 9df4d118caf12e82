/*
 * Connection phases that a network status can report.
 */
package net.dratero.photostopc;

public enum NetworkState {
	INITIALISING, READY, WIFI_DISCONNECTED, WIFI_DISABLED
}
