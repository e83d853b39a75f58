/*
 * Robolectric tests of LocalPlayerActivity, covering how it is started and how its playback
 * controls behave. It can be started with a library row's MediaInfo, with a picked file URI that
 * needs storage permission, with an external ACTION_VIEW of a content URI, or with media handed
 * back along with a start position. setUp writes a tiny video file into a temporary folder and
 * binds a UPnP service. libraryItem stores a movie row with a saved position and reads it back as
 * a MediaInfo through DidlMovieProvider. Most tests feed the VideoView's listeners a MediaPlayer
 * prepared from ShadowMediaPlayer media info, which puts durations, tracks, completion and errors
 * under the test's control. tearDown ends any activity the test started, drops the database
 * instance and tears down Glide.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.waitFor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.MediaInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.cast.movie.DidlMovieProvider;
import app.dalratec.data.DalratecDatabase;
import testutil.TestHelper;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.PlayServicesShadow;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/** The local player, started with the intents of the library list and of the main screen's pick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class) // a phone with Play services: casting is available
public class LocalPlayerActivityTest {
    /**
     * The folder and the video written into it are deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CastApplication app;
    private File video;
    /**
     * This is set only by tests that build an activity; tearDown checks for null before destroying
     * it.
     */
    private ActivityController<LocalPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = (CastApplication) RuntimeEnvironment.getApplication();
        video = temp.newFile("Night Walk.mp4");
        // The served-file test compares these exact eight bytes with what the app's web server
        // returns.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // binding hands over the UPnP service's binder (its control point is not started)
        TestHelper.bindUpnp(Robolectric.buildService(UpnpService.class).get());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DalratecDatabase.instance = null;
        Glide.tearDown();   // the cover art loader's threads
    }

    /** A library row as the library list hands it to the player. */
    private MediaInfo libraryItem(String imdbId, int savedPosition) {
        // The returned row id selects this movie again in the queryMovies call below.
        long movieId = TestHelper.movie(video, "Night Walk", imdbId, 1);
        SQLiteDatabase db = DalratecDatabase.getInstance(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ImdbId", imdbId);
        values.put("Position", savedPosition);
        // An ImdbMovieView row keyed by the IMDB id holds the resume position; with 65000, the
        // player later starts at 65000 ms.
        db.insert("ImdbMovieView", null, values);
        // The filter selects only this movie, and get(0) takes the single MediaInfo built from its
        // row.
        return DidlMovieProvider.queryMovies(" t2._id = ?", new String[] {String.valueOf(movieId)}).get(0);
    }

    /** VideoBrowserFragment's thumbnail click. */
    private LocalPlayerActivity openLibraryItem(MediaInfo item) {
        Intent intent = new Intent(app, LocalPlayerActivity.class);
        intent.putExtra("media", item);
        // With shouldStart false, the player loads the video but waits for the play button, as
        // libraryItemPlaysFromItsResumePoint shows.
        intent.putExtra("shouldStart", false);
        controller = Robolectric.buildActivity(LocalPlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** MainActivity.startControllersAct. */
    private LocalPlayerActivity openPicked(Uri uri) {
        Intent intent = new Intent(app, LocalPlayerActivity.class);
        intent.setData(uri);
        // The main screen sends a null "media" extra, so the data URI is the only source the
        // player has.
        intent.putExtra("media", (Bundle) null);
        controller = Robolectric.buildActivity(LocalPlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** Waits until the AsyncTasks queued so far (serial executor) have run. */
    private static void drainAsyncTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down
        // only after every task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Idling the main looper then runs the results those tasks posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void libraryItemPlaysFromItsResumePoint() {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 65000));
        ShadowVideoView video = shadowOf(activity.videoView);
        assertEquals(Uri.fromFile(this.video).toString(), video.getVideoURIString());
        assertEquals("Night Walk", activity.titleText.getText().toString());

        // Pressing play starts the video at the saved 65000 ms.
        activity.findViewById(R.id.play_circle).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(65000, activity.videoView.getCurrentPosition());
    }

    @Test
    public void pickedFileWaitsForStorageAndIsServed() throws Exception {
        waitFor(() -> app.webServer != null); // the served URL takes its port: 8181 until then
        LocalPlayerActivity activity = openPicked(Uri.fromFile(video));
        // For a file URI the activity first asks for storage permission and sets no video until it
        // is answered.
        assertEquals(LocalPlayerActivity.PERMISSIONS_REQUEST_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(activity.videoView).getVideoURIString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the callback is called by hand with
        // a grant.
        activity.onRequestPermissionsResult(LocalPlayerActivity.PERMISSIONS_REQUEST_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(activity.videoView).getVideoURIString() != null);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(activity.videoView).getVideoURIString());
        assertEquals("Night Walk", activity.titleText.getText().toString());
        // remote players fetch the file from the app's server
        try (InputStream in = new URL(activity.mediaInfo.getContentId()).openStream()) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void externalViewOfContentPlaysWithoutStorageRequest() {
        // The title is derived from the last path segment: "Night%20Walk.mp4" decodes to "Night
        // Walk.mp4", and the extension is dropped.
        Uri uri = Uri.parse("content://media.example/videos/Night%20Walk.mp4");
        controller = Robolectric.buildActivity(LocalPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")).setup();
        LocalPlayerActivity activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(uri.toString(), shadowOf(activity.videoView).getVideoURIString());
        // Playing the content URI also takes a persistable permission on it, so it appears among
        // the persisted permissions.
        assertEquals(uri, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Night Walk", activity.titleText.getText().toString());
    }

    @Test
    public void handedOverMediaStartsAtTheFirstFrame() throws Exception {
        // as the media server screen hands a video back to this device
        Intent intent = new Intent(app, LocalPlayerActivity.class);
        intent.putExtra("media", libraryItem("tt0000001", 0));
        intent.putExtra("shouldStart", true);
        // A startPosition of 30000 overrides the saved position of 0 and is applied once the first
        // frame renders.
        intent.putExtra("startPosition", 30000);
        controller = Robolectric.buildActivity(LocalPlayerActivity.class, intent).setup();
        LocalPlayerActivity activity = controller.get();
        // VideoView keeps its info listener in a private field with no shadow getter, so the field
        // is read by reflection and called to signal that rendering has started.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(activity.videoView, "mOnInfoListener");
        info.onInfo(preparedPlayer(new ShadowMediaPlayer.MediaInfo(120000, 0)), MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The seek and start that follow rendering are posted to the main looper, so the looper is
        // idled before the position is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, activity.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(activity.videoView).getCurrentVideoState());
    }

    @Test
    public void deniedStorageLeavesTheFileUnopened() throws Exception {
        LocalPlayerActivity activity = openPicked(Uri.fromFile(video));
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(LocalPlayerActivity.PERMISSIONS_REQUEST_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        drainAsyncTasks();
        assertTrue(activity.permissionDenied);
        assertNull(shadowOf(activity.videoView).getVideoURIString());
    }

    /** A player the test makes for the video: Robolectric's media player, plus the tracks it reports. */
    static final class TrackPlayer extends MediaPlayer {
        /**
         * Empty by default, so a player whose test sets no tracks reports none.
         */
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[0];
        /**
         * Records each selectTrack index in call order, so tests can check which tracks the
         * activity picked.
         */
        final List<Integer> selected = new ArrayList<>();
        /**
         * Captured so that the test can push subtitle text through the same listener the activity
         * registered.
         */
        MediaPlayer.OnTimedTextListener timedTextListener;

        @Override
        public MediaPlayer.TrackInfo[] getTrackInfo() {
            return tracks;
        }

        @Override
        public void selectTrack(int index) {
            selected.add(index);
        }

        @Override
        public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
            timedTextListener = listener;
        }
    }

    /**
     * TrackInfo has no public constructor, so one is built by reflection from a type and a
     * subtitle format carrying the language, which the audio toast shows as "fra".
     */
    private static MediaPlayer.TrackInfo track(int type, String language) {
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ReflectionHelpers.ClassParameter.from(int.class, type),
                ReflectionHelpers.ClassParameter.from(MediaFormat.class, MediaFormat.createSubtitleFormat("text/vtt", language)));
    }

    private TrackPlayer preparedPlayer(ShadowMediaPlayer.MediaInfo info) throws Exception {
        // ShadowMediaPlayer needs media info registered for the data source before prepare() can
        // succeed; here 120000 ms gives a two-minute video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)), info);
        TrackPlayer player = new TrackPlayer();
        player.setDataSource(app, Uri.fromFile(video));
        player.prepare();
        return player;
    }

    @Test
    public void playPauseProgressAndControlsHiding() throws Exception {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(preparedPlayer(new ShadowMediaPlayer.MediaInfo(120000, 0)));
        // A duration of 120000 ms is shown as minutes and seconds, "02:00".
        assertEquals("02:00", activity.endTimeText.getText().toString());

        activity.playPauseImage.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(activity.videoView).getCurrentVideoState());
        // A seek while playing must reach the seek bar through the activity's periodic progress
        // update, so the test polls for 42000.
        activity.videoView.seekTo(42000);   // the video plays on
        waitFor(() -> activity.seekBar.getProgress() == 42000);
        assertEquals("00:42", activity.startTimeText.getText().toString());
        // the controls hide after 5 s of playing
        waitFor(() -> activity.controllersView.getVisibility() == View.INVISIBLE);

        activity.playPauseImage.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.videoView).getCurrentVideoState());
    }

    @Test
    public void seekBarAndScrubberMoveThePlayback() throws Exception {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(preparedPlayer(new ShadowMediaPlayer.MediaInfo(120000, 0)));
        shadowOf(activity.videoView).setDuration(120000);
        activity.findViewById(R.id.play_circle).performClick();

        SeekBar.OnSeekBarChangeListener bar = shadowOf(activity.seekBar).getOnSeekBarChangeListener();
        // This simulates a drag: touch starts, progress moves to 30000, and touch ends; the video
        // seeks only when tracking stops, then keeps playing.
        bar.onStartTrackingTouch(activity.seekBar);
        activity.seekBar.setProgress(30000);
        bar.onStopTrackingTouch(activity.seekBar);
        assertEquals(30000, activity.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(activity.videoView).getCurrentVideoState());

        // held right of centre, the scrubber jogs forward every 200 ms, about 4 s a step at the end
        activity.scrubber.setProgress(200);
        // Holding the scrubber pauses playback while it jogs.
        activity.scrubber.onStartTrackingTouch(activity.scrubber);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.videoView).getCurrentVideoState());
        // Starting from 30000, at least one forward step of about 4 s reaches 34000.
        waitFor(() -> activity.videoView.getCurrentPosition() >= 34000);
        activity.scrubber.onStopTrackingTouch(activity.scrubber);
        assertEquals(ShadowVideoView.START, shadowOf(activity.videoView).getCurrentVideoState());
        // On release playback resumes and the scrubber springs back to its centre value of 100.
        assertEquals(100, activity.scrubber.getProgress());
    }

    @Test
    public void landscapeIsFullScreen() {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same activity object survives the change, so it handles the rotation itself instead
        // of being recreated.
        assertSame(activity, controller.get());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, activity.titleText.getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, activity.titleText.getVisibility());
    }

    @Test
    public void audioAndSubtitleTracks() throws Exception {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        TrackPlayer player = preparedPlayer(new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The track indices run from 0 to 4: 1 and 2 are the audio tracks, and 3 and 4 are the
        // text tracks.
        player.tracks = new MediaPlayer.TrackInfo[] {
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "fra"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "eng"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "deu")};
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(player);
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(activity.videoView, "mOnInfoListener");
        info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.VISIBLE, activity.audioButton.getVisibility());
        assertEquals(View.VISIBLE, activity.subtitleButton.getVisibility());

        // A click moves to the next audio track, index 2, and toasts its index and language as "2
        // : fra".
        activity.audioButton.performClick();
        assertEquals(List.of(2), player.selected);
        assertEquals("2 : fra", ShadowToast.getTextOfLatestToast());

        // A long click lists only the two audio tracks in a popup; picking row 0 selects track
        // index 1.
        activity.audioButton.performLongClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(List.of(2, 1), player.selected);

        // The subtitle button selects track 4, the "deu" text track.
        activity.subtitleButton.performClick();
        assertEquals(List.of(2, 1, 4), player.selected);

        // Subtitle text is posted to the main thread, so the looper is idled before the overlay is
        // read.
        player.timedTextListener.onTimedText(player, new TimedText("Bonjour", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bonjour", activity.subtitleOverlay.getText().toString());
    }

    @Test
    public void pauseSavesTheResumePointAndFrame() throws Exception {
        MediaInfo item = libraryItem("tt0000001", 0);
        // The "_ID" custom-data value is the library row id, which names the cached frame file.
        long movieId = item.getCustomData().getInt("_ID");
        // The frame time is in microseconds: 42000 ms times 1000, the position that pause saves.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(video), 42000L * 1000, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        List<String> changed = new ArrayList<>();
        // Each change notification adds the names of the changed tables; "MovieView" appearing
        // shows that the save has finished.
        app.addListener(tables -> changed.addAll(Arrays.asList(tables)));
        LocalPlayerActivity activity = openLibraryItem(item);
        activity.findViewById(R.id.play_circle).performClick();
        activity.videoView.seekTo(42000);

        controller.pause();
        waitFor(() -> changed.contains("MovieView"));
        SQLiteDatabase db = DalratecDatabase.getInstance(app).getReadableDatabase();
        assertEquals(42000, LocalPlayerActivity.loadSavedPosition(db, movieId, "tt0000001"));
        assertTrue(new File(app.getCacheDir(), "thumb_" + movieId + "_current.jpg").isFile());
        // Resuming again lets tearDown's pause, stop and destroy run from a resumed state.
        controller.resume();
    }

    @Test
    public void videoPlayedToTheEndReturnsToTheIdleScreen() throws Exception {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        // The media lasts 2000 ms, so idling the looper for 2 s plays it to the end; the
        // VideoView's completion listener receives that end.
        TrackPlayer player = preparedPlayer(new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.setOnCompletionListener(shadowOf(activity.videoView).getOnCompletionListener());
        activity.findViewById(R.id.play_circle).performClick();
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LocalPlayerActivity.CURRENT_STATE_IDLE, activity.currentState);
        assertEquals(View.VISIBLE, activity.playCircleButton.getVisibility());
    }

    @Test
    public void fileThatFailsToPlayShowsTheErrorDialog() throws Exception {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // An error at 1000 ms with the extra code MEDIA_ERROR_TIMED_OUT is expected to bring up
        // the load-timeout message.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        TrackPlayer player = preparedPlayer(info);
        player.setOnErrorListener(shadowOf(activity.videoView).getOnErrorListener());
        activity.findViewById(R.id.play_circle).performClick();
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The null check gives a plain mismatch if no dialog appeared, rather than a
        // NullPointerException.
        assertEquals(app.getString(R.string.video_error_media_load_timeout),
                ShadowAlertDialog.getLatestAlertDialog() == null ? null
                        : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(ShadowVideoView.STOP, shadowOf(activity.videoView).getCurrentVideoState());
    }

    @Test
    public void metadataOfAPickedFileShowsItsPoster() throws Exception {
        // the frame kept when media without a library id was last left
        File current = new File(app.getCacheDir(), "thumb_-1_current.jpg");
        Files.write(current.toPath(), new byte[] {1});
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LocalPlayerActivity activity = openPicked(Uri.fromFile(video));
        // The cached frame is looked up in the background, so the test waits for thumbnailUrl.
        waitFor(() -> activity.thumbnailUrl != null);
        assertEquals(Uri.fromFile(current).toString(), activity.thumbnailUrl);
        assertEquals(View.VISIBLE, activity.coverArt.getVisibility());
        // The cast metadata points its image at the app server's /thumbs/ path for the same file
        // name.
        assertTrue(activity.mediaInfo.getMetadata().getImages().get(0).getUrl().toString().endsWith("/thumbs/thumb_-1_current.jpg"));
    }

    @Test
    public void upnpButtonWithNoRenderersSaysSo() throws Exception {
        LocalPlayerActivity activity = openLibraryItem(libraryItem("tt0000001", 0));
        // No renderers are known because the bound UPnP service's control point is not started.
        activity.castUpnpButton.performClick();
        assertEquals(app.getString(R.string.no_upnp_devices), ShadowToast.getTextOfLatestToast());
    }
}
