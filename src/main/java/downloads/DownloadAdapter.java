/*
 * Lists the queued downloads from the RequiredDownload table in a RecyclerView. reload copies
 * every row into a Row under the database's read lock, swaps in the new list and redraws every
 * row. It runs once in the constructor and again each time the application reports a change to
 * RequiredDownload or PSEUDO_PROGRESS. The adapter registers as a data listener when built and
 * unregisters when detached from its RecyclerView.
 */
package downloads;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * One row per RequiredDownload, in the order DownloadService takes them: the file's name, its
 * URL, its icon and the bytes recorded so far. Reloads when the queue or the progress changes.
 */
public final class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.RowHolder>
        implements CastApplication.DataListener
{
    /**
     * A plain copy of one table row, so binding never touches a cursor or the database.
     */
    public static final class Row
    {
        public String remoteUrl;
        public String localFilename;
        public String iconUrl;
        /**
         * The DownloadCompleted column, shown through Formatter.formatFileSize as a byte size.
         */
        public long completed;
    }

    public final CastApplication app;
    /**
     * Replaced whole by reload and never edited in place; getItemCount and onBindViewHolder read
     * it.
     */
    public List<Row> rows = new ArrayList<>();

    public DownloadAdapter(CastApplication app)
    {
        this.app = app;
        // The first load runs on the constructing thread, before the listener is added.
        reload();
        app.addListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // Pairs with addListener in the constructor; an adapter attached again is not registered
        // again.
        app.listeners.remove(this);
    }

    @Override
    public void onDataChanged(String... which)
    {
        // One reload covers any number of matching names in one event; for example
        // ("RequiredDownload", "PSEUDO_PROGRESS") reloads once and returns.
        for (String table : which)
        {
            if (table.equals("RequiredDownload") || table.equals("PSEUDO_PROGRESS"))
            {
                reload();
                return;
            }
        }
    }

    public void reload()
    {
        final List<Row> loaded = new ArrayList<>();
        final DalratecDatabase db = DalratecDatabase.getInstance(app);
        final SQLiteDatabase database = db.getWritableDatabase();
        // The query runs while holding the database object's read lock, which finally releases
        // even if the query throws.
        db.readLock().lock();
        try
        {
            final Cursor c = database.query("RequiredDownload",
                    new String[]{"RemoteUrl", "LocalFilename", "IconUrl", "DownloadCompleted"},
                    null, null, null, null, "TimeScheduled ASC");
            // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and rows ends up empty.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            {
                final Row row = new Row();
                row.remoteUrl = c.getString(0);
                row.localFilename = c.getString(1);
                row.iconUrl = c.getString(2);
                row.completed = c.getLong(3);
                loaded.add(row);
            }
            c.close();
        }
        finally
        {
            db.readLock().unlock();
        }
        // The new list is swapped in after the lock is released; notifyDataSetChanged redraws
        // every row, since no per-row change is worked out.
        rows = loaded;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.download_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        final Row row = rows.get(position);
        // Only the last path segment is shown, for example films/a.mp4 shows a.mp4; a null
        // filename shows blank.
        holder.name.setText(row.localFilename == null ? "" : new File(row.localFilename).getName());
        holder.url.setText(row.remoteUrl);
        holder.progress.setText(Formatter.formatFileSize(holder.itemView.getContext(), row.completed));
        // Glide is tied to the row's view, and a new load into a reused ImageView replaces the
        // request that view had before.
        Glide.with(holder.itemView).load(row.iconUrl).into(holder.icon);
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }

    public static final class RowHolder extends RecyclerView.ViewHolder
    {
        public final ImageView icon;
        public final TextView name;
        public final TextView url;
        public final TextView progress;

        public RowHolder(View row)
        {
            super(row);
            // The row's views are looked up once per holder and reused on every bind.
            icon = (ImageView) row.findViewById(R.id.download_icon);
            name = (TextView) row.findViewById(R.id.download_name);
            url = (TextView) row.findViewById(R.id.download_url);
            progress = (TextView) row.findViewById(R.id.download_progress);
        }
    }
}
