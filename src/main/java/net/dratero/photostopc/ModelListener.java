/*
 * Receives MediaModel progress: whether a load finished, plus its LoadState.
 */
package net.dratero.photostopc;

interface ModelListener {
    public void onModelUpdate(boolean updateComplete, LoadState loadState);
}
