package upnp.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cast.movie.MetadataCallback;
import app.cast.movie.MovieCastHelper;

import cast.bridge.DeviceDownloadCallback;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/**
 * The list of one browse level of the ShowController screen: the media servers, or the folders
 * and items of one server's folder. A row opens its folder or plays its item here
 * (PlayClickListener), its cast button plays the item on a renderer (BrowseMenuClickListener), and
 * a long press offers download or play (LongClickMenuListener).
 */
public final class BrowseAdapter extends RecyclerView.Adapter<BrowseAdapter.ItemHolder> {
    public final PlayerHost playerHost;
    public final Fragment parentFragment;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The UDN of the server browsed; null for the list of servers.
     */
    public final String uuid;
    public final Browser browser;
    public final ArrayList<Row> items = new ArrayList<>();

    public BrowseAdapter(ShowController host, String uuid) {
        playerHost = host;
        parentFragment = host;
        context = host.requireContext();
        this.uuid = uuid;
        browser = new Browser(this, host.renderers);
    }

    public void setItems(List<Row> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Plays the item on this device, in the local player.
     */
    public static void play(BrowseAdapter f, Row info) {
        UpnpXmlParser.DidlItem item = (UpnpXmlParser.DidlItem) info.didlObject;
        String uri = item.resources.findMediaUrl();
        // Not a video or a sound
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(f.context, LocalPlayerActivity.class);
        intent.putExtra("media", MovieCastHelper.buildMediaInfo(item));
        intent.putExtra("shouldStart", true);
        intent.putExtra("MediaResource", uri);
        ContextCompat.startActivity(f.context, intent, null);
    }

    /**
     * Downloads the item as the results page does (DeviceDownloadCallback): its full metadata is
     * read from the server, the movie is saved, and the file, named after the last segment of its
     * URL, is queued into the download directory.
     */
    public static void download(BrowseAdapter f, Row info) {
        ShowController host = (ShowController) f.playerHost;
        // The callback reads no results page.
        ActionInvoker.runOnDevice(host.controlPoint, f.uuid, new MetadataCallback(info.id, new DeviceDownloadCallback(null)));
    }

    /**
     * The item's media URL and its DIDL-Lite as its server gives it (BrowseMetadata), for a
     * renderer's SetAVTransportURI. Blocks; the metadata is empty when the server does not answer.
     */
    public UriPair getUris(Row info) {
        UpnpXmlParser.DidlItem item = (UpnpXmlParser.DidlItem) info.didlObject;
        String metadata = "";
        CpProxyUpnpOrgContentDirectory1 proxy = new CpProxyUpnpOrgContentDirectory1(info.device);
        try {
            metadata = proxy.syncBrowse(info.id, "BrowseMetadata", "*", 0, 0, "").getResult();
        } catch (ProxyError e) {
            Log.d("UPNP_Folders", "No metadata " + e.getMessage());
        } finally {
            proxy.dispose();
        }
        return new UriPair(item.resources.findMediaUrl(), metadata);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_upnpitem, parent, false);
        // Download and play here are on the long press
        row.findViewById(R.id.cloudIcon).setVisibility(View.GONE);
        row.findViewById(R.id.action_play).setVisibility(View.GONE);
        row.findViewById(R.id.action_download).setVisibility(View.GONE);
        ItemHolder holder = new ItemHolder(row);
        row.setOnClickListener(new PlayClickListener(this, holder));
        row.setOnLongClickListener(new LongClickMenuListener(this, holder));
        holder.castButton.setOnClickListener(new BrowseMenuClickListener(this, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Row info = items.get(position);
        holder.row = info;
        holder.title.setText(info.title);
        String icon = null;
        if (info.didlObject instanceof UpnpXmlParser.DidlItem) {
            icon = ((UpnpXmlParser.DidlItem) info.didlObject).albumArtUri;
            holder.castButton.setVisibility(View.VISIBLE);
        } else {
            holder.castButton.setVisibility(View.GONE);
        }
        com.bumptech.glide.Glide.with(holder.itemView).load(icon == null || icon.isEmpty() ? null : icon)
                .centerCrop().into(holder.icon);
    }

    /**
     * The renderers that the browser's items can be played on, by UDN.
     */
    public static final class Browser {
        public final BrowseAdapter owner;
        public final Map<String, Renderer> renderers;

        public Browser(BrowseAdapter owner, Map<String, Renderer> renderers) {
            this.owner = owner;
            this.renderers = renderers;
        }
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        public Row row;
        public final ImageView icon;
        public final TextView title;
        public final View castButton;

        public ItemHolder(View row) {
            super(row);
            icon = (ImageView) row.findViewById(R.id.deviceIcon);
            title = (TextView) row.findViewById(R.id.content);
            castButton = row.findViewById(R.id.action_cast);
        }
    }

    /**
     * A row: a server (a container with id "0") or a folder or item of the server device.
     */
    public static final class Row {
        public final UpnpXmlParser.DidlObject didlObject;
        public final CpDevice device;
        public final String id;
        public final String title;

        public Row(UpnpXmlParser.DidlObject didlObject, CpDevice device, String id, String title) {
            this.didlObject = didlObject;
            this.device = device;
            this.id = id;
            this.title = title;
        }
    }

    /**
     * A renderer, with its AVTransport proxy.
     */
    public static final class Renderer {
        public final String name;
        public final String udn;
        public final CpDevice device;
        public final CpProxyUpnpOrgAVTransport1 transport;

        public Renderer(String name, String udn, CpDevice device, CpProxyUpnpOrgAVTransport1 transport) {
            this.name = name;
            this.udn = udn;
            this.device = device;
            this.transport = transport;
        }
    }

    public static final class UriPair {
        public final String uri;
        public final String metadata;

        public UriPair(String uri, String metadata) {
            this.uri = uri;
            this.metadata = metadata;
        }
    }
}
