/*
 * Shows the subdirectories of the host activity's current directory in a three-column grid and
 * hands a tapped directory back to the host. The host must implement
 * filechooser.FileChooserCallbacks and, because the loader casts it, must also be a
 * FileChooserActivity. A DirectoryListLoader does the listing off the main thread, and its result
 * flows through onLoadFinished into the FileAdapter. The fragment registers itself as the host's
 * directory listener so the host can call reload() after it changes directory.
 */
package uk.org.dradafen.cast.castLocal.fileChoose;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * A fragment for choosing directories.
 */

public class DirectoryChooserFragment
        extends Fragment
        implements FileAdapter.OnFileClickListener,
        LoaderManager.LoaderCallbacks<List<FileLister.FileEntry>>,
        filechooser.DirectoryListener {

    public RecyclerView recyclerView;

    public View progressIndicator;

    public filechooser.FileChooserCallbacks listener;

    public FileAdapter adapter;

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_choose_source_directory, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        listener = (filechooser.FileChooserCallbacks) requireActivity();
        listener.setDirectoryListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);
        progressIndicator = view.findViewById(R.id.progress_indicator);
        GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        CastApplication application = (CastApplication) requireActivity().getApplication();
        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The loader is built by onCreateLoader() and reads the host's current directory when it is
        // constructed.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public final void onResume() {
        // The superclass implementation sets its called flag.
        super.onResume();
        // Rebinds the visible rows, so each one rechecks whether its entry is still a directory.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void reload() {
        // Discards the running loader and builds a new one through onCreateLoader. This is the
        // only way a new current directory is picked up, because each loader fixes its path when
        // it is constructed.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public final Loader<List<FileLister.FileEntry>> onCreateLoader(int id, Bundle args) {
        return new DirectoryListLoader(requireActivity());
    }

    @Override
    public final void onLoaderReset(Loader<List<FileLister.FileEntry>> loader) {
        // Dropping the list makes the adapter report zero items, so no row keeps pointing at old
        // entries.
        adapter.setFiles(null);
    }

    @Override
    public final void onLoadFinished(Loader<List<FileLister.FileEntry>> loader, List<FileLister.FileEntry> files) {
        // A null list, which the loader returns when listing fails, shows as an empty grid.
        adapter.setFiles(files);
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public final void onItemClick(View view, FileLister.FileEntry item) {
        // Clicks on an image button are ignored.
        if (!(view instanceof ImageButton)) {
            listener.openDirectory(item.file, item.file.getName());
        }
    }

}
