/*
 * Click handler for a row's icon. It forwards the clicked view and the entry captured when the row
 * was bound to the adapter's listener, whose onItemClick decides what the click does.
 */
package uk.org.dradafen.cast.castLocal.fileChoose;

import android.view.View;

public final class IconClickListener implements View.OnClickListener {
    public final FileLister.FileEntry item;
    public final FileAdapter.FileViewHolder holder;
    public final FileAdapter adapter;

    public IconClickListener(
            FileAdapter _adapter, FileLister.FileEntry _item, FileAdapter.FileViewHolder _holder) {
        adapter = _adapter;
        item = _item;
        holder = _holder;
    }

    @Override
    public final void onClick(View view) {
        FileAdapter.OnFileClickListener listener = adapter.listener;
        holder.getBindingAdapterPosition();
        listener.onItemClick(view, item);
    }
}
