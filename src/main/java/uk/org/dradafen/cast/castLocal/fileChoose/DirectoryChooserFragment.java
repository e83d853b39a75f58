package uk.org.dradafen.cast.castLocal.fileChoose;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.n_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * A fragment for choosing directories.
 */

public class DirectoryChooserFragment
        extends n_2
        implements FileAdapter.OnFileClickListener,
        w0.a_2.a_3<List<FileLister.FileEntry>>,
        filechooser.DirectoryListener {

    public RecyclerView recyclerView;

    public View progressIndicator;

    public filechooser.FileChooserCallbacks listener;

    public FileAdapter adapter;

    @Override
    public final View M(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_choose_source_directory, container, false);
    }

    @Override
    public final void X(View view) {
        // The host activity must implement FileChooserCallbacks, or this cast throws
        // ClassCastException.
        listener = (filechooser.FileChooserCallbacks) r();
        // Registers this fragment with the host so it can call reload() on it.
        listener.setDirectoryListener(this);

        recyclerView = N.findViewById(R.id.recycler_view);
        progressIndicator = N.findViewById(R.id.progress_indicator);
        // Three columns per row; the file chooser uses four.
        GridLayoutManager layoutManager = new GridLayoutManager(r(), 3);
        layoutManager.y1(GridLayoutManager.VERTICAL);
        CastApplication application = (CastApplication) r().getApplication();
        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The loader is built by g() and reads the host's current directory when it is
        // constructed.
        w0.a_2.b(this).c(this);
    }

    @Override
    public final void T() {
        // Flag that the superclass implementation would normally set.
        L = true;
        adapter.g();
    }

    @Override
    public final void reload() {
        w0.a_2.b(this).d(this);
    }

    @Override
    public final x0.b_2 g() {
        return new DirectoryListLoader(r());
    }

    @Override
    public final void h() {
        // Clearing the list makes the adapter report zero items.
        adapter.setFiles(null);
    }

    @Override
    public final void j(Object o) {
        // The result is null when listing failed; setFiles accepts that and shows an empty grid.
        List<FileLister.FileEntry> files = (List<FileLister.FileEntry>) o;
        adapter.setFiles(files);
        // The progress indicator is hidden once any result arrives, including a null one.
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public final void onItemClick(View view, FileLister.FileEntry item) {
        // Clicks on an image button are ignored.
        if (!(view instanceof ImageButton)) {
            // The folder name is passed alongside the File itself.
            listener.openDirectory(item.file, item.file.getName());
        }
    }

}
