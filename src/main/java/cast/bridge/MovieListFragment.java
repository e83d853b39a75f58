/*
 * Shows the movies that a MovieListLoader finds, in a MovieListAdapter, and turns each row's tap
 * into playback on a renderer, a download, or play in LocalPlayerActivity. onCreate builds the
 * UPnP helper, directory service and renderer finder and registers with the host and the
 * application, and onDestroy undoes those registrations and closes the player. A data change
 * naming "SEARCH" restarts loader 0, and each result replaces the adapter's list. Once a chosen
 * renderer's play action calls back, ResponseListener makes a UpnpMediaController on the main
 * thread and keeps a ShowControlsRunnable in shown, so onViewCreated can show the controls again
 * after the view is rebuilt.
 */
package cast.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;
import java.util.List;

import app.cast.movie.MediaInfoListener;
import app.cast.movie.MovieLookup;
import app.media.StickyMediaController;

import castcontrol.ResultCallback;

import host.ActivityCastHost;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;
import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;
import uk.org.dradafen.cast.castLocal.upnp.DeviceFinder;
import uk.org.dradafen.cast.castLocal.upnp.DirectoryService;
import uk.org.dradafen.cast.castLocal.upnp.PlayFromStartAction;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaController;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaHelper;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/**
 * The search results, a page of the main screen: the local and remote movies that match the
 * activity's filters (MovieListLoader), loaded again on "SEARCH". A row's cast button plays the
 * movie on a renderer, its download button fetches a remote one, and its thumbnail plays it here;
 * the sticky controller then drives the renderer.
 */
public class MovieListFragment extends Fragment implements MovieListAdapter.MovieActionListener,
        LoaderManager.LoaderCallbacks<List<MovieItem>>, CastApplication.DataListener, ControlPointListener,
        StickyMediaController.CloseListener {
    public UpnpMediaHelper upnpHelper;
    /**
     * Set by onConnected and cleared by onDisconnected and onReleased, so it is null whenever no
     * control point is connected.
     */
    public UpnpService.ControlPoint upnpService;
    public DirectoryService directoryService;
    /**
     * Its getDevices list at tap time fills the cast popup; an empty list shows the no-devices
     * toast instead.
     */
    public DeviceFinder renderers;
    /**
     * Set in onCreate and nulled in onDestroy; the runnable that ResponseListener posts checks it,
     * so a callback arriving after destroy makes no player.
     */
    public ActivityCastHost host;
    public MovieListAdapter adapter;
    /**
     * The sticky controller strip; null until onViewCreated, and while it is null ResponseListener
     * only stores shown without posting it.
     */
    public View controlsView;
    public final StickyMediaController mediaControls = new StickyMediaController(this);
    /**
     * At most one at a time: a new playback closes the previous controller, and onClose and
     * onDestroy close and clear it.
     */
    public UpnpMediaController player;
    /**
     * Shows the controls of the playback started last, again when the view is made again.
     */
    public ShowControlsRunnable shown;
    /**
     * Main-looper handler: ResponseListener may be called on any thread, so it posts all its field
     * and view changes here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (ActivityCastHost) requireActivity();
        upnpHelper = new UpnpMediaHelper(host);
        directoryService = new DirectoryService(host);
        renderers = new DeviceFinder(host);
        // Paired with unregisterListener(this) in onDestroy, which also removes the application
        // listener added next.
        host.registerListener(this);
        CastApplication.instance.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_with_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A new adapter each time the view is made; it stays empty until onLoadFinished hands it
        // the movies.
        adapter = new MovieListAdapter(this, CastApplication.instance);
        list.setAdapter(adapter);
        controlsView = view.findViewById(R.id.sticky_controller);
        if (shown != null) {
            shown.run();
        }
        // initLoader reuses loader 0 if it already exists, for example after the view is rebuilt,
        // and delivers its last result to the new adapter; only restartLoader in onDataChanged
        // forces a fresh load.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        // Only the strip's timer stops: the player keeps its connection for the view made again
        if (mediaControls.updateTimer != null) {
            mediaControls.updateTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registrations; host is nulled afterwards so pending posted runnables
        // stop early.
        CastApplication.instance.listeners.remove(this);
        upnpHelper.close();
        host.unregisterListener(directoryService);
        host.unregisterListener(renderers);
        host.unregisterListener(this);
        host = null;
        // The player is closed here and not in onDestroyView, so a rebuilt view can reuse it.
        if (player != null) {
            player.close();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged(String... which) {
        // which may name several tables; each "SEARCH" entry restarts loader 0, discarding any
        // load in progress. For example ("Movies", "SEARCH") restarts once.
        for (String table : which) {
            if (table.equals("SEARCH")) {
                LoaderManager.getInstance(this).restartLoader(0, null, this);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<List<MovieItem>> onCreateLoader(int id, Bundle args) {
        // id and args are ignored since loader 0 is the only one.
        return new MovieListLoader(requireActivity(), this);
    }

    @Override
    public void onLoadFinished(Loader<List<MovieItem>> loader, List<MovieItem> movies) {
        adapter.setMovies(movies);
    }

    @Override
    public void onLoaderReset(Loader<List<MovieItem>> loader) {
        // Empties the adapter when the loader's data stops being valid.
        adapter.setMovies(null);
    }

    /**
     * A row's button or thumbnail: cast picks a renderer, download fetches a remote movie, the
     * thumbnail plays the movie here.
     */
    public void onMovieAction(View view, final MovieItem item, int position) {
        int id = view.getId();
        if (id == R.id.action_cast) {
            ArrayList<DeviceFinder.Device> devices = renderers.getDevices();
            if (devices.isEmpty()) {
                Toast.makeText(requireContext(), R.string.no_upnp_devices, Toast.LENGTH_SHORT).show();
                return;
            }
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            // Pairs each popup item with its device so ItemMenuListener can map the chosen item
            // back; titles are friendlyName, so two renderers with the same name show as two items
            // told apart only by their entry.
            ArrayList<MenuEntry> entries = new ArrayList<>();
            for (DeviceFinder.Device device : devices) {
                MenuEntry entry = new MenuEntry();
                entry.device = device;
                entry.menuItem = popup.getMenu().add(device.friendlyName);
                entries.add(entry);
            }
            popup.setOnMenuItemClickListener(new ItemMenuListener(this, entries, item));
            popup.show();
        } else if (id == R.id.action_download) {
            MovieLookup lookup = MovieLookup.createLookup(requireActivity(), 2);
            lookup.fetchDidl(item.id, new DeviceDownloadCallback(this));
            lookup.release();
        } else if (id == R.id.deviceIcon) {
            final Activity activity = requireActivity();
            // The lookup kind follows item.isMovie(): 1 for movies, otherwise 2, the value the
            // download branch uses.
            MovieLookup lookup = MovieLookup.createLookup(activity, item.isMovie() ? 1 : 2);
            lookup.fetchMovie(item.id, new MediaInfoListener() {
                @Override
                public void onMediaInfo(MediaInfo mediaInfo) {
                    // A remote item with no media URL
                    if (mediaInfo == null) {
                        return;
                    }
                    // Started from the activity's own context, so no new-task flag is needed.
                    Intent intent = new Intent(activity, LocalPlayerActivity.class);
                    intent.putExtra("media", mediaInfo);
                    intent.putExtra("shouldStart", true);
                    ContextCompat.startActivity(activity, intent, null);
                }
            });
            lookup.release();
        }
    }

    @Override
    public void onClose(StickyMediaController stickyMediaController) {
        // Hides the strip, forgets shown so a rebuilt view does not show it again, and closes the
        // renderer connection.
        controlsView.setVisibility(View.GONE);
        shown = null;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    @Override
    public void onConnected(UpnpService.ControlPoint controlPoint) {
        upnpService = controlPoint;
    }

    @Override
    public void onDisconnected(UpnpService.ControlPoint controlPoint) {
        upnpService = null;
    }

    @Override
    public void onReleased() {
        upnpService = null;
    }

    /**
     * Told, once the chosen renderer is checked, to play the movie's DIDL there (none when
     * attaching to what it plays); then shows the controls. Called on any thread.
     */
    public final class ResponseListener implements ResultCallback {
        @Override
        public void playOnRemote(final String udn, final String friendlyName, final boolean canSeek, final String didl) {
            // Read once, so the null check below and the action use the same helper.
            UpnpMediaHelper helper = upnpHelper;
            // No DIDL means attaching to what the renderer already plays: nothing is parsed, uri
            // stays null and the title is empty.
            UpnpXmlParser.DidlItem movie = didl == null ? null : UpnpXmlParser.parseDidl(didl);
            // findMediaUrl may give null; with a DIDL but no URL, neither branch below runs, so
            // nothing plays and no controls appear.
            final String uri = movie == null ? null : movie.resources.findMediaUrl();
            final String title = movie == null ? "" : movie.title;
            // showControls only posts to the handler, so it can be run from this caller's thread
            // or from wherever PlayFromStartAction calls it.
            Runnable showControls = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (host == null) {
                                return;
                            }
                            // The old strip state is released and the old controller closed before
                            // the new one replaces them, so only one stays open.
                            mediaControls.release();
                            if (player != null) {
                                player.close();
                            }
                            player = new UpnpMediaController(udn, friendlyName, host, uri, didl);
                            // The controls name the renderer and show the movie's title
                            shown = new ShowControlsRunnable(MovieListFragment.this, player, friendlyName, title, canSeek);
                            // Before onViewCreated sets controlsView, shown is only stored, and
                            // onViewCreated runs it later.
                            if (controlsView != null) {
                                handler.post(shown);
                            }
                        }
                    });
                }
            };
            // Attaching shows the controls at once; otherwise the play action runs on the renderer
            // and calls showControls itself, and only if there is a URL and a connected helper.
            if (didl == null) {
                showControls.run();
            } else if (uri != null && helper != null && helper.controlPoint != null) {
                ActionInvoker.runOnDevice(helper.controlPoint, udn, new PlayFromStartAction(helper, uri, didl, 0, showControls));
            }
        }
    }
}
