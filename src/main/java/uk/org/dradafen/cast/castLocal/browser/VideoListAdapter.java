/*
 * Shows a list of cast MediaInfo items as RecyclerView rows and fills in their thumbnails in the
 * background. setItems stores the list, starts a LoadMediaTask and requests a full redraw. The
 * task goes through the list under the database read lock, attaching thumbnails to each item, and
 * posts a NotifyItemRunnable through the handler so each row redraws. It stops early once items
 * refers to a different list. onBindViewHolder sets the text and thumbnail, and wires six click
 * listeners that all report to the host fragment.
 */
package uk.org.dradafen.cast.castLocal.browser;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import app.dalratec.data.DalratecDatabase;

import app.media.MediaUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

public final class VideoListAdapter extends RecyclerView.Adapter {
    public final VideoBrowserHost host;
    /**
     * Bound to the looper of the thread that constructs the adapter; runnables posted from the
     * background task run on that thread.
     */
    public final android.os.Handler handler = new android.os.Handler();
    public final CastApplication app;
    /**
     * Null counts as an empty list. setItems replaces the whole list, and the loader compares
     * lists by reference to detect a replacement.
     */
    public List<MediaInfo> items;

    /**
     * Captures the list being loaded so that the background task and NotifyItemRunnable can later
     * check whether it is still the adapter's current list.
     */
    public final class LoadRequest {
        public final VideoListAdapter adapter;
        public List<MediaInfo> mediaInfos;
        public CastApplication app;

        public LoadRequest(List<MediaInfo> mediaInfos, VideoListAdapter adapter, CastApplication app) {
            this.mediaInfos = mediaInfos;
            this.adapter = adapter;
            this.app = app;
        }
    }

    public final class LoadMediaTask extends AsyncTask<LoadRequest, Void, Void> {
        @Override
        public final Void doInBackground(LoadRequest... requests) {
            System.currentTimeMillis();

            for (LoadRequest req : requests) {
                DalratecDatabase database = DalratecDatabase.getInstance(req.app);
                // The read lock is held for the whole list and released in finally, even if
                // attaching thumbnails throws.
                database.readLock().lock();

                try {
                    SQLiteDatabase db = database.getReadableDatabase();
                    int position = 0;

                    for (MediaInfo item : req.mediaInfos) {
                        // Each item gets a fresh retriever holder, which is released before moving
                        // to the next item.
                        MediaUtils.RetrieverHolder holder = new MediaUtils.RetrieverHolder();
                        MediaUtils.attachThumbnails(item, req.app, db, holder);

                        // Stop when the adapter has been given a different list meanwhile
                        boolean listCurrent = req.mediaInfos == req.adapter.items;


                        if (listCurrent) {
                            // The position equals the item's index in mediaInfos, because the
                            // counter is incremented only after posting.
                            VideoListAdapter.this.handler.post(new NotifyItemRunnable(req, position));
                        } else {
                            // Released here because the break skips the normal release further
                            // down.
                            holder.releaseAndClear();
                            break;
                        }

                        position++;

                        holder.releaseAndClear();
                    }
                } finally {
                    database.readLock().unlock();
                }
            }

            return null;
        }
    }

    @Override
    public final int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public final long getItemId(int position) {
        // No stable IDs are provided, so RecyclerView cannot match rows across a full refresh by
        // ID.
        return RecyclerView.NO_ID;
    }

    public final void setItems(List<MediaInfo> list) {
        this.items = list;
        if(this.items != null) {
            // Each call starts its own task. An earlier task keeps running until its next per-item
            // check sees that items has changed.
            LoadRequest[] requests = new LoadRequest[]{new LoadRequest(list, this, this.app)};
            (new LoadMediaTask()).execute(requests);
        }

        // Rows redraw at once with whatever thumbnails already exist, and per-item refreshes
        // follow as the loader posts them.
        this.notifyDataSetChanged();
    }

    public VideoListAdapter(VideoBrowserHost host, CastApplication app) {
        this.host = host;
        this.app = app;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to RecyclerView, which adds it itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_row, parent, false);
        ImageView imageView = (ImageView) row.findViewById(R.id.imageView1);
        TextView titleView = (TextView) row.findViewById(R.id.textView1);
        TextView subtitleView = (TextView) row.findViewById(R.id.textView2);
        View menuButton = row.findViewById(R.id.menu);
        View editButton = row.findViewById(R.id.editMovie);
        View textContainer = row.findViewById(R.id.text_container);
        ImageView deleteButton = (ImageView) row.findViewById(R.id.deleteButton);
        ImageView hideButton = (ImageView) row.findViewById(R.id.hideButton);

        return new VideoViewHolder(row, imageView, textContainer, titleView, subtitleView, menuButton, editButton, deleteButton, hideButton);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final VideoViewHolder holder = (VideoViewHolder)viewHolder;
        // Only called for positions below getItemCount, which is 0 when items is null.
        MediaInfo info = this.items.get(position);
        MediaMetadata metadata = info.getMetadata();

        String thumb = null;
        // If the custom data lacks "localThumb1", the JSONException path leaves the thumbnail
        // string empty.
        try {
            thumb = info.getCustomData().getString("localThumb1");
        } catch(JSONException e) {
            thumb = "";
        }

        String title = metadata.getString(MediaMetadata.KEY_TITLE);
        holder.titleView.setText(title);

        String subtitle = metadata.getString(MediaMetadata.KEY_SUBTITLE);
        holder.subtitleView.setText(subtitle);

        if(metadata.hasImages()) {
            Log.d("VideoListAdapter", "Loading " + metadata.getImages().get(0).getUrl().toString());
        }

        Uri  local = Uri.parse(thumb);
        Log.d("VideoListAdapter", "Set image to " + thumb);

        new File(local.getPath());
        // Decodes the local thumbnail at 114 x 114, centre-cropped. dontAnimate skips Glide's
        // transition, so reused rows swap images without a fade.
        RequestBuilder<Drawable> req =  Glide
                .with(holder.thumbnail.getContext())
                .load(local)
                .centerCrop()
                .dontAnimate()
                .override(114, 114);

        req.into(holder.thumbnail);

        // New listeners are made on every bind to capture this row's MediaInfo; the position is
        // resolved only when a click happens.
        holder.editButton.setOnClickListener(
            new EditMovieClickListener(this, info, holder));

        holder.menuButton.setOnClickListener(
            new MenuClickListener(this, info, holder));

        holder.thumbnail.setOnClickListener(
            new ThumbnailClickListener(this, info, holder));

        holder.textContainer.setOnClickListener(
            new TextContainerClickListener(this, info, holder));

        holder.deleteButton.setOnClickListener(
            new DeleteClickListener(this, info, holder));

        holder.hideButton.setOnClickListener(
            new HideClickListener(this, info, holder));

        // The menu is only shown while a cast session is connected
        int menuVis = View.GONE;
        // Casting availability is checked first so CastContext is only used when casting is
        // available.
        if(this.app.castAvailable) {
            CastContext castContext = CastContext.getSharedInstance(this.app);
            CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
            // getCurrentCastSession returns null when no session exists, so both checks are needed
            // before showing the menu.
            if(castSession != null && castSession.isConnected()) {
                menuVis = View.VISIBLE;
            }
        }

        holder.menuButton.setVisibility(menuVis);
    }

    /**
     * Has no methods; the click listeners cast the host to VideoBrowserFragment to reach
     * onItemClick.
     */
    public interface VideoBrowserHost {
    }

    /**
     * Keeps each row's child views, looked up once in onCreateViewHolder, so binding does no
     * further view lookups.
     */
    public static final class VideoViewHolder extends RecyclerView.ViewHolder {
        public final View menuButton;
        public final View editButton;
        public final View textContainer;
        public final ImageView hideButton;
        public ImageView deleteButton;
        public ImageView thumbnail;
        public TextView titleView;
        public TextView subtitleView;

        /**
         * textContainer is the row's area with the title and subtitle.
         */
        public VideoViewHolder(View view, ImageView thumbnail, View textContainer, TextView titleView, TextView subtitleView, View menuButton, View editButton, ImageView deleteButton, ImageView hideButton) {
            super(view);
            this.thumbnail = thumbnail;
            this.textContainer = textContainer;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.menuButton = menuButton;
            this.editButton = editButton;
            this.deleteButton = deleteButton;
            this.hideButton = hideButton;
        }

        public static final int VISIBLE = View.VISIBLE;
    }
}
