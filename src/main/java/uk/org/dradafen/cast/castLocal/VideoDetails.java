/*
 * Edits a movie's stored details. onCreate reads a cast MediaInfo from the intent and fills the
 * title, subtitle, IMDb id and year fields from its metadata and custom data. It also sets up two
 * ThumbnailPanels whose seek bars pick start and end frames in milliseconds. Save copies the
 * fields and both positions into a MovieDetails, hands it to SaveMovieTask and finishes at once.
 * Get goes through GetMovieClickListener and SearchRunnable, and the chooser's result returns to
 * onActivityResult. Each panel owns a retriever guarded by its lock and a timer, and onDestroy
 * releases both.
 */
package uk.org.dradafen.cast.castLocal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import app.dalratec.data.VideoDetailsBinder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import details.MovieInfoFetcher;

import app.media.MediaUtils;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import uk.org.dradafen.cast.castLocal.ScrubberView.ScrubberView;
import uk.org.dradafen.cast.castLocal.ptc.R;

public class VideoDetails extends AppCompatActivity
    {
    /**
     * Snapshot of the form taken when Save is pressed and passed to SaveMovieTask; thumbPos0 and
     * thumbPos1 are frame positions in milliseconds.
     */
    public final class MovieDetails
        {
        public String name;
        public String plot;
        public String localPath;
        public String imdbId;
        public String year;
        public long id;
        public int thumbPos0;
        public int thumbPos1;

        public MediaUtils.ActorEntry[] artwork;
        }

    public EditText titleEdit;
    public EditText subtitleEdit;
    public EditText imdbEdit;
    public EditText yearEdit;
    public ThumbnailPanel startPanel;
    public ThumbnailPanel endPanel;
    /**
     * Handed to the save task as it stands; when it is null the task saves no actors.
     */
    public MediaUtils.ActorEntry[] artwork;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that constructs the
     * activity.
     */
    public final Handler uiHandler;

    public VideoDetails()
        {
        // the client instance is created but not kept
        new OkHttpClient();
        uiHandler = new Handler();
        }

	@Override
	public final void onCreate(Bundle savedInstanceState)
        {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        MediaInfo mediaInfo = intent.getParcelableExtra("media");

        // Each custom data key is optional: getString and getInt throw JSONException for a missing
        // key, and the default assigned just before is kept.
        String localContent = "";
        final JSONObject customData = mediaInfo.getCustomData();
        try {
            localContent = customData.getString("localContent");
        } catch (JSONException ignored) {}


        String imdbid = "";
        try {
            imdbid = customData.getString("imdbid");
        } catch (JSONException ignored) {}

        int thumbPos0 = 0;
        try {
            thumbPos0 = customData.getInt("thumbPos0");
        } catch (JSONException ignored) {}

        int thumbPos1 = 0;
        try {
            thumbPos1 = customData.getInt("thumbPos1");
        } catch (JSONException ignored) {}

        String title = "";
        MediaMetadata mediaMetadata = mediaInfo.getMetadata();
        title = mediaMetadata.getString(MediaMetadata.KEY_TITLE);

        String releaseYear = "";
        try {
            releaseYear = customData.getString("releaseYear");
        } catch (JSONException ignored) {}

        // -1 marks a media item with no _ID; the getInt result is widened to long.
        long dbid = -1;
        try {
            dbid = customData.getInt("_ID");
        } catch (JSONException ignored) {}

        View startView = findViewById(R.id.include);
        // Each panel opens its own retriever on the same local file and starts at its own saved
        // position.
        startPanel = new ThumbnailPanel(startView, mediaInfo, thumbPos0);
        View endView = findViewById(R.id.include2);
        endPanel = new ThumbnailPanel(endView, mediaInfo, thumbPos1);

        {
        final EditText titleText = (EditText)findViewById(R.id.txtTitle);
        titleText.setText(title);
        titleEdit = titleText;
        }

        {
        final EditText subtitleText = (EditText)findViewById(R.id.txtSubtitle);
        subtitleText.setText(mediaMetadata.getString(MediaMetadata.KEY_SUBTITLE));
        subtitleEdit = subtitleText;
        }

        {
        final EditText imdbText = (EditText)findViewById(R.id.txtIMDB);
        imdbEdit = imdbText;
        imdbText.setText (imdbid);
        }

        final Button saveButton = (Button)findViewById(R.id.btnSave);
        final Button cancelButton = (Button)findViewById(R.id.btnCancel);

        yearEdit = (EditText)findViewById(R.id.txtYear);
        yearEdit.setText(releaseYear);

        // Copied into finals so the anonymous save listener can capture them.
        final long movieId = dbid;
        final String moviePath = localContent;
        saveButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick (View v)
                {
                MovieDetails movieDetails = new MovieDetails();
                movieDetails.id = movieId;
                movieDetails.name = titleEdit.getText().toString();
                movieDetails.plot = subtitleEdit.getText().toString();
                movieDetails.localPath = moviePath;
                movieDetails.imdbId = imdbEdit.getText().toString();
                movieDetails.year = yearEdit.getText().toString();
                // Seek bar progress is the chosen frame time in milliseconds, the same unit as the
                // duration set as the bar's maximum.
                movieDetails.thumbPos0 = startPanel.seekBar.getProgress();
                movieDetails.thumbPos1 = endPanel.seekBar.getProgress();
                movieDetails.artwork = artwork;
                (new SaveMovieTask(VideoDetails.this)).execute(movieDetails);
                // finish runs straight after execute, so the save completes in the background
                // after the screen has closed.
                finish();
                }
            });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v) {
            finish();
        }
        });


        final Button getMovie = (Button)findViewById(R.id.btnGet);
        // The activity is passed twice: as the details screen whose fields are read and as the
        // activity that launches the chooser.
        getMovie.setOnClickListener( new GetMovieClickListener(VideoDetails.this, titleEdit, VideoDetails.this));

        final ImageButton imdbButton = (ImageButton)findViewById(R.id.buttonIMDB);
        imdbButton.setOnClickListener(new View.OnClickListener() 
            {
            @Override
            public void onClick(View v)
                {
                String filmId = imdbEdit.getText().toString();
                // An empty id opens nothing.
                if (!filmId.equals(""))
                    {
                    // Builds an http address on the IMDb host with the path title/<id> and opens
                    // it with whatever app handles ACTION_VIEW.
                    HttpUrl.Builder builder = new HttpUrl.Builder();
                    builder.scheme("http");
                    builder.host("imdb.com");
                    builder.addPathSegment("title");
                    builder.addPathSegment(filmId);
                    HttpUrl url = builder.build();

                	Intent intent = new Intent(Intent.ACTION_VIEW);
                	intent.setData (Uri.parse(url.toString()));
            		startActivity(intent);
                    }
                }
            });

		}

    /**
     * Both scrubber timers are cancelled, both retrievers released under their panel's lock and
     * the bitmaps cleared before super.onDestroy. The panel fields are set to null afterwards, so
     * any callback arriving later must not use them.
     */
    @Override
    public final void onDestroy()
        {
        ThumbnailPanel panel = startPanel;
        panel.progressTimer.cancel();
        panel.lock.lock();
        try { panel.retriever.release(); } catch (IOException e) { } finally { panel.lock.unlock(); }
        panel.imageView.setImageBitmap(null);
        panel = endPanel;
        panel.progressTimer.cancel();
        panel.lock.lock();
        try { panel.retriever.release(); } catch (IOException e) { } finally { panel.lock.unlock(); }
        panel.imageView.setImageBitmap(null);

        startPanel = null;
        endPanel = null;

        super.onDestroy();
        }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Only the chooser request started by SearchRunnable is handled here.
        if (requestCode == getResources().getInteger(R.integer.ID_GET_MOVIE))
            {
        	// Result code 1 is the chooser's success; any other code leaves the fields unchanged.
        	if (resultCode == 1)
                {
        		String imdbID = data.getStringExtra("imdbID");
        		imdbEdit.setText(imdbID);
        		titleEdit.setText(data.getStringExtra("Title"));
        		// The returned id and title are shown even when empty, but details are fetched
        		// only for a non-empty id.
        		if ((imdbID != null) && (imdbID.length() > 0))
                    {
                    new MovieInfoFetcher().fetch(imdbID, new VideoDetailsBinder(this));
                    }
        		}
            }
    	}

    /**
     * Picks one start or end frame. A seek bar spans the video's duration in milliseconds, a
     * scrubber moves that bar while held off centre, and an image view shows the decoded frame.
     * retriever is replaced when decoding fails, so later accesses go through lock.
     */
    public final class ThumbnailPanel implements SeekBar.OnSeekBarChangeListener
        {

        public MediaMetadataRetriever retriever;
        public final int startPosition;
        public final View view;
        public final SeekBar seekBar;
        public final ScrubberView scrubBar;
        public final ImageView imageView;
        public final String localPath;
        public final Context context;
        public final ReentrantLock lock;
        public final Timer progressTimer;
        /**
         * Video length in milliseconds. It stays 0 until the background load parses it, or when
         * parsing fails, and the scrubber does nothing while it is 0.
         */
        public int duration;

        /**
         * Frames are decoded on background threads and posted here so the image view is only
         * updated on the main looper.
         */
        public final Handler handler = new Handler(Looper.getMainLooper())
            {
            @Override
            public void handleMessage (Message inputMessage)
                {
                Bitmap b = (Bitmap)inputMessage.obj;
                imageView.setImageBitmap(b);
                }
            };

        /**
         * Runs on the timer thread every 500 ms after a 2 s delay. A scrubber value of 100 means
         * no motion, and the offset from 100 is divided by 100 and mapped through exp(2.2·|d|)−1,
         * so small offsets creep and large ones jump. At 150, d = 0.5, exp(1.1)−1 ≈ 2.0, giving a
         * step of about 1002 ms forward per tick; at 200 the step is about 4012 ms.
         */
        public final class ProgressTask extends TimerTask
            {
            @Override
            public void run()
                {
                double delta = scrubBar.getProgress();
                delta = (delta - 100.0) / 100.0;
                if ((duration > 0) && (delta != 0))
                    {
                    double secondDelta = Math.exp(Math.abs(delta) * 2.2) - 1.0;
                    delta = 500.0 * secondDelta * Math.signum(delta);
                    delta += seekBar.getProgress();
                    // Moving the seek bar fires onProgressChanged, which decodes the frame at the
                    // new position.
                    seekBar.setProgress((int)delta);
                    }
                }
            }

        public ThumbnailPanel (View view, MediaInfo mediaInfo, int startPosition)
            {
            this.view = view;
            JSONObject customData = mediaInfo.getCustomData();
            this.startPosition = startPosition;
            seekBar = (SeekBar) view.findViewById(R.id.seekBar);
            scrubBar = (ScrubberView) view.findViewById(R.id.scrubBar);
            context = view.getContext();
            lock = new ReentrantLock();

            progressTimer = new Timer();
            // Started before the video is loaded; the duration check in ProgressTask keeps it idle
            // until then.
            progressTimer.schedule(new ProgressTask(), 2000, 500);

            String localContent = "";
            try {
                localContent = customData.getString("localContent");
            } catch (JSONException ignored) {}
            localPath = localContent;


            // Assigned before the background load starts; later replacements happen only while
            // lock is held.
            retriever = new MediaMetadataRetriever();
            imageView = (ImageView) this.view.findViewById(R.id.imageView);

            (new AsyncTask<Void, Void, Boolean>()
                {

                @Override
                protected Boolean doInBackground (Void... params)
                    {
                    Log.d("VIDEODETAILS", "local content = " +localPath);
                    try
                        {
                        retriever.setDataSource(ThumbnailPanel.this
                                .view.getContext(), Uri.parse(localPath));
                        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try
                            {
                            // Integer.parseInt also throws NumberFormatException for a null value,
                            // so a file with no duration tag gives a duration of 0.
                            duration = Integer.parseInt(value);
                            }
                        catch (NumberFormatException e)
                            {
                            duration = 0;
                            }

                        seekBar.setMax(duration);
                        seekBar.setProgress(startPosition);
                        // Attached after setProgress so setting the start position queues no extra
                        // decode; the first frame is taken just below instead.
                        seekBar.setOnSeekBarChangeListener(ThumbnailPanel.this);


                        // Converts milliseconds to the microseconds getFrameAtTime expects; the
                        // long multiply keeps positions above 2,147,483 ms from overflowing int.
                        Bitmap b = retriever.getFrameAtTime(startPosition * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                        handler.obtainMessage(0, b).sendToTarget();
                        }
                    catch (RuntimeException e)
                        {
                        // If setDataSource fails, duration stays 0 and no listener is attached, so
                        // the panel stays blank and the scrubber idle.
                        Log.d("VIDEODETAILS", "No retriever " + e.getMessage());
                        }
                    return true;
                    }
                }).execute();
            }

        /**
         * Every change, whether from the user or from ProgressTask, starts one AsyncTask. execute
         * runs these tasks one after another on AsyncTask's serial executor, so frames are decoded
         * in the order they were requested.
         */
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
            (new AsyncTask<Integer, Void, Void>()
                {
                protected Void doInBackground(Integer... times)
                    {
                    for (int t : times)
                        {
                        Bitmap b = null;
                        lock.lock();
                        try
                            {
                            // OPTION_CLOSEST_SYNC returns the nearest sync frame rather than the
                            // exact frame taken for the first image.
                            b = retriever.getFrameAtTime(t * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            // A null frame is retried once with a freshly opened retriever; if the
                            // retry is also null, this position posts nothing.
                            if (b == null)
                                {
                                retriever.release();
                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(context, Uri.parse(localPath));
                                b = retriever.getFrameAtTime(t * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                }
                            }
                        catch (IllegalStateException | IllegalArgumentException | IOException e)
                            {
                            // After an IllegalStateException, or a file that cannot be reopened, the
                            // retriever is replaced so later positions can still decode. This
                            // position posts no frame.
                            try
                                {
                                retriever.release();
                                }
                            catch (Exception ignored)
                            {}

                            try
                                {
                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(context, Uri.parse(localPath));
                                }
                            catch (IllegalStateException | IllegalArgumentException ignored)
                            {}
                            }
                        finally
                            {
                            // Unlocked in finally so onDestroy can always take the lock to release
                            // the retriever.
                            lock.unlock();
                            }

                        // A position that yields no frame leaves the previous image in place.
                        if (b != null)
                            handler.obtainMessage(0, b).sendToTarget();
                        }
                    return null;
                    }
                }).execute(progress);
            }

        /**
         * Touch start and end need no action; progress changes alone drive decoding.
         */
        public void onStartTrackingTouch (SeekBar seekBar)
            {
            }

        public void onStopTrackingTouch (SeekBar seekBar)
            {
            }

        }

    }
