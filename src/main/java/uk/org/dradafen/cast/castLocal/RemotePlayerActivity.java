/*
 * Hosts remote playback on a UPnP renderer. onCreate copies the launching intent's extras into
 * mediaExtras, builds an UpnpMediaController for the device named by udn and friendlyName, and
 * binds it to a StickyMediaController over the player view. The UpnpController is created before
 * anything else, since registerListener and unregisterListener forward to it, and it is started in
 * onStart and stopped in onStop. Closing the sticky controller releases it and drops the player
 * reference.
 */
package uk.org.dradafen.cast.castLocal;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import host.ActivityCastHost;

import app.media.StickyMediaController;

import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;
import uk.org.dradafen.cast.castLocal.upnp.UpnpController;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaController;

public class RemotePlayerActivity extends AppCompatActivity implements ActivityCastHost, StickyMediaController.CloseListener
    {
    public UpnpMediaController player;
    public UpnpController upnpController;

    /**
     * Created at field initialisation with this activity, before onCreate runs; it is only bound
     * to a player at the end of onCreate.
     */
    public StickyMediaController playbackController = new StickyMediaController(this);

    public View playerView;

    public MediaExtras mediaExtras = new MediaExtras();

    /**
     * Values read once from the intent in onCreate: udn, friendlyName, resource and media feed the
     * player constructor, and friendlyName, title and canSeek go to the bound controller.
     */
    public final class MediaExtras 
        {
        public String media;
        public boolean shouldStart;
        public int position;
        public String resource;
        public String friendlyName;
        public String title;
        public String udn;
        public boolean canSeek; // can the remote player seek
        }

    @Override
    public final void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        // Created first so that registerListener and unregisterListener have a target from here
        // on.
        upnpController = new UpnpController(this);

	    Bundle extras = getIntent().getExtras();
        // With no extras every field keeps its default, so the strings are null, position is 0 and
        // both flags are false.
        if (extras != null)
            {
            mediaExtras.media = extras.getString("media");
            mediaExtras.shouldStart = extras.getBoolean("shouldStart");
            mediaExtras.position = extras.getInt("position");
            mediaExtras.resource = extras.getString("resource");
            mediaExtras.friendlyName = extras.getString("friendlyName");
            mediaExtras.udn = extras.getString("udn");
            mediaExtras.title = extras.getString("title");
            mediaExtras.canSeek = extras.getBoolean("canSeek");
            }
        Log.d("RemotePlayerActivity", "Media " + String.valueOf(mediaExtras.media));
        Log.d("RemotePlayerActivity", "Resource " + String.valueOf(mediaExtras.resource));
        Log.d("RemotePlayerActivity", "Seek position " + String.valueOf(mediaExtras.position));
        Log.d("RemotePlayerActivity", "Should Start " + String.valueOf(mediaExtras.shouldStart));
        Log.d("RemotePlayerActivity", "udn " + String.valueOf(mediaExtras.udn));
        Log.d("RemotePlayerActivity", "title " + String.valueOf(mediaExtras.title));
        Log.d("RemotePlayerActivity", "friendly name " + String.valueOf(mediaExtras.friendlyName));
        setContentView(R.layout.activity_remote_player);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line before, which turns on the
        // up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playerView = findViewById(R.id.remotePlayerId);
        // Built only after setContentView, because bind needs the player view found in the layout
        // as well as this player.
        player = new UpnpMediaController(mediaExtras.udn, mediaExtras.friendlyName, this, mediaExtras.resource, mediaExtras.media);
        playbackController.bind(player, playerView, mediaExtras.friendlyName, mediaExtras.title, mediaExtras.canSeek);
    	}

    @Override
    public final void registerListener (ControlPointListener listener)
        {
        upnpController.addListener(listener);
        }

    @Override
    public final void onStart()
        {
        super.onStart();
        // The UPnP controller is started here and stopped in onStop, so it is active only while
        // the activity is started.
        upnpController.start();
        }

    @Override
    public final void onStop()
        {
        super.onStop();
        upnpController.stop();
        }

    @Override
    public final void unregisterListener (ControlPointListener listener)
        {
        upnpController.removeListener(listener);
        }

    @Override
    public final void onClose (StickyMediaController stickyMediaController)
        {
        // Releases the sticky controller and clears the player so this activity keeps no reference
        // to the closed session.
        stickyMediaController.release();
        player = null;
        }
    }
