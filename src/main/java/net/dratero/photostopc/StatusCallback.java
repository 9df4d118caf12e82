/*
 * Receives status messages and updates of the active, ready and start-failed flags.
 */
package net.dratero.photostopc;

interface StatusCallback {
	public void onMessage(final String message);
	public void onStateUpdate(final boolean active, final boolean ready, final boolean startFailed);
}
