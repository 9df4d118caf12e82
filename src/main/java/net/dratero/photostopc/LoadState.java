/*
 * Load outcome in MediaModel: NONE normally, MEDIASTORE_FAILED after five failed reads.
 */
package net.dratero.photostopc;

public enum LoadState {
    NONE,
    MEDIASTORE_FAILED
}
