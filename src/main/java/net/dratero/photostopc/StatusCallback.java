package net.dratero.photostopc;

interface StatusCallback {
	public void onMessage(final String message);
	public void onStateUpdate(final boolean deltaReady, final boolean thumbnailsReady, final boolean thumbnailDeltaReady);
}
