/*
 * Forwards a delete-button click, with the clicked view and its row's library, to the fragment.
 * onLibraryAction chooses the delete path by the view's id, so this listener itself does nothing
 * specific to deletion.
 */
package uk.org.dradafen.cast.castLocal.manageLibraries;

import android.view.View;

import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment.LibraryItem;

public final class LibraryDeleteClickListener implements View.OnClickListener {

    public final int position;
    public final LibraryItem item;
    public final LibraryAdapter adapter;

    public LibraryDeleteClickListener(LibraryAdapter adapter, LibraryItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        ((ManageLibrariesFragment) adapter.listener).onLibraryAction(v, item);
    }

}
