package app.cast.movie;

import com.google.android.gms.cast.MediaInfo;

/**
 * Receives a movie as a MediaInfo.
 */
public interface MediaInfoListener {
    void onMediaInfo(MediaInfo mediaInfo);
}
