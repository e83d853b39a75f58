/*
 * Passes an edit-button click to the fragment together with the row's library item. The fragment
 * tells edit from delete by the clicked view's id, then runs the permission request and the
 * chooser launch.
 */
package uk.org.dradafen.cast.castLocal.manageLibraries;

import android.view.View;

import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment.LibraryItem;

public final class LibraryEditClickListener implements View.OnClickListener {

    public final int position;
    public final LibraryItem item;
    public final LibraryAdapter adapter;

    public LibraryEditClickListener(LibraryAdapter adapter, LibraryItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        ((ManageLibrariesFragment) adapter.listener).onLibraryAction(v, item);
    }

}
