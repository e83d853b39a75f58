package uk.org.dradafen.cast.castLocal.fileChoose;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.org.dradafen.cast.castLocal.ptc.R;

public final class FileAdapter extends RecyclerView.Adapter {

    public final OnFileClickListener listener;
    /**
     * May be null before the first load or after a reset; getItemCount() then reports zero items.
     */
    public List<FileLister.FileEntry> files;

    public interface OnFileClickListener {
        /**
         * Called when an item in the list is clicked.
         *
         * @param item Data model for the item that was clicked.
         */
        void onItemClick(View view, FileLister.FileEntry item);
    }
    /**
     * View holder used by the {@link FileAdapter} for the choose files view.
     */
    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        public static final int defaultViewType = 0;
        public ImageView icon;

        public TextView nameView;

        public final View selectArea;
        public FileViewHolder(View v, ImageView icon, View selectArea, TextView nameView) {
            super(v);
            this.icon = icon;
            this.selectArea = selectArea;
            this.nameView = nameView;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.choose_file, parent, false);
        int defautViewType = FileViewHolder.defaultViewType;
        ImageView icon = view.findViewById(R.id.imageView);
        TextView nameView = view.findViewById(R.id.file_name);
        View selectArea = view.findViewById(R.id.file_chooser);
        return new FileViewHolder(view, icon, selectArea, nameView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        // Only called for positions below getItemCount(), so files is non-null here.
        FileLister.FileEntry item = files.get(position);
        String fileName = item.file.getName();
        viewHolder.nameView.setText(fileName);
        // The icon shows only for directories.
        if (item.file.isDirectory()) {
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }
        // New listeners are built on every bind so each one captures the item currently shown by
        // this holder.
        viewHolder.icon.setOnClickListener(new IconClickListener(this, item, viewHolder));
        viewHolder.selectArea.setOnClickListener(new ItemClickListener(this, item, viewHolder));
    }

    public FileAdapter(OnFileClickListener listener) {
        // The handler is created but not kept.
        new Handler();
        this.listener = listener;
    }

    @Override
    public final long getItemId(int position) {
        // Every position returns the same ID of -1.
        return RecyclerView.NO_ID;
    }

    @Override
    public final int getItemCount() {
        return files == null ? 0 : files.size();
    }

    public final void setFiles(List<FileLister.FileEntry> newFiles) {
        // The list is stored by reference, so later changes by the caller show through.
        files = newFiles;
        notifyDataSetChanged();
    }
}
