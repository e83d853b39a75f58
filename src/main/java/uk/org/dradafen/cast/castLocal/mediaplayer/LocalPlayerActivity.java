/*
 * Plays one video in a VideoView, or hands it to a Cast session or a UPnP renderer.
 * loadIntentMedia turns the launch intent into a MediaInfo, maps file and content URIs onto the
 * app's local HTTP server, reads a saved start position and sets the video URI through
 * runWhenPermitted, which holds local-file work back until storage permission is known.
 * togglePlayback moves currentState between idle, playing and paused, and setPlaybackMode and
 * updateControlsForState show that state in the views. Timer tasks run off the main thread and
 * post their view work through mainHandler. Lifecycle callbacks start and stop the UPnP
 * controller, open and close upnpConnection, add and remove the Cast session listener, and onPause
 * hands the position to SaveViewPositionTask.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.RemotePlayerActivity;
import uk.org.dradafen.cast.castLocal.ScrubberView.ScrubberView;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.queue.ui.QueueListViewActivity;
import uk.org.dradafen.cast.castLocal.settings.CastPreference;
import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;
import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;
import uk.org.dradafen.cast.castLocal.upnp.DeviceFinder;
import uk.org.dradafen.cast.castLocal.upnp.PlayFromStartAction;
import uk.org.dradafen.cast.castLocal.upnp.UpnpController;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaHelper;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

import app.dalratec.data.DalratecDatabase;
import app.dalratec.data.PermissionCallbackHost;
import app.cast.movie.DidlMovieProvider;
import billing.MenuController;
import app.player.CastSessionListener;
import app.player.CompletionListener;
import app.player.ErrorListener;
import app.player.PlayCircleClickListener;
import app.player.ExpandedControlsOpener;
import app.player.HeldNegativeRunnable;
import app.player.HeldPositiveRunnable;
import player.MediaInfoTask;
import app.player.PlayClickListener;
import app.player.PreparedListener;
import app.player.SeekBarListener;
import app.player.SyncTask;
import app.player.TouchListener;
import host.ActivityCastHost;
import castcontrol.ResultCallback;
import app.media.DismissClickListener;
import app.media.MediaUtils;
import app.media.StoragePermissionHelper;
import app.media.UriSourceFile;

/**
 * Fields and nested classes are public because helper classes such as StartPostRunnable and the
 * listeners built in onCreate read and write this activity's state directly.
 */
public class LocalPlayerActivity extends AppCompatActivity implements ActivityCastHost, PermissionCallbackHost {

    private final static String TAG = "LocalPlayerActivity";

    public VideoView videoView;
    public SeekBar seekBar;
    public TextView startTimeText;
    public TextView endTimeText;
    public TextView subtitleText;
    public TextView descriptionText;
    public TextView titleText;
    public ImageView playPauseImage;
    public ImageView audioButton;
    public ImageView subtitleButton;
    public ProgressBar progressBar;
    public View controllersView;
    public TextView subtitleOverlay;
    public View containerView;

    public CastContext castContext;
    public CastSession castSession;

    public CastSessionListener castListener;
    /**
     * Empty when the custom data has no "imdbid"; loadSavedPosition and onPause then key on
     * mediaId instead.
     */
    public String imdbId;
    /**
     * -1 when the media has no "_ID" in its custom data, which marks it as not a library item for
     * position saving and DIDL building.
     */
    public long mediaId;
    public MediaInfo mediaInfo;
    public CastApplication castApplication;

    public ImageView coverArt;
    /**
     * Taken from the custom data's "localThumb1"; setPlaybackMode shows it as cover art whenever
     * video is not playing locally.
     */
    public String thumbnailUrl;

    public ScrubberView scrubber;
    public ImageButton castUpnpButton;
    public DeviceFinder deviceFinder;
    public UpnpController upnpClient;
    public UpnpMediaHelper upnpConnection;
    public ImageButton playCircleButton;

    /**
     * One-shot timer that hides the controls; scheduleHideControls cancels it and builds a new
     * one, because a cancelled Timer cannot be scheduled again.
     */
    public Timer hideControlsTimer;

    /**
     * Created while the activity is being built, so it posts to the main thread; the timer tasks
     * and the permission path use it to reach the views.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Callbacks to run when a permission request is granted or denied
     */
    public final class PermissionCallbacks {
            public Runnable onGranted = null;  // If permitted
            public Runnable onDenied = null;   // Not permitted

        public PermissionCallbacks(Runnable onGranted, Runnable onDenied) {
            this.onGranted = onGranted;
            this.onDenied = onDenied;
        }
    }

    // Whether the playback controls are visible
    public boolean controlsVisible = true;

    /**
     * Fixed-rate timer from startProgressTimer; onPause cancels and clears it in local mode, and
     * onDestroy cancels it.
     */
    public Timer progressTimer;

    // The state of the local video player
    public int playerState = PLAYER_STATE_IDLE;

    // Playback location (local or remote)
    public int playbackMode;

    // Current playback state
    public int currentState;

    // Playing duration in ms.
    public int duration = 0;

    /**
     * Position in ms that togglePlayback seeks to when starting from idle; loadIntentMedia sets it
     * and StartPostRunnable replaces it when it seeks.
     */
    public int startPosition = 0;

    public MediaPlayer mediaPlayer = null;

    /**
     * Last URI handed to the VideoView; setVideoUrl compares against it so the same URI is not set
     * twice, and onPause stores it with the saved position.
     */
    public Uri videoUri;

    public ArrayList<TrackInfoHolder> audioTracks;
    public int selectedAudioTrack = 0;

    public ArrayList<TrackInfoHolder> subtitleTracks;
    public int selectedSubtitleTrack = 0;

    /**
     * Set when a content URI's read permission could not be persisted; the deferred MediaInfoTask
     * in loadIntentMedia is then skipped.
     */
    public boolean nonPersistentResource = false;

    // Set if the video resource is a local file
    public boolean isLocalFile = false;

    // Set if we discover that we have been denied access to a local
    // file (when we can't even determine if the file exists)
    public boolean permissionDenied = false;

    // Set if we have discovered that permission to the local file is
    // allowed
    public boolean permissionAllowed = false;

    // Set if we have requested permission for the local file (so we
    // only do it once)
    public boolean permissionRequested = false;

    // Set if we have sent a synchronous permission request
    // for the local file
    public boolean synchronousRequest = false;

    /**
     * Keyed by permission request code. registerPermissionCallbacks only stores under
     * PERMISSIONS_REQUEST_STORAGE, so a later registration replaces an earlier one, and entries
     * are never removed after they run.
     */
    public ArrayMap<Integer, PermissionCallbacks> permissionCallbacksMap = new ArrayMap<>();

    /**
     * Helper to ensure that a runnable is only run if the local file is permissable (if applicable)
     * @param runnable the runnable to run.  Can be deferred
     * @return true if the runnable has already executed.  False if further action may be required
     */
    public final boolean runWhenPermitted(Runnable runnable) {
        // Only file-scheme URIs set isLocalFile, so content URIs and network URLs run at once.
        if (!isLocalFile) {
            // We know that it's not a local file - assume that all remote files
            // are accessible
            runnable.run();
            return true;
        }

        if (permissionAllowed) {
            // Permission has already been granted
            runnable.run();
            return true;
        }

        // Denied: the runnable is dropped, not queued.
        if (permissionDenied) {
            // Permission has already been refused
            return false;
        }

        // Ask for permission only once.  Subsequent calls may happen in parallel
        boolean doIt;
        // Read-and-set under the lock so that, of several callers arriving together, only the
        // first sends the permission request.
        synchronized(permissionLock) {
            doIt = ! permissionRequested;
            permissionRequested = true;
        }

        Log.d(TAG, "Perms run started = " + String.valueOf(permissionRequested) + " allowed = " + String.valueOf(permissionAllowed) + " Denied " + String.valueOf(permissionDenied) + " doIt = " + String.valueOf(doIt));
        // The first caller asks for permission and passes its runnable to HeldPositiveRunnable;
        // later callers hand theirs to SyncTask instead of asking again.
        if (doIt) {
            StoragePermissionHelper.requestStoragePermission(this,
                    new HeldPositiveRunnable(this, runnable),
                    new HeldNegativeRunnable(this));
        } else {
            // Permission is already being requested
            SyncTask helper = new SyncTask(this, runnable);
            helper.execute();
        }

        // False also when the runnable will run later through the request or SyncTask; the callers
        // in this class ignore the result.
        return false;
    }

    // Synchronise permission grant to handle re-entrancy
    public Object permissionLock = new Object();

    public final String getLocalContentUrl( ) {
        String ret = null;
        JSONObject customData = mediaInfo.getCustomData();
        try {
            ret = customData.getString("localContent");
        } catch (JSONException e) {
            // Do nothing
        } catch (NullPointerException e) {
            // Do nothing
        }
        if (ret == null) {
            ret = mediaInfo.getContentId();
        }
        return ret;
    }

    @Override
    public final void registerListener(ControlPointListener newDevice) {
        // Device listeners are forwarded to upnpClient, which onStart starts and onStop stops.
        upnpClient.addListener(newDevice);
    }

    @Override
    public final void unregisterListener(ControlPointListener newDevice) {
        upnpClient.removeListener(newDevice);
    }

    @Override
    public final void registerPermissionCallbacks(Runnable first, Runnable onFailure) {
        // onRequestPermissionsResult looks callbacks up by the result's request code, so these run
        // only for results that come back with code 500.
        permissionCallbacksMap.put(PERMISSIONS_REQUEST_STORAGE, new PermissionCallbacks(first, onFailure));
    }

    /**
     * The flag chooses the sizing, not the mode: enterFullScreen passes false, which hides the
     * text overlays and sizes the video to the screen width by the screen height plus the action
     * bar height, centred. True puts a 16:9 video under the toolbar and shows title, subtitle and
     * description only in portrait.
     */
    public final void updateVideoLayout(boolean isFullScreen) {
        RelativeLayout.LayoutParams lp;
        if (!isFullScreen) {
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            Point screenSize = MediaUtils.getScreenSize(this);
            int width = screenSize.x;
            // Fill the screen, extended by the action bar height
            int height = getSupportActionBar().getHeight() + screenSize.y;
            lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        } else {
            // Landscape still fills in the title and subtitle text but hides them, so they are
            // ready if the views are shown later.
            MediaMetadata metaData = mediaInfo.getMetadata();
            JSONObject customData = mediaInfo.getCustomData();
            descriptionText.setText(customData.optString("description"));
            if (MediaUtils.isPortrait(this)) {
                titleText.setText(metaData.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
                titleText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                titleText.setText(metaData.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
                subtitleText.setText(metaData.getString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE));
                titleText.setVisibility(View.GONE);
                subtitleText.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
            }
            int width = MediaUtils.getScreenSize(this).x;
            // Example: a 1080 px wide screen gives 1080 * 0.5625 = 607.5, cast down to 607 px.
            int height = (int) (width * 0.5625f);
            lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.BELOW, uk.org.dradafen.cast.castLocal.ptc.R.id.toolbar);
        }
        videoView.setLayoutParams(lp);
        videoView.invalidate();
    }

    /**
     * Toggles playback when a media play/pause key or a gamepad A/start button is pressed.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent ev) {
        int keyCode = ev.getKeyCode();
        boolean handled = false;
        int action = ev.getAction();
        int repeatCount = ev.getRepeatCount();
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_START:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            // Only the first down event toggles, so a held key's repeats and the matching up event
            // do not toggle again.
            if (repeatCount == 0 && action == KeyEvent.ACTION_DOWN) {
                togglePlayback();
                handled = true;
            }
            break;
        }

        // Keys not handled here go on to the normal dispatch.
        return handled
                || super.dispatchKeyEvent(ev);
    }

    /**
     * Does nothing without a session or without its remote media client. Each call registers a new
     * ExpandedControlsOpener on the client and attaches the application's MenuController to this
     * activity; togglePlayback calls it when starting or resuming in remote mode.
     */
    public final void connectCastSession() {
        CastSession session = castSession;
        if (session == null) {
            return;
        }
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client == null) {
            return;
        }
        client.registerCallback(new ExpandedControlsOpener(this, client));

        MenuController menu = (MenuController) ((CastApplication) getApplication()).getIabProvider();
        menu.attach(this);

    }

    /**
     * Builds mediaInfo either from a parcelled MediaInfo under "media" or from the intent's data
     * URI, then picks a start position, registers a server mapping for local content, sets the
     * video URL and either starts playing or shows the idle state. It is called from onCreate
     * after the views are bound and from onNewIntent.
     */
    public final void loadIntentMedia(Intent intent) {
        MediaInfo localMediaInfo = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            localMediaInfo = intent.getParcelableExtra("media");
            mediaDidl = extras.getString("MediaDIDL");
            mediaResource = extras.getString("MediaResource");
        }
        // Only a parcelled MediaInfo counts as present, and only then is the database consulted
        // for a saved position.
        boolean localMediaInfoPresent = true;
        if (localMediaInfo == null) {
            localMediaInfoPresent = false;
            JSONObject customData = new JSONObject();
            Uri contentUri = intent.getData();
            String videoUrl = contentUri.toString();
            String urlToServe = videoUrl;
            // File and content URIs are served over the local HTTP server; any other scheme keeps
            // its own URL as the content id and gets no title or local fields.
            if (contentUri.getScheme().equals("file") || contentUri.getScheme().equals("content")) {
                if (contentUri.getScheme().equals("content")) {  // May have permissions to access
                    // The read grant comes first; the persistable grant then keeps access past
                    // this activity's life, and a SecurityException from it marks the resource as
                    // non-persistent.
                    grantUriPermission(this.getPackageName(), contentUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Take robust permission to read it
                    try {
                        getContentResolver().takePersistableUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (java.lang.SecurityException e) {
                        /* The permission could not be persisted, so access may be
                         * lost later
                         */
                        Log.d(TAG, "Non - persistent resource");
                        nonPersistentResource = true;
                    }
                } else {    // Assume "file:" scheme
                    // Only file URIs go through the storage-permission gate in runWhenPermitted.
                    isLocalFile = true; // We have to get permission to the file when we determine that it's a file
                }
                final String filename = new File(contentUri.getPath()).getName();

                urlToServe = "http://" + MediaUtils.getLocalHostAddress() + ":" + castApplication.getServerPort() + "/" + Uri.encode(filename);
                // Strip out the file extension
                String title = filename;
                // The last dot splits the extension: "clip.final.mp4" becomes "clip.final", and a
                // name with no dot is used whole.
                if (filename.contains(".")) {
                    title = filename.substring(0, filename.lastIndexOf('.'));
                }
                try {
                    customData.put("title", title);
                    customData.put("localContent", contentUri.toString());
                    customData.put("fileName", filename);
                } catch (JSONException ignored) { }
            }
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            // The toolbar and the title text read the metadata title.
            metadata.putString(MediaMetadata.KEY_TITLE, customData.optString("title", null));
            if (urlToServe == null) {
                throw new IllegalArgumentException("contentID cannot be null");
            }
            localMediaInfo = new MediaInfo.Builder(urlToServe)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .setContentType("video/mpeg") // All video files - the mime type is ignored by the server anyway
                    .setCustomData(customData)
                    .build();
            // Stored back on the Intent so a later loadIntentMedia on this same Intent object
            // takes the parcelled path.
            intent.putExtra("media", localMediaInfo);
            final MediaInfo builtMediaInfo = localMediaInfo;
            // For file URIs MediaInfoTask waits for storage permission; for content URIs whose
            // grant could not be persisted it does not run at all.
            runWhenPermitted(new Runnable() {
                @Override
                public void run() {
                    if (!nonPersistentResource) {
                        MediaInfoTask helper = new MediaInfoTask(LocalPlayerActivity.this);
                        helper.execute(builtMediaInfo);
                    }
                }
            });
        }
        mediaInfo = localMediaInfo;
        JSONObject customData = mediaInfo.getCustomData();
        // Read again with getInt after the server mapping; both reads leave -1 when "_ID" is
        // absent.
        mediaId = customData.optInt("_ID", -1);
        imdbId = customData.optString("imdbid");
        int startPosition = 0;
        if (localMediaInfoPresent) {
            try {
                DalratecDatabase db = DalratecDatabase.getInstance(castApplication);
                db.readLock();
                SQLiteDatabase database = db.getReadableDatabase();
                // Any failure, including a missing table or a null imdbId, falls back to starting
                // at 0.
                startPosition = LocalPlayerActivity.loadSavedPosition(database, mediaId, imdbId);
            } catch (Exception e) {
                startPosition = 0;
            }
        }
        // A non-zero "startPosition" in the custom data beats the saved one. Example: saved 12000
        // and custom 30000 gives 30000; custom absent or 0 keeps 12000.
        int requestedStart = customData.optInt("startPosition", startPosition);
        if (requestedStart != 0) {
            startPosition = requestedStart;
        }
        this.startPosition = startPosition;
        // All three keys are read in turn, so a missing "fileName" or "localContent" skips the
        // mapping, and a missing "localThumb1" leaves thumbnailUrl as it was.
        try {
            String filename = customData.getString("fileName");
            String local = customData.getString("localContent");
            // This uses the file URI
            Uri uri = Uri.parse(local);
            Log.d(TAG, "uri = " + String.valueOf(uri));
            customData.optString("title");
            String scheme = uri.getScheme();
            if (scheme.equals("content") || scheme.equals("file")) {
                Log.d(TAG, "Adding " + filename + " to refer to " + String.valueOf(uri));
                UriSourceFile value = new UriSourceFile(uri, getApplicationContext());
                // The mapping lets the local HTTP server answer requests for the served URL built
                // above with the content of the original URI.
                castApplication.addServerMapping("/" + filename, value);
            }
            thumbnailUrl = customData.getString("localThumb1");
        } catch (JSONException e) {

        }
        mediaId = -1;
        try {
            mediaId = customData.getInt("_ID");
        } catch (JSONException e) {

        }
        // The extras' "startPosition" changes only the local value passed to StartRunnable; the
        // field set above keeps the earlier value unless StartPostRunnable later overwrites it.
        boolean shouldStart = false;
        if (extras != null) {
            shouldStart = extras.getBoolean("shouldStart");
            startPosition = extras.getInt("startPosition", startPosition);
        }
        Log.d(TAG, "should Start " + String.valueOf(shouldStart));
        Log.d(TAG, "location " + String.valueOf(startPosition));
        String localContentUrl = getLocalContentUrl();
        // May be deferred until storage permission is known for file URIs.
        setVideoUrl(Uri.parse(localContentUrl));
        Log.d(TAG, "Setting url of the VideoView to: " + localContentUrl);
        // Starts straight away and marks the state playing, keeping the seek-and-start work in
        // pendingStart.
        if (shouldStart) {
            pendingStart = new StartRunnable(this, startPosition);
            videoView.start();
            playerState = PLAYER_STATE_PLAYING;
            currentState = CURRENT_STATE_PLAYING;
        } else {
            // Without an immediate start, the mode follows the Cast session and the screen shows
            // the idle state: play circle and cover art, with video and controls hidden.
            if (castSession != null && castSession.isConnected()) {
                setPlaybackMode(PLAYBACK_MODE_REMOTE);
            } else {
                setPlaybackMode(PLAYBACK_MODE_LOCAL);
            }
            currentState = CURRENT_STATE_IDLE;
            updateControlsForState(currentState);
        }
    }

    /**
     * Carries the served resource URL and the local position from the moment a UPnP device was
     * picked, for use once the device's answer arrives in playOnRemote.
     */
    public final class RemotePlayCallback implements ResultCallback {
        public String resourceUrl;
        public int position;

        public RemotePlayCallback(String resourceUrl, int position) {
            this.resourceUrl = resourceUrl;
            this.position = position;
        }

        @Override
        public final void playOnRemote(final String udn, final String friendlyName, final boolean canSeek, final String media) {
            Log.d(TAG, "Playing on remote " + resourceUrl + "\n" + media);
            UpnpMediaHelper helper = upnpConnection;
            Runnable onStarted = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LocalPlayerActivity.this, RemotePlayerActivity.class);
                    intent.putExtra("media", media);
                    intent.putExtra("shouldStart", true);
                    intent.putExtra("position", position);
                    intent.putExtra("resource", resourceUrl);
                    intent.putExtra("canSeek", canSeek);
                    intent.putExtra("udn", udn);
                    intent.putExtra("friendlyName", friendlyName);
                    // The title comes from titleText at the moment the remote player opens.
                    intent.putExtra("title", titleText.getText().toString());
                    ContextCompat.startActivity(LocalPlayerActivity.this, intent, null);
                }
            };
            UpnpService.ControlPoint binder = helper.controlPoint;
            // Attaching (no media) leaves what the renderer plays: the remote player opens on it.
            // If the UPnP service is not bound, nothing is sent and no remote activity opens.
            if (media == null) {
                onStarted.run();
            } else if (binder != null) {
                ActionInvoker.runOnDevice(binder, udn, new PlayFromStartAction(helper, resourceUrl, media, position, onStarted));
            }
        }
    }

    /**
     * A URL loads into coverArt at 114 by 114 px, centre-cropped with no animation, and hides the
     * video; INVISIBLE keeps the video's layout space. Null hides the cover art and shows the
     * video again.
     */
    public final void showCoverArt(String posterUrl) {
        if (posterUrl != null) {
            Uri posterUri = Uri.parse(posterUrl);
            new File(posterUri.getPath());
            com.bumptech.glide.Glide
                    .with(this)
                    .load(posterUrl)
                    .centerCrop()
                    .dontAnimate()
                    .override(114, 114)
                    .into(coverArt);
            coverArt.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        } else {
            coverArt.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps the URI change so it only runs once runWhenPermitted lets it through, and always on
     * the main thread.
     */
    public final void setVideoUrl(final Uri videoUrl) {
        /* Only set the URL once access to the local file is permitted
         */
        Log.d(TAG, "Setting video URL in setVideoUrl " + videoUrl.toString());
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setting url to " + videoUrl.toString());
                // An unchanged URI is skipped so repeated calls, such as togglePlayback starting
                // from idle, do not reset a prepared player; a new one puts playerState into
                // PREPARING.
                if (videoUri == null || ! videoUri.equals(videoUrl)) {
                    playerState = PLAYER_STATE_PREPARING;
                    videoView.setVideoURI(videoUrl);
                    videoUri = videoUrl;
                }
            }
        };
        runWhenPermitted(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "positive runnable - running");
                // VideoView must be changed on the main thread, so when the permission path calls
                // back from another thread the change is posted to mainHandler.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    runnable.run();
                } else {
                    mainHandler.post(runnable);
                }
            }
        });
    }

    /**
     * Returns the "Position" of the first ImdbMovieView row whose ImdbId matches, or 0 when no row
     * matches. The key is imdbId, or mediaId as text when imdbId is empty: imdbId "" and mediaId
     * 42 look up ImdbId "42", the same identifier onPause saves under. A null imdbId throws here.
     */
    public static int loadSavedPosition(SQLiteDatabase database, long mediaId, String imdbId) {
        String[] columns = { "Position" };
        String identifier;
        String selection = "ImdbId = ?";
        if (imdbId.isEmpty()) {
            identifier = String.valueOf(mediaId);
        } else {
            identifier = imdbId;
        }
        String[] selectionArgs = { identifier };
        Cursor cursor = database.query("ImdbMovieView", columns, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        boolean found = false;
        int position = 0;
        // found stops the loop after one row, so only the first match is used.
        while (!cursor.isAfterLast() && !found) {
            int index = cursor.getColumnIndex("Position");
            position = cursor.getInt(index);
            cursor.moveToNext();
            found = true;
        }
        cursor.close();
        return position;
    }

    /**
     * Passed to SaveViewPositionTask by onPause; identifier follows the same imdbId-else-mediaId
     * rule as loadSavedPosition.
     */
    public final class PlaybackState {
        public int position;
        public long mediaId;
        public String identifier;
        public Uri uri;
    }

    /**
     * Key used by registerPermissionCallbacks and matched against the request code in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_STORAGE = 500;

    /* class TrackInfoHolder
     *
     * Holds the index and language of a media track
     */
    public static final class TrackInfoHolder {

        public final String language;
        public final int trackIndex;

        /**
         * Keeps the track's position in the player's track list together with its language.
         */
        public TrackInfoHolder(int trackIndex, MediaPlayer.TrackInfo trackInfo) {
            this.trackIndex = trackIndex;
            this.language = trackInfo.getLanguage();
            trackInfo.getTrackType();
        }
    }

    public Runnable pendingStart;

    /**
     * Resource URL and DIDL from the launching extras, kept across recreation by
     * onSaveInstanceState; the UPnP menu uses them when mediaId is -1.
     */
    public String mediaResource = null;
    public String mediaDidl = null;

    /**
     * Shows a toast when no UPnP devices have been found, otherwise a popup with one item per
     * device. Choosing an item builds DIDL and a resource URL for the current media and asks
     * upnpConnection to act on that device, with a RemotePlayCallback handling the answer.
     */
    public final class CastClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            ArrayList<DeviceFinder.Device> devices = deviceFinder.getDevices();
            if (devices.size() == 0) {
                Toast.makeText(LocalPlayerActivity.this.getApplicationContext(),
                        R.string.no_upnp_devices, Toast.LENGTH_LONG).show();
            } else {
                final ArrayList<DeviceMenuEntry> entries = new ArrayList<>();
                PopupMenu popup = new PopupMenu(LocalPlayerActivity.this, castUpnpButton);
                Menu menu = popup.getMenu();
                for (DeviceFinder.Device device : devices) {
                    DeviceMenuEntry entry = new DeviceMenuEntry();
                    entry.device = device;
                    // Every item gets id 0, so the click handler matches items by identity against
                    // the entries list, not by id.
                    entry.menuItem = menu.add(0, 0, 0, device.friendlyName);
                    entries.add(entry);
                }
                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        for (DeviceMenuEntry entry : entries) {
                            if (entry.menuItem == item) {
                                String udn = entry.device.udn;
                                String media = null;
                                String resource;
                                // DIDL source in order: the library item by mediaId, then the DIDL
                                // passed in, then one built from the served URL and current
                                // duration.
                                if (mediaId != -1) {
                                    // Library items build DIDL from mediaId and send the content
                                    // id as the resource.
                                    media = DidlMovieProvider.buildDidl(mediaInfo, new DidlMovieProvider.MovieItemDescriptor(mediaId));
                                    resource = mediaInfo.getContentId();
                                } else {
                                    // Passed-in DIDL is used only when both it and its resource
                                    // URL are present.
                                    if (mediaResource != null && mediaDidl != null) {
                                        media = mediaDidl;
                                        resource = mediaResource;
                                    } else {
                                        Log.d(TAG, "getDuration 4");
                                        // The renderer fetches the served URL (the content id),
                                        // not the local file URI.
                                        String localUrl = mediaInfo.getContentId();
                                        // Read from the VideoView, which reports no real duration
                                        // before the video is prepared.
                                        int duration = videoView.getDuration();
                                        media = DidlMovieProvider.buildDidl(mediaInfo, new DidlMovieProvider.FixedItemDescriptor(localUrl, duration));
                                        resource = localUrl;
                                    }
                                }
                                UpnpMediaHelper helper = upnpConnection;
                                // upnpConnection is null between onStop and the next onStart or
                                // onResume; the choice is then dropped.
                                if (helper != null) {
                                    // The local playback position at the time of the choice is
                                    // what the remote player is asked to start from.
                                    RemotePlayCallback callback = new RemotePlayCallback(resource, videoView.getCurrentPosition());
                                    helper.requestAction(udn, media, callback);
                                }
                            }
                        }
                        return false;
                    }
                };
                popup.setOnMenuItemClickListener(listener);
                popup.show();
            }
        }
    }

    /*
     * States of the media player
     */
    public static final int CURRENT_STATE_PLAYING = 1;
    public static final int CURRENT_STATE_PAUSE = 2;
    public static final int CURRENT_STATE_BUFFERING = 3;
    public static final int CURRENT_STATE_IDLE = 4;
    /**
     * Playback modes go in playbackMode and are kept apart from the currentState values even
     * though both use 1.
     */
    public static final int PLAYBACK_MODE_LOCAL = 1;
    public static final int PLAYBACK_MODE_REMOTE = 2;

    /*
     * States of the local video player
     */
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PREPARING = 3;
    public static final int PLAYER_STATE_STOPPED_AND_READY = 4;
    public static final int PLAYER_STATE_PLAYING = 5;
    public static final int PLAYER_STATE_STOPPED = 6;
    public static final int PLAYER_STATE_PAUSED = 7;

    /**
     * Fires on the Timer thread and posts to the main thread, where it updates the seek bar and
     * times in local mode only, using the duration field rather than the VideoView's own duration.
     */
    public final class ProgressTimerTask extends TimerTask {

        @Override
        public final void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackMode == PLAYBACK_MODE_LOCAL) {
                        int position = videoView.getCurrentPosition();
                        updateProgress(LocalPlayerActivity.this, position, duration);
                    }
                }
            });
        }
    }

    /**
     * Moves the video every 200 ms while the scrubber is held, with speed growing steeply with the
     * distance from its centre value of 100. Example: progress 150 gives deltap 0.5 and (e^1.1 -
     * 1) * 500, about 1002 ms forward per tick; 200 gives about 4012 ms; 50 gives about 1002 ms
     * back; 100 does not move.
     */
    public final class SeekTimerTask extends TimerTask {
        @Override
        public final void run() {
            final double p = (double) scrubber.getProgress();
            double deltap = (p - 100.0) / 100.0;
            int duration = 0;
            // Duration is read only in these prepared-looking states; in others it stays 0 and
            // nothing moves.
            if (playerState == PLAYER_STATE_PAUSED || playerState == PLAYER_STATE_PLAYING || playerState == PLAYER_STATE_STOPPED_AND_READY || playerState == PLAYER_STATE_STOPPED) {
                Log.d(TAG, "getDuration 5");
                duration = videoView.getDuration();
            }
            if (duration > 0) {
                if (deltap != 0) {
                    double k = 2.2;
                    double magnitude = (Math.exp(k * Math.abs(deltap)) - 1) * 500.0;
                    double delta = magnitude * Math.signum(deltap);
                    int currentPosition = videoView.getCurrentPosition();
                    // Kept within the media: 0 at the start, the duration at the end.
                    int newPosition = (int) Math.max(0, Math.min(duration, currentPosition + delta));
                    Log.d(TAG, "Moving by " + String.valueOf(magnitude) + " to " + String.valueOf(newPosition));
                    videoView.seekTo(newPosition);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The seek happens on the timer thread, while the views are updated on
                            // the main thread with the duration field.
                            updateProgress(LocalPlayerActivity.this, newPosition, LocalPlayerActivity.this.duration);
                        }
                    });
                }
            }
        }
    }

    /**
     * castSession holds the session current at this call only. The stub leaves the hierarchy once
     * inflated, so a second call finds no view to inflate.
     */
    public final void setupCastController() {
        castContext = CastContext.getSharedInstance(this);
        SessionManager sessionManager = castContext.getSessionManager();
        castSession = sessionManager.getCurrentCastSession();
        ViewStub miniStub =  (ViewStub) findViewById(uk.org.dradafen.cast.castLocal.ptc.R.id.cast_mini_controller);
        miniStub.inflate();
    }

    /**
     * Sets the seek bar to position out of duration and shows both as elapsed-time text; both
     * values are in ms.
     */
    public static void updateProgress(LocalPlayerActivity activity, int position, int duration) {
        activity.seekBar.setProgress(position);
        activity.seekBar.setMax(duration);
        activity.startTimeText.setText(MediaUtils.formatElapsed(position));
        activity.endTimeText.setText(MediaUtils.formatElapsed(duration));
    }

    /**
     * The old timer is cancelled first so only one runs; the first tick comes after 100 ms, then
     * one each second.
     */
    public final void startProgressTimer() {
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new ProgressTimerTask(), 100, 1000);
    }

    /**
     * Passes false to updateVideoLayout, which is the branch that fills the screen.
     */
    public final void enterFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        updateVideoLayout(false);
        hideOverlayViews();
        containerView.setBackgroundColor(getResources().getColor(R.color.black));
    }

    /**
     * Passes true to updateVideoLayout, which gives the 16:9 layout under the toolbar with the
     * overlay text.
     */
    public final void exitFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        updateVideoLayout(true);
        containerView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * The views are checked for null, since hideOverlayViews can run from setControlsVisible as
     * well as enterFullScreen.
     */
    public final void hideOverlayViews() {
        if (titleText != null)
            titleText.setVisibility(View.GONE);
        if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        if (subtitleText != null)
            subtitleText.setVisibility(View.GONE);
    }

    /**
     * Hides the controls after 5 s; in remote mode it returns early and they stay as they are.
     */
    public final void scheduleHideControls() {
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
        }
        if (playbackMode == PLAYBACK_MODE_REMOTE) {
            return;
        }
        hideControlsTimer = new Timer();
        hideControlsTimer.schedule(new HideControlsTask(), 5000);
    }

    public final void cancelHideControls() {
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
        }
    }

    /**
     * Cancels without clearing the field; onPause is the one that also sets it to null.
     */
    public final void cancelProgressTimer() {
        if (progressTimer != null)
            progressTimer.cancel();
    }

    /**
     * Toggles visibility of the play/pause area
     * @param visibility new visibility state
     */
    public final void setControlsVisible(boolean visibility) {

        // Hiding in portrait leaves the toolbar and overlay text in place; only landscape hides
        // them for full screen.
        ActionBar toolbar = getSupportActionBar();
        if (visibility) {
            // Show
            if (toolbar != null) {
                toolbar.show();
            }
            controllersView.setVisibility(View.VISIBLE);
            controlsVisible = true;
            castUpnpButton.setVisibility(View.VISIBLE);
        } else {
            // Hide
            if (! MediaUtils.isPortrait(this)) {    // Requiring full-screen
                if (toolbar != null) {
                    toolbar.hide();
                }
                hideOverlayViews();
            }
            controllersView.setVisibility(View.INVISIBLE);
            castUpnpButton.setVisibility(View.INVISIBLE);
            controlsVisible = false;
        }
    }

    /**
     * Whenever a Cast session is connected or connecting, the local controls and play circle are
     * hidden first, otherwise shown; the state then adjusts them. Playing and paused show the play
     * circle only with a session, buffering swaps the play/pause image for the spinner, idle
     * always shows the play circle and cover art and hides the controls and video, and any other
     * value keeps just the first settings.
     */
    public final void updateControlsForState(int state) {
        boolean present = castSession != null && (castSession.isConnected() || castSession.isConnecting());
        if (present) {
            controlsVisible = true;
        } else {
            controlsVisible = false;
        }
        controllersView.setVisibility(present ? View.GONE : View.VISIBLE);
        playCircleButton.setVisibility(present ? View.GONE : View.VISIBLE);
        switch (state) {
        default:
            return;
        case CURRENT_STATE_PLAYING:
            progressBar.setVisibility(View.INVISIBLE);
            playPauseImage.setVisibility(View.VISIBLE);
            playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
            playCircleButton.setVisibility(present ? View.VISIBLE : View.GONE);
            coverArt.setVisibility(View.GONE);
            break;
        case CURRENT_STATE_PAUSE:
            progressBar.setVisibility(View.INVISIBLE);
            playPauseImage.setVisibility(View.VISIBLE);
            playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
            playCircleButton.setVisibility(present ? View.VISIBLE : View.GONE);
            break;
        case CURRENT_STATE_BUFFERING:
            playPauseImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            break;
        case CURRENT_STATE_IDLE:
            playCircleButton.setVisibility(View.VISIBLE);
            controllersView.setVisibility(View.GONE);
            coverArt.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            break;
        }
    }

    /**
     * Local mode while playing or buffering hides the cover art and starts the hide timer; local
     * mode otherwise shows thumbnailUrl, which when null shows the video instead. Remote mode
     * shows the cover art and hides the controls.
     */
    public final void setPlaybackMode(int playbackMode) {
        this.playbackMode = playbackMode;
        if (playbackMode == PLAYBACK_MODE_LOCAL) {
            if (currentState == CURRENT_STATE_PLAYING
                    || currentState == CURRENT_STATE_BUFFERING) {
                // Already playing - hide the cover art
                showCoverArt(null);
                scheduleHideControls();
            } else {
                // Not playing yet - show the cover art
                cancelHideControls();
                showCoverArt(thumbnailUrl);
            }
        } else {
            // We're connected to remote - show cover art
            cancelHideControls();
            showCoverArt(thumbnailUrl);
            setControlsVisible(false);
        }
    }

    /**
     * Moves currentState: playing pauses; paused resumes locally or, in remote mode, connects the
     * Cast session and closes this activity; idle starts locally from startPosition or, in remote
     * mode, only connects and leaves the state idle. Buffering changes nothing here. An exception
     * in the remote resume shows an alert and returns before the controls are refreshed.
     */
    public final void togglePlayback() {
        cancelHideControls();
        switch (currentState) {
        case CURRENT_STATE_PLAYING:
            currentState = CURRENT_STATE_PAUSE;
            // The progress timer keeps running while paused.
            videoView.pause();
            break;
        case CURRENT_STATE_PAUSE:
            switch (playbackMode) {
            case PLAYBACK_MODE_LOCAL:
                int position = videoView.getCurrentPosition();
                Log.d(TAG, "starting position = " + String.valueOf(position));
                videoView.start();
                currentState = CURRENT_STATE_PLAYING;
                scheduleHideControls();
                startProgressTimer();
                setPlaybackMode(PLAYBACK_MODE_LOCAL);
                break;
            case PLAYBACK_MODE_REMOTE:
                try {
                    connectCastSession();
                    finish();
                } catch (Exception e) {
                    if (e instanceof RuntimeException) {

                    } else if (e instanceof IOException) {

                    }
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.oops)
                            .setMessage(getString(R.string.failed_to_perform_action))
                            .setPositiveButton(R.string.ok, new DismissClickListener())
                            .setIcon(R.drawable.ic_action_alerts_and_states_warning)
                            .create()
                            .show();
                    return;
                }
                break;
            }
            break;
        case CURRENT_STATE_IDLE:
            switch (playbackMode) {
            case PLAYBACK_MODE_LOCAL:
                // Ensure URL is set
                setVideoUrl(Uri.parse(getLocalContentUrl()));
                videoView.start();
                videoView.seekTo(startPosition);
                currentState = CURRENT_STATE_PLAYING;
                startProgressTimer();
                setPlaybackMode(PLAYBACK_MODE_LOCAL);
                break;
            case PLAYBACK_MODE_REMOTE:
                connectCastSession();
                break;
            }
            break;
        }
        // Reached on every path except the alert's early return.
        updateControlsForState(currentState);
    }

    /**
     * After the delay, on the main thread, hides the controls and adds immersive sticky
     * full-screen flags to the window's current ones, so the bars stay hidden until swiped back.
     */
    public final class HideControlsTask extends TimerTask {

        @Override
        public final void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(false);
                    final View decorView = getWindow().getDecorView();
                    int uiOptions = decorView.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiOptions);
                    setImmersive(true);
                    controlsVisible = false;
                }
            });
        }


    }

    @Override
    @SuppressLint("NewApi")
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();      // In case we're coming out of landscape when invisible
        }
        // Landscape goes full screen and portrait comes back out, matching what onCreate chose at
        // start.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(uk.org.dradafen.cast.castLocal.ptc.R.menu.player, menu);
        // The media route button is added only when setupCastController has set castContext.
        if (castContext != null) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        MenuController menuController = (MenuController) ((CastApplication) getApplication()).getIabProvider();
        // When handleCastCheckResult accepts this result, Cast is set up late and the menu is
        // rebuilt so onCreateOptionsMenu can add the route button now that castContext exists.
        if (requestCode == 123 && resultCode == 0 && castApplication.handleCastCheckResult(this, resultCode)) {
            setupCastController();
            invalidateOptionsMenu();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: views must be bound and castApplication set before loadIntentMedia, which
     * uses both, and mediaInfo must exist before the toolbar title is read from it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the DIDL and resource kept by onSaveInstanceState; loadIntentMedia replaces
            // them when the intent has extras.
            mediaDidl = savedInstanceState.getString("MediaDIDL");
            mediaResource = savedInstanceState.getString("MediaResource");
        }

        // upnpClient is started in onStart and stopped in onStop; listeners reach it through
        // registerListener.
        upnpClient = new UpnpController(this);
        deviceFinder = new DeviceFinder(this);

        setContentView(R.layout.player_activity);
        upnpConnection = new UpnpMediaHelper(this);
        videoView = (VideoView) findViewById(R.id.videoView1);

        // Text/title overlay
        titleText = (TextView) findViewById(R.id.textView1);
        scrubber = (ScrubberView) findViewById(R.id.scrubBar);
        descriptionText = (TextView) findViewById(R.id.textView2);
        descriptionText.setMovementMethod(new ScrollingMovementMethod());

        subtitleText = (TextView) findViewById(R.id.textView3);
        startTimeText = (TextView) findViewById(R.id.startText);
        endTimeText = (TextView) findViewById(R.id.endText);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        playPauseImage = (ImageView) findViewById(R.id.imageView2);
        audioButton = (ImageView) findViewById(R.id.imageAudio);
        subtitleButton = (ImageView) findViewById(R.id.imageSubtitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        controllersView = findViewById(R.id.controllers);
        subtitleOverlay = (TextView) findViewById(R.id.subtileText);
        containerView = findViewById(R.id.container);
        coverArt = (ImageView)findViewById(R.id.coverArtView);
        // Shared element transition name for the cover art
        ViewCompat.setTransitionName(coverArt, getString(R.string.transition_image));

        playCircleButton = (ImageButton)findViewById(R.id.play_circle);
        playCircleButton.setOnClickListener(new PlayCircleClickListener(this));

        castUpnpButton = (ImageButton)findViewById(R.id.cast_upnp);

        // Needed before loadIntentMedia, which reads the server port and the database through it.
        castApplication = (CastApplication) getApplication();

        // Check Google Play Services is available
        if (castApplication.checkCastAvailable(this)) {
            // Runs before loadIntentMedia so that castSession is known when the playback mode is
            // chosen.
            setupCastController();
        }

        videoView.setOnInfoListener(new MediaInfoListener(this));

        videoView.setOnErrorListener(new ErrorListener(this));
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));

        videoView.setOnTouchListener(new TouchListener(this));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        playPauseImage.setOnClickListener(new PlayClickListener(this));
        subtitleButton.setOnClickListener(new SubtitleTrackButtonListener(this));
        audioButton.setOnClickListener(new AudioTrackButtonListener(this));
        audioButton.setOnLongClickListener(new AudioMenuLongClickListener(this));
        castUpnpButton.setOnClickListener(new CastClickListener());
        castListener = new CastSessionListener(this);
        // Also picks the first playback mode and state through setPlaybackMode or the start path.
        loadIntentMedia(getIntent());

        MediaMetadata metaData = mediaInfo.getMetadata();
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is null for media that arrived as a plain network URL.
        myToolbar.setTitle(metaData.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        if (titleText != null) {
            updateVideoLayout(true);
        }
        if (scrubber != null) {
            // The scrubber drives seeking through timed steps, not through its progress events.
            scrubber.setOnSeekBarChangeListener(new SeekTrackingListener());
        }
        if (MediaUtils.isPortrait(this)) {
            // Video layout matches the screen width and a 16:9 height (0.5625 ~ 9/16)
            exitFullScreen();
        } else {   //landscape
            enterFullScreen();
        }
    }

    /**
     * While the scrubber is held, playback is paused and SeekTimerTask moves the video every 200
     * ms; on release the timer stops and, if the video was playing before, togglePlayback resumes
     * it.
     */
    public final class SeekTrackingListener implements SeekBar.OnSeekBarChangeListener {
        public Timer seekTimer;
        public boolean wasPlayingBeforeSeek = false;

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            cancelHideControls();
            // Remembered so release resumes only what was playing before the touch.
            wasPlayingBeforeSeek = (currentState == CURRENT_STATE_PLAYING);
            if (currentState == CURRENT_STATE_PLAYING) {
                currentState = CURRENT_STATE_PAUSE;
                playerState = PLAYER_STATE_PAUSED;
                videoView.pause();
            }
            // Any timer from an earlier touch is cancelled first so two never run together.
            if (seekTimer != null) {
                seekTimer.cancel();
                seekTimer = null;
            }
            seekTimer = new Timer();
            long initialDelay = 200;
            long period = 200;
            seekTimer.scheduleAtFixedRate(new SeekTimerTask(), initialDelay, period);
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            scheduleHideControls();
            if (seekTimer != null) {
                seekTimer.cancel();
                seekTimer = null;
            }
            if (wasPlayingBeforeSeek) {
                // currentState is PAUSE here, so togglePlayback resumes playback.
                togglePlayback();
            }
        }

    }

    /**
     * Hands the position to SaveViewPositionTask when the media has a mediaId or imdbId and either
     * the duration could be read or the position is not 0. Example: mediaId 42, imdbId empty,
     * position 0 while preparing gives duration -1, so nothing is saved.
     */
    @Override
    public final void onPause() {
        super.onPause();
        int position = videoView.getCurrentPosition();
        int duration = -1;
        // The duration is read only in these states; preparing and unknown states keep -1.
        switch (playerState) {
        default:
            break;
        case PLAYER_STATE_IDLE:
        case PLAYER_STATE_STOPPED_AND_READY:
        case PLAYER_STATE_PAUSED:
        case PLAYER_STATE_PLAYING:
        case PLAYER_STATE_STOPPED:
            duration = videoView.getDuration();
            break;
        }
        Log.d(TAG, "getDuration 1");
        if ((mediaId != -1 || !imdbId.isEmpty())
                && (duration != -1
                || position != 0)) {
            PlaybackState entry = new PlaybackState();
            entry.identifier = String.valueOf(mediaId);
            entry.mediaId = mediaId;
            if (!imdbId.isEmpty()) {
                entry.identifier = imdbId;
            }
            entry.position = position;
            entry.uri = videoUri;
            SaveViewPositionTask helper = new SaveViewPositionTask(this);
            helper.execute(entry);

        }
        // Only local playback is paused and its timers stopped; currentState becomes PAUSE so
        // togglePlayback can resume it later.
        if (playbackMode == PLAYBACK_MODE_LOCAL) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (hideControlsTimer != null) {
                hideControlsTimer.cancel();
            }
            videoView.pause();
            position = videoView.getCurrentPosition();
            currentState = CURRENT_STATE_PAUSE;
            updateControlsForState(currentState);
        }
        if (castContext != null) {
            // Pairs with the addSessionManagerListener call in onResume.
            castContext.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        }
}

    /**
     * Counts as granted only when at least one result came back and all are granted, so an empty
     * result list takes the denied path. Callbacks are found by request code; with none stored, or
     * a null runnable, nothing runs.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        boolean anyGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                anyGranted = true;
            } else {
                allGranted = false;
            }
        }
        PermissionCallbacks callbacks = permissionCallbacksMap.getOrDefault(requestCode, null);

        Runnable run;
        if (anyGranted && allGranted) {
            if (callbacks == null) return;
            run = callbacks.onGranted;
            if (run == null) return;
        } else {
            if (callbacks == null) return;
            run = callbacks.onDenied;
            if (run == null) return;
        }
        run.run();
    }

    /**
     * The session listener is added here and removed in onPause. The mode is chosen again from the
     * current session, and upnpConnection is rebuilt if onStop closed it.
     */
    @Override
    public final void onResume() {
        if (castContext != null) {
            castContext.getSessionManager().addSessionManagerListener(castListener, CastSession.class);
        }
        if (castSession != null && castSession.isConnected()) {
            setPlaybackMode(PLAYBACK_MODE_REMOTE);
        } else {
            setPlaybackMode(PLAYBACK_MODE_LOCAL);
        }
        if (upnpConnection == null)
            upnpConnection = new UpnpMediaHelper(this);
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // Only non-null values are saved, so onCreate reads null for the missing ones.
        if (mediaResource != null) {
            savedInstanceState.putString("MediaResource", mediaResource);
        }
        if (mediaDidl != null) {
            savedInstanceState.putString("MediaDIDL", mediaDidl);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with upnpClient.stop in onStop.
        upnpClient.start();
        if (upnpConnection == null) {
            upnpConnection = new UpnpMediaHelper(this);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        upnpClient.stop();
        // Closed here and rebuilt in onStart or onResume.
        if (upnpConnection != null) {
            upnpConnection.close();
            upnpConnection = null;
        }
    }

    @Override
    public final void onDestroy() {
        // Both timers are cancelled, and the UPnP connection is closed when onStop has not already
        // done so.
        cancelHideControls();
        cancelProgressTimer();
        if (upnpConnection != null) {
            upnpConnection.close();
            upnpConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the media now loaded.
        setIntent(intent);
        loadIntentMedia(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Unknown items are consumed without starting anything; home finishes with the
        // shared-element transition.
        switch (item.getItemId()) {
        default:
            return true;
        case android.R.id.home:
            ActivityCompat.finishAfterTransition(this);
            return true;
        case uk.org.dradafen.cast.castLocal.ptc.R.id.action_settings:
            intent = new Intent(this, CastPreference.class);
            break;
        case uk.org.dradafen.cast.castLocal.ptc.R.id.action_show_queue:
            intent = new Intent(this, QueueListViewActivity.class);
            break;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // The queue entry is shown only while a Cast session is connected.
        MenuItem item = menu.findItem(R.id.action_show_queue);
        item.setVisible(castSession != null && castSession.isConnected());
        return super.onPrepareOptionsMenu(menu);
    }
}
