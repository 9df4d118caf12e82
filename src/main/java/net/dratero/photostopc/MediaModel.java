/*
 * Loads the device's external image list from MediaStore and keeps it as an ordered list plus an
 * id map for paging and lookup. The constructor calls deliverModel, which starts a CursorLoader;
 * onLoadComplete stores the cursor and calls deliverModel again, which hands it to a SessionsTask;
 * that task publishes photos and photosById on the UI thread and calls deliverModel once more,
 * which reports completion to the ModelListener. A failed read loops back through a fresh loader
 * until SessionsTask sets loadState, after which each call only reports an incomplete update.
 */
package net.dratero.photostopc;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.Time;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaModel implements Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Held weakly, so the model doesn't keep its listener alive; updates are dropped once it is
     * collected or when none was given.
     */
    private WeakReference<ModelListener> listenerRef = null;
    /**
     * Seeded from the wall clock and incremented by SessionsTask on each successful load, so a
     * change tells callers the list was replaced.
     */
    int loadId;
    ArrayList<MediaItem> photos = null;
    HashMap<Long, MediaItem> photosById = null;
    /**
     * Guards photos and photosById together with loadId: SessionsTask swaps them under it and
     * getPhotoRange reads under it.
     */
    Object lock = new Object();
    private Cursor cursor = null;
    CursorLoader loader = null;
    private boolean cursorReady = false;
    volatile int retryCount = 0;
    private SessionsTask sessionsTask = null;
    /**
     * sessionsTaskInProgress stops a second SessionsTask from starting while one runs;
     * everythingComplete is set by a successful task and cleared when deliverModel reports it.
     */
    boolean sessionsTaskInProgress = false;
    boolean everythingComplete = false;
    LoadState loadState = LoadState.NONE;
    private Context context = null;

    public MediaModel(Context context, ModelListener modelListener) {
        this.context = context;
        if (modelListener != null) {
            listenerRef = new WeakReference<ModelListener>(modelListener);
        }
        Time time = new Time();
        time.setToNow();
        // Encodes the time as hhmmss, e.g. 14:05:09 gives ((14*100)+5)*100+9 = 140509.
        loadId = ((time.hour * 100) + time.minute) * 100 + time.second;
        // With no cursor yet, this first call creates and starts the CursorLoader.
        deliverModel();
    }

    /**
     * Returns a subList view, not a copy, of at most limit items from first, or null before any
     * load finished; e.g. first=10, limit=20 on 25 photos clips end to 25 and gives items 10 to
     * 24. A first past the size makes subList throw.
     */
    public List<MediaItem> getPhotoRange(int first, int limit) {
        List<MediaItem> range = null;
        synchronized (lock) {
            if (photos != null) {
                int end = Math.min(first + limit, photos.size());
                range = photos.subList (first, end);
            }
        }
        return range;
    }

    /**
     * Keyed by the MediaStore _ID; photosById is null until the first successful load.
     */
    public MediaItem getPhotoById(long id) {
        return photosById.get(id);
    }

    public int getLoadId() {
        return loadId;
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor)
    {
        loadFinished(loader, cursor);
    }

    /**
     * Keeps the cursor and marks it ready, then lets deliverModel pass it to a SessionsTask.
     */
    public void loadFinished(Loader loader, Cursor cursor) {
        Logger.logDebug(getClass().getName(), "onLoadComplete on thread %s: %s", Thread.currentThread().getName(), cursor);
        this.cursor = cursor;
        cursorReady = true;
        deliverModel();
    }

    private void notifyListener(boolean complete) {
        if (listenerRef != null) {
            ModelListener ml = listenerRef.get();
            if (ml != null) {
                ml.onModelUpdate(complete, loadState);
            }
        }
    }

    /**
     * Synchronized state machine moved forward by each caller; it checks in priority order for a
     * failed load state, a finished task, a ready cursor, and finally no cursor yet.
     */
    final synchronized void deliverModel() {
        Logger.logDebug(getClass().getName(), "---> DeliverModel on thread %s: media %s mediaCursorReturned %s, photos %s, sesTask %s, sesTaskInProg %s",  Thread.currentThread().getName(),(cursor != null), cursorReady, (photos != null), (sessionsTask != null), sessionsTaskInProgress);
        // Once SessionsTask has set a failure state, each call only reports an incomplete update
        // carrying that state.
        if (loadState != LoadState.NONE) {
            notifyListener(false);
        } else {
            // The flag is cleared before notifying, so a later call doesn't report the same load
            // twice.
            if (everythingComplete) {
                Logger.logDebug(getClass().getName(), "deliverModel finished");
                sessionsTask = null;
                everythingComplete = false;
                notifyListener(true);
            } else if (cursorReady) {
                if (!sessionsTaskInProgress) {
                    Logger.logDebug(getClass().getName(), "deliverModel start SessionsTask ms %s", cursor);
                    sessionsTask = new SessionsTask(this);
                    sessionsTaskInProgress = true;
                    // Moving cursor into the task so don't need to make it a global
                    MainFragment.executeTask(sessionsTask, new Cursor[] {this.cursor});
                    // Dropping the cursor here makes the next call without a new cursor fall
                    // through to the loader branch instead of starting another task on the same
                    // cursor.
                    cursorReady = false;
                    cursor = null;
                } else {
                    Logger.logDebug(getClass().getName(), "deliverModel wanted sessionsTask but already in progress according to sessionsTaskInProgress");
                }
            } else {
                // A loader is made only when none exists; SessionsTask nulls it to force a fresh
                // query on retry. Rows come newest first by DATE_TAKEN, which fixes the order of
                // photos, and the projection is exactly what SessionsTask reads.
                if (loader == null) {
                    String[] projection = new String[] {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.TITLE,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.SIZE,
                            MediaStore.Images.Media.ORIENTATION };
                    loader = new CursorLoader(this.context,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, "", null,
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    Logger.logDebug(getClass().getName(), "Creating CursorLoader on thread %s", Thread.currentThread().getName());
                    // Listener id 0 routes each completed load to onLoadComplete.
                    loader.registerListener(0, this);

                    loader.startLoading();
                    Logger.logDebug(getClass().getName(), "deliverModel start mediaCursorLoader");
                }
                Logger.logDebug(getClass().getName(), "deliverModel passed media load starters");
            }
            Logger.logDebug(getClass().getName(), "<-- DM end on thread %s:", Thread.currentThread().getName());
        }
    }
}
