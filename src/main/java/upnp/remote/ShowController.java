/*
 * Keeps a stack of browse levels and shows the adapter of the last one. The first level lists the
 * servers from the bound control point, and each deeper level's adapter is made on first use and
 * filled by a Loader. The fragment registers with the host activity in onCreate and unregisters in
 * onDestroy. onConnected subscribes to device events, which keep a UDN map of renderers with
 * AVTransport proxies and redraw the server list through the main handler. A playback request
 * replaces the current UpnpMediaController and stores a ShowControllerRunnable, so the sticky
 * controller returns when the view is made again. Back pops a level, or at the first level passes
 * the press on.
 */
package upnp.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.media.StickyMediaController;

import host.ActivityCastHost;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ICpDeviceListListener;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;
import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaController;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/**
 * The media-server browser, a page of the main screen: the media servers, then a server's folders
 * level by level (BrowseSource, ContentDirectory BrowseDirectChildren), back going up a level, and
 * the sticky controller of the renderer that an item was last played on.
 */
public class ShowController extends Fragment
        implements PlayerHost, ControlPointListener, ICpDeviceListListener, StickyMediaController.CloseListener {
    /**
     * The levels opened, the servers first; the list shows the last.
     */
    public final ArrayList<BrowseLevel> levels = new ArrayList<>();
    /**
     * Set in onViewCreated.
     */
    public RecyclerView listView;
    public View controllerView;
    public final StickyMediaController controller = new StickyMediaController(this);
    public UpnpMediaController player;
    /**
     * Shows the controller of the playback started last, again when the view is made again.
     */
    public ShowControllerRunnable shown;
    public ActivityCastHost host;
    public UpnpService.ControlPoint controlPoint;
    /**
     * The renderers found, by UDN, with their AVTransport proxies; every level's Browser holds it.
     */
    public final ConcurrentHashMap<String, BrowseAdapter.Renderer> renderers = new ConcurrentHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Enabled only between onResume and onPause, so listView is set whenever it runs.
     */
    public final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // With levels [servers, A, B], back removes B and shows A's adapter; A's BrowseSource
            // keeps that adapter, so A is not loaded again.
            if (levels.size() > 1) {
                levels.remove(levels.size() - 1);
                listView.setAdapter(levels.get(levels.size() - 1).source.getAdapter());
            } else {
                // At the servers back leaves as it would without this page
                setEnabled(false);
                // The callback is disabled first so the dispatcher skips it and reaches the next
                // handler or the activity's default. It is enabled again only if the fragment is
                // still resumed.
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(isResumed());
            }
        }
    };

    public final Runnable showServers = new Runnable() {
        @Override
        public void run() {
            // Only the first level lists servers; before onViewCreated has made that level there
            // is no list to fill.
            BrowseAdapter list = levels.isEmpty() ? null : levels.get(0).source.adapter;
            // Read once so the null check and the loop see the same control point, since
            // onDisconnected may clear the field.
            UpnpService.ControlPoint cp = controlPoint;
            if (list == null) {
                return;
            }
            ArrayList<BrowseAdapter.Row> servers = new ArrayList<>();
            // With no control point the server list is emptied.
            if (cp != null) {
                for (CpDevice device : cp.servers.values()) {
                    UpnpXmlParser.DidlContainer root = new UpnpXmlParser.DidlContainer();
                    // Each server becomes a row for its root container, object id "0" in
                    // ContentDirectory, with the server's friendly name as title.
                    root.id = "0";
                    root.title = device.getAttribute("Upnp.FriendlyName").getValue();
                    servers.add(new BrowseAdapter.Row(root, device, root.id, root.title));
                }
            }
            list.setItems(servers);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (ActivityCastHost) requireActivity();
        host.registerListener(this);
        // Added with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, back);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_with_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (RecyclerView) view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        controllerView = view.findViewById(R.id.sticky_controller);
        // Levels outlive the view, so a view made again shows the level it last showed; only the
        // first creation adds the servers level.
        if (levels.isEmpty()) {
            levels.add(new BrowseLevel(null, null, null, new BrowseSource(null, null)));
        }
        listView.setAdapter(levels.get(levels.size() - 1).source.getAdapter());
        // Brings back the controller of the last playback on the new view.
        if (shown != null) {
            shown.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        back.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        back.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // Only the strip's timer stops: the player keeps its connection for the view made again
        if (controller.updateTimer != null) {
            controller.updateTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        host.unregisterListener(this);
        // With host null, a startPlayback task that runs after destruction does nothing.
        host = null;
        if (player != null) {
            player.close();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the controller of the renderer (udn, name) now playing uri; uri and didl are null
     * when attaching to what it plays. May be called on any thread.
     */
    public void startPlayback(final String udn, final String name, final String subtitle, final Boolean relTime,
                              final String uri, final String didl) {
        // All the work happens on the main thread, so player, shown and controller change in one
        // place whatever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (host == null) {
                    return;
                }
                // The old controller and player are released before the new player is made, so
                // only one UpnpMediaController is open at a time.
                controller.release();
                if (player != null) {
                    player.close();
                }
                player = new UpnpMediaController(udn, name, host, uri, didl);
                shown = new ShowControllerRunnable(ShowController.this, player, name, subtitle, relTime);
                // Without a view, shown is only stored, and onViewCreated runs it later.
                if (controllerView != null) {
                    handler.post(shown);
                }
            }
        });
    }

    @Override
    public void onClose(StickyMediaController stickyMediaController) {
        // Clearing shown keeps a view made again from bringing the strip back.
        controllerView.setVisibility(View.GONE);
        shown = null;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    @Override
    public void onConnected(UpnpService.ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        // addListener replays every known device through deviceAdded, which fills renderers and
        // redraws the servers.
        controlPoint.addListener(this);
        handler.post(showServers);
    }

    @Override
    public void onDisconnected(UpnpService.ControlPoint controlPoint) {
        controlPoint.removeListener(this);
        this.controlPoint = null;
        // Each renderer's proxy is disposed before the map is emptied; the list then redraws with
        // no servers.
        for (BrowseAdapter.Renderer renderer : renderers.values()) {
            renderer.transport.dispose();
        }
        renderers.clear();
        handler.post(showServers);
    }

    @Override
    public void onReleased() {
        // Removal from the controller ends use of the control point just as a disconnect would;
        // with none held nothing happens.
        UpnpService.ControlPoint cp = controlPoint;
        if (cp != null) {
            onDisconnected(cp);
        }
    }

    /**
     * Called on any thread.
     */
    @Override
    public void deviceAdded(CpDevice device) {
        // Events that arrive after onDisconnected see null and are dropped.
        UpnpService.ControlPoint cp = controlPoint;
        String udn = device.getUdn();
        if (cp == null) {
            return;
        }
        // Only one proxy is made per renderer UDN; a repeated addition keeps the existing one.
        if (cp.renderers.containsKey(udn) && !renderers.containsKey(udn)) {
            renderers.put(udn, new BrowseAdapter.Renderer(device.getAttribute("Upnp.FriendlyName").getValue(), udn,
                    device, new CpProxyUpnpOrgAVTransport1(device)));
        }
        // Only a server addition redraws the list; a renderer addition changes nothing on screen.
        if (cp.servers.containsKey(udn)) {
            handler.post(showServers);
        }
    }

    @Override
    public void deviceRemoved(CpDevice device) {
        // Any removal redraws the server list, renderer or not; a renderer's proxy is disposed as
        // it leaves the map.
        BrowseAdapter.Renderer renderer = renderers.remove(device.getUdn());
        if (renderer != null) {
            renderer.transport.dispose();
        }
        handler.post(showServers);
    }

    /**
     * What a level lists: the servers (udn null), or the children of object id on server udn.
     */
    public final class BrowseSource {
        public final String udn;
        public final String id;
        public BrowseAdapter adapter;

        public BrowseSource(String udn, String id) {
            this.udn = udn;
            this.id = id;
        }

        /**
         * The level's list, made and loaded the first time.
         */
        public BrowseAdapter getAdapter() {
            // Built once per level. The servers level is filled at once from the control point; a
            // server level gets a Loader run on that device, which posts its rows to the adapter
            // when browsing ends.
            if (adapter == null) {
                adapter = new BrowseAdapter(ShowController.this, udn);
                if (udn == null) {
                    showServers.run();
                } else {
                    ActionInvoker.runOnDevice(controlPoint, udn, new Loader(this));
                }
            }
            return adapter;
        }
    }

    /**
     * The first level is made with only its source set; its title, udn and id are null.
     */
    public static final class BrowseLevel {
        public final String title;
        public final String udn;
        public final String id;
        public final BrowseSource source;

        public BrowseLevel(String title, String udn, String id, BrowseSource source) {
            this.title = title;
            this.udn = udn;
            this.id = id;
            this.source = source;
        }
    }
}
