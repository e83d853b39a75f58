/*
 * Records, for each playback state passed in, the viewing position and time in the ImdbMovieView
 * table and writes a frame at that position to a cache thumbnail, then notifies application
 * listeners of the MovieView change. The work runs off the main thread and is serialised against
 * other writers through the database helper's write lock.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import app.dalratec.data.DalratecDatabase;

import app.media.MediaUtils;

/*
 * AsyncTask to save the playback position to the database and write a thumbnail for that position.
 */
public final class SaveViewPositionTask extends AsyncTask<LocalPlayerActivity.PlaybackState, Void, Boolean> {

    public final LocalPlayerActivity activity;

    public SaveViewPositionTask(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(LocalPlayerActivity.PlaybackState... playbackState) {
        for (final LocalPlayerActivity.PlaybackState state : playbackState) {
            DalratecDatabase databaseHelper = DalratecDatabase.getInstance(activity.castApplication);
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                databaseHelper.writeLock().lock();
                try {
                    final ContentValues values = new ContentValues();
                    // Deleting before inserting means each save replaces the earlier row for that
                    // identifier.
                    db.delete("ImdbMovieView", "ImdbId= ?", new String[]{state.identifier});
                    final Calendar c = Calendar.getInstance();
                    values.put("ImdbId", state.identifier);
                    values.put("Position", state.position);
                    values.put("ViewDate", c.getTimeInMillis());
                    db.insert("ImdbMovieView", null, values);
                    Context context = activity.getApplicationContext();
                    // The name depends only on mediaId, so each save overwrites that media's
                    // current thumbnail.
                    String fileName = "thumb_" + String.valueOf(state.mediaId) + "_current.jpg";
                    File thumbFile = new File(context.getCacheDir(), fileName);
                    MediaUtils.extractFrame(context, state.uri, thumbFile, state.position, null);
                } finally {
                    // Unlocking in finally releases the lock even if the insert or frame
                    // extraction throws.
                    databaseHelper.writeLock().unlock();
                }
                activity.castApplication.notifyListeners("MovieView");
            } catch (NullPointerException e) {
                Log.d("LocalPlayerActivity", "Null pointer exception");
            }
        }
        return true;
    }
}
