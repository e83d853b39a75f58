/*
 * Opens the file chooser at a stored library's directory so the user can pick a replacement, and
 * passes along the library's root and database id. The fragment's onActivityResult receives the
 * choice under fileChooserRequestCode.
 */
package uk.org.dradafen.cast.castLocal.manageLibraries;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import uk.org.dradafen.cast.castLocal.FileChooserActivity;
import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment.LibraryItem;

public final class EditLibraryRunnable implements Runnable {

    public final LibraryItem item;
    public final ManageLibrariesFragment fragment;

    public EditLibraryRunnable(ManageLibrariesFragment fragment, LibraryItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(fragment.requireContext(), FileChooserActivity.class);
        // The stored paths are plain strings and are turned into file URIs for the chooser.
        intent.setData(Uri.fromFile(new File(item.directory)));
        intent.putExtra("root", Uri.fromFile(new File(item.root)));
        intent.putExtra("id", item.id);
        fragment.startActivityForResult(intent, fragment.fileChooserRequestCode);
    }

}
