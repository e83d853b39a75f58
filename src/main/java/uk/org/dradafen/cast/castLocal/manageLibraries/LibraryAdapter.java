/*
 * Shows each library's directory in a RecyclerView row and wires the row's edit and delete buttons
 * to per-row click listeners, which forward to the listener given at construction. The libraries
 * list is assigned from outside, by the fragment once its loader finishes, and is followed by
 * notifyDataSetChanged. Until then it is null and the adapter reports no rows.
 */
package uk.org.dradafen.cast.castLocal.manageLibraries;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment.LibraryItem;
import uk.org.dradafen.cast.castLocal.ptc.R;

public final class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final LibraryActionListener listener;
    /**
     * The adapter reads the same list object that the fragment holds, assigned in onLoadFinished.
     */
    public List<LibraryItem> libraries;

    public LibraryAdapter(LibraryActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.manage_libraries_item, parent, false);
        return LibraryViewHolder.create(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LibraryViewHolder h = (LibraryViewHolder) holder;
        LibraryItem item = libraries.get(position);
        String directory = item.directory;
        h.directoryText.setText(directory);
        // New listeners are made on every bind so that each captures the item of the row being
        // bound; they replace a recycled view's earlier listeners.
        h.editButton.setOnClickListener(new LibraryEditClickListener(this, item, position));
        h.deleteButton.setOnClickListener(new LibraryDeleteClickListener(this, item, position));
    }

    @Override
    public final int getItemCount() {
        // A null list, before the first load, counts as zero rows.
        return libraries == null ? 0 : libraries.size();
    }

    public static final class LibraryViewHolder extends RecyclerView.ViewHolder {

        public final TextView directoryText;
        public final View editButton;
        public final View deleteButton;

        /**
         * Looks up the row views by id in the inflated manage_libraries_item layout and keeps the
         * directory text and the two buttons.
         */
        static LibraryViewHolder create(View layout) {
            TextView directoryText = (TextView) layout.findViewById(R.id.directory);
            TextView rootText = (TextView) layout.findViewById(R.id.textView2);
            layout.findViewById(R.id.menu);
            View editButton = layout.findViewById(R.id.button_edit);
            View deleteButton = layout.findViewById(R.id.button_delete);
            layout.findViewById(R.id.text_container);
            return new LibraryViewHolder(layout, directoryText, editButton, deleteButton);
        }

        public LibraryViewHolder(
                View layout,
                TextView directoryText,
                View editButton,
                View deleteButton) {

            super(layout);

            this.editButton = editButton;
            this.deleteButton = deleteButton;
            this.directoryText = directoryText;
        }

    }

    public interface LibraryActionListener {

    }

}
