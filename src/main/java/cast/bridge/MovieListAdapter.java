/*
 * Shows MovieItem rows in a RecyclerView and routes taps on each row to the host. setMovies swaps
 * the list and starts an UpdateTask. Holding the database read lock, the task posts one
 * NotifyItemRunnable per row to the adapter's Handler. The task and each runnable compare the
 * request's list with the adapter's current list by reference, so work for a replaced list stops
 * or does nothing. onCreateViewHolder inflates a row and caches the two download icons, and
 * onBindViewHolder fills in title, icons and thumbnail and attaches fresh click listeners.
 */
package cast.bridge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dalratec.data.DalratecDatabase;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

import java.io.File;
import java.util.List;

public final class MovieListAdapter extends RecyclerView.Adapter {
    public final CastApplication app;
    // Pairs a list of movies with its adapter so that updates for a replaced list are skipped
    public final class UpdateRequest {
        public List<MovieItem> movies;
        public final MovieListAdapter adapter;
        public CastApplication app;
        public UpdateRequest(List<MovieItem> movies, MovieListAdapter adapter, CastApplication app)
        {
            this.movies = movies;
            this.adapter = adapter;
            this.app = app;
        }
    }

    public final class UpdateTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params)
        {
            // The cast works because setMovies passes an UpdateRequest[] itself as the varargs
            // array; an array built as Object[] would throw ClassCastException.
            UpdateRequest[] requests = (UpdateRequest[]) params;
            for (UpdateRequest r : requests)
            {
                DalratecDatabase dalratecDB = DalratecDatabase.getInstance(r.app);
                dalratecDB.readLock().lock();
                try
                {
                    // The return value is unused; the call opens the database if it is not open
                    // yet.
                    dalratecDB.getReadableDatabase();
                    int i = 0;
                    // Positions count up from 0, so a three-row list posts positions 0, 1 and 2.
                    for (MovieItem m : r.movies)
                    {
                        if (r.movies != r.adapter.movies)
                        {
                            // List has been replaced - abort
                            break;
                        }
                        // notifyItemChanged must run on the Handler's thread, not this background
                        // one. The runnable checks the list again because setMovies may run before
                        // it does.
                        handler.post(new NotifyItemRunnable(r, i++));
                    }
                }
                finally
                {
                    dalratecDB.readLock().unlock();
                }
            }
            return null;
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the adapter, so posted runnables
     * run there.
     */
    public final Handler handler = new Handler();

    /**
     * Declared as the empty MovieActionListener, but each click listener casts it to
     * MovieListFragment.
     */
    public final MovieActionListener host;
    public List<MovieItem> movies;

    // Cached drawables, loaded when the first view is created
    public Drawable downloadIcon;
    public Drawable greyDownloadIcon;


    @Override
    public int getItemCount()
    {
        return (movies == null ? 0 : movies.size());
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports NO_ID, so items have no stable ids.
        return RecyclerView.NO_ID;
    }

    public interface MovieActionListener {
    }

    /**
     * Call on the main thread, since AsyncTask.execute and notifyDataSetChanged both require it. A
     * null list shows as empty and starts no task.
     */
    public void setMovies(List<MovieItem> movies)
    {
        this.movies = movies;

        if (movies != null)
        {
            // The movies field is set first, so the task's reference check passes until the next
            // setMovies call.
            new UpdateTask().execute(new UpdateRequest[] { new UpdateRequest(movies, this, app) });
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        MovieViewHolder viewHolder = (MovieViewHolder) holder;
        MovieItem m = movies.get(position);
        viewHolder.title.setText(m.title);

        // Set local copy action buttons
        if (m.isMovie())
        {
            // Local copy
            viewHolder.cloudIcon.setVisibility(View.GONE);
            // Local movies need no download, so the button is disabled and shown grey.
            viewHolder.downloadButton.setEnabled(false);
            // Icons change only when both drawables are cached; onCreateViewHolder loads them
            // before any row can be bound.
            if ((greyDownloadIcon != null) && (downloadIcon != null))
            {
                viewHolder.downloadButton.setImageDrawable(greyDownloadIcon);
            }
        }
        else
        {
            viewHolder.cloudIcon.setVisibility(View.VISIBLE);
            viewHolder.downloadButton.setEnabled(true);
            if ((greyDownloadIcon != null) && (downloadIcon != null))
            {
                viewHolder.downloadButton.setImageDrawable(downloadIcon);
            }
        }

        String thumbPath  = m.imageUri;

        Uri albumArtUri = Uri.parse(thumbPath);
        Log.d("VideoListAdapter", "Set image to " + thumbPath);
        File cacheFile;
        cacheFile = new File(albumArtUri.getPath());

        // Glide loads the path asynchronously into a 114 by 114 centre crop with no fade; a local
        // movie without thumbnails passes an empty path.
        com.bumptech.glide.Glide.with(viewHolder.itemView).load(thumbPath).centerCrop().dontAnimate()
                .override(114, 114).into(viewHolder.deviceIcon);

        // Listeners are replaced on each bind so that a recycled holder reports its new movie. The
        // holder is passed so that the position is read at tap time.
        viewHolder.deviceIcon.setOnClickListener(new IconClickListener(this, m, viewHolder));
        viewHolder.castButton.setOnClickListener(new CastClickListener(this, m, viewHolder));
        viewHolder.downloadButton.setOnClickListener(new DownloadClickListener(this, m, viewHolder));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();

        // Initialise cachedDrawables here because context available
        if (greyDownloadIcon == null) {
            // Both drawables load together, so testing greyDownloadIcon alone tells whether the
            // cache is filled.
            greyDownloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_download2_grey);
            downloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_download2);
        }
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_upnpitem, parent, false);
        ImageView deviceIcon = (ImageView) rootView.findViewById(R.id.deviceIcon);
        TextView title = (TextView) rootView.findViewById(R.id.content);
        ImageView cloudIcon = (ImageView) rootView.findViewById(R.id.cloudIcon);
        ImageButton actionPlay = (ImageButton) rootView.findViewById(R.id.action_play);
        ImageButton actionDownload = (ImageButton) rootView.findViewById(R.id.action_download);
        ImageButton actionCast = (ImageButton) rootView.findViewById(R.id.action_cast);
        View actionButtons = rootView.findViewById(R.id.action_buttons);
        // Argument order matters: action_cast fills the holder's castButton slot, and action_play
        // is looked up but not passed on.
        return new MovieViewHolder(rootView, deviceIcon, cloudIcon, title, actionDownload, actionCast, actionButtons);
    }

    /**
     * getItemViewType is not overridden, so every row has view type 0, matching VIEW_TYPE.
     */
    public static final class MovieViewHolder extends RecyclerView.ViewHolder
    {
        public static final int VIEW_TYPE = 0;
        /**
         * Hides ViewHolder's own itemView field; both refer to rootView.
         */
        public final View itemView;
        public ImageView deviceIcon;
        public final ImageView cloudIcon;
        public TextView title;
        public final ImageButton castButton;
        public final ImageButton downloadButton;

        public MovieViewHolder(View rootView, ImageView deviceIcon, ImageView cloudIcon, TextView title,
                ImageButton downloadButton, ImageButton castButton, View actionButtons)
        {
            super(rootView);

            itemView = rootView;
            this.deviceIcon = deviceIcon;
            this.cloudIcon = cloudIcon;
            this.title = title;
            this.castButton = castButton;
            this.downloadButton = downloadButton;

            actionButtons.setVisibility(View.VISIBLE);
        }
    }

    public MovieListAdapter(MovieActionListener host, CastApplication app)
    {
        this.host = host;
        this.app = app;
    }

}
