/*
 * Turns a MediaStore images cursor into a MediaItem list and an id map on a background thread,
 * then publishes them to MediaModel on the UI thread. Cursor errors while reading mark the run
 * failed; finishSessions then either clears the model's loader so a new query runs, or after five
 * failures sets MEDIASTORE_FAILED. On success it swaps the data in under the model's lock, bumps
 * loadId and flags completion, and it always ends by calling deliverModel.
 */
package net.dratero.photostopc;

import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

class SessionsTask extends AsyncTask {
    final MediaModel model;
    /**
     * Built fresh on each run and handed to the model only if the run did not fail.
     */
    private ArrayList<MediaItem> sessions = null;
    private HashMap<Long, MediaItem> sessionsById = null;
    private boolean failed = false;
    @Override
    protected Object doInBackground(Object... params) {
        // params[0] is the cursor MediaModel passes through executeTask.
        return buildSessions((Cursor[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishSessions((Void)result);
    }

    SessionsTask(MediaModel mediaModel) {
        super();
        model = mediaModel;
    }

    protected Void buildSessions(Cursor... params)
    {
        Cursor mediaCursor = params[0];
        this.sessions = new ArrayList<>();
        this.sessionsById = new HashMap<>();
        // A null cursor is logged here and then makes isClosed throw NullPointerException, which
        // is caught below and counts as a failure.
        if (mediaCursor == null) {
            Logger.logWarning(getClass().getName(), "SessionsFromCursorTask mediacsr is NULL");
        }
        try {

            // A cursor closed before the task runs counts as a failure and goes through the retry
            // path.
            if (mediaCursor.isClosed()) {
                failed = true;
            } else {
                // An empty cursor skips the loop and leaves empty lists, which still counts as
                // success.
                if (mediaCursor.moveToFirst()) {
                    // Column indices are resolved once, before the row loop, from the projection
                    // MediaModel's loader requests.
                    int _id = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int _display_name = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int _bucket_display_name = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int _title = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                    int _mime_type = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                    int _date_taken = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                    int _media_location = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    int _file_size = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                    int _orientation = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

                    do {
                        String photoid = mediaCursor.getString(_id);
                        // _ID is read as text and parsed to int; the same number keys the map,
                        // cast to long so it boxes as Long and matches getPhotoById(long).
                        int sesNum = Integer.parseInt(photoid);
                        MediaItem s = new MediaItem(sesNum, mediaCursor.getString(_display_name), mediaCursor.getString(_bucket_display_name), mediaCursor.getString(_title), mediaCursor.getString(_mime_type), mediaCursor.getLong(_date_taken), mediaCursor.getString(_media_location), mediaCursor.getLong(_file_size), mediaCursor.getInt(_orientation));
                        sessions.add(s);
                        sessionsById.put((long) sesNum, s);
                    } while (mediaCursor.moveToNext());
                }
            }
        } catch (StaleDataException sde) {
            // An error part way through leaves partial lists, but failed stops any of them from
            // being published.
            Logger.logError(getClass().getName(), "Media Cursor is closed StaleDataException", sde);
            failed = true;

        } catch (IllegalStateException iste) {
            Logger.logError(getClass().getName(), "Media Cursor is closed IllegalStateException", iste);
            failed = true;

        } catch (NullPointerException npe) {
            Logger.logError(getClass().getName(), "Media Cursor is closed NullPointerException", npe);
            failed = true;
        }
        return null;
    }

    /**
     * Called on UI thread after Model loads.  All photos listed in new ArrayList using lock
     *
     */
    protected void finishSessions(Void params)
    {
        Logger.logDebug(getClass().getName(), "SessionsTask completed");

        //------------------------------------------------
        //make the sessions available to the app.
        //------------------------------------------------
        model.sessionsTaskInProgress = false;
        // sessionsTaskInProgress is cleared first so the deliverModel call at the end may start
        // another task.
        if (failed) {
            Logger.logDebug(getClass().getName(), "SessionsTask problem");
            // Failures 1 to 4 null the loader so deliverModel starts a new query; the fifth in a
            // row, with retryCount reaching 5, sets MEDIASTORE_FAILED instead. A success resets
            // the count to 0.
            model.retryCount++;
            if (model.retryCount < 5) {
                // Hopefully temporary and can retry later.
                model.loader = null;

            } else {
                model.loadState = LoadState.MEDIASTORE_FAILED;
            }
        } else {
            // The list, map and loadId change together under the lock, so a locked reader sees all
            // three from the same load.
            synchronized (model.lock) {
                model.photos = sessions;
                model.photosById = sessionsById;
                model.loadId++;
            }
            Logger.logDebug(getClass().getName(), "SessionsTask everythingComplete = true");
            model.everythingComplete = true;
            model.retryCount = 0;
        }
        // Runs on the UI thread in every case; deliverModel then reports completion, starts a new
        // loader or reports the failure state.
        model.deliverModel();
    }
}
