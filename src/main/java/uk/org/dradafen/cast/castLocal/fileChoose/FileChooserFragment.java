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

public class FileChooserFragment
        extends n_2
        implements FileAdapter.OnFileClickListener,
        w0.a_2.a_3<List<FileLister.FileEntry>>,
        filechooser.DirectoryListener {

    public RecyclerView recyclerView;
    public FileAdapter adapter;
    public View progressIndicator;
    public filechooser.FileChooserCallbacks listener;

    @Override
    public final View M(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_a_video, container, false);
    }

    @Override
    public final void X(View view) {
        // The host activity must implement FileChooserCallbacks, or this cast throws
        // ClassCastException.
        listener = (filechooser.FileChooserCallbacks) r();
        listener.setDirectoryListener(this);
        recyclerView = N.findViewById(R.id.file_recycler_view);
        progressIndicator = N.findViewById(R.id.progress_indicator);
        // Four columns per row; the directory chooser uses three.
        GridLayoutManager layoutManager = new GridLayoutManager(r(), 4);
        layoutManager.y1(GridLayoutManager.VERTICAL);
        CastApplication application = (CastApplication) r().getApplication();
        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The loader is built by g() and takes the directory and MIME filter from the host when it
        // is constructed.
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
        return new FileListLoader(r());
    }

    @Override
    public final void h() {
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
            // Regular files are selected, and anything else is opened as a directory, so a click
            // on a folder navigates into it.
            if (item.file.isFile()) {
                listener.selectFile(item.file);
            } else {
                listener.openDirectory(item.file, item.file.getName());
            }
        }
    }

}
