package player;

import android.os.AsyncTask;

import com.google.android.gms.cast.MediaInfo;

import app.cast.movie.DidlMovieProvider;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

/*
 * AsyncTask that attaches the thumbnails of media opened by URI, then shows the poster as the
 * player's cover art.
 */
public final class MediaInfoTask extends AsyncTask<MediaInfo, Void, String> {

    public final LocalPlayerActivity activity;

    public MediaInfoTask(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public String doInBackground(MediaInfo... mediaInfos) {
        String poster = null;
        for (MediaInfo mediaInfo : mediaInfos) {
            // Sets "localThumb1" in the custom data when a poster frame is found.
            DidlMovieProvider.persistMetadata(mediaInfo);
            poster = mediaInfo.getCustomData().optString("localThumb1", null);
        }
        return poster;
    }

    @Override
    public void onPostExecute(String poster) {
        if (poster != null) {
            activity.thumbnailUrl = poster;
            // The mode decides whether the cover art or the playing video shows.
            activity.setPlaybackMode(activity.playbackMode);
        }
    }
}
