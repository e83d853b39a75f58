/*
 * Background loader that lists only the non-hidden subdirectories of the host's current directory,
 * sorted by name ignoring case.
 */
package uk.org.dradafen.cast.castLocal.fileChoose;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

import uk.org.dradafen.cast.castLocal.FileChooserActivity;

/**
 * An {@link AsyncTaskLoader} implementation for listing directory files.
 */
public final class DirectoryListLoader extends AsyncTaskLoader<List<FileLister.FileEntry>> {

    public final Activity activity;
    public final FileChooserActivity chooserActivity;
    public final String rootPath;

    /**
     * Creates {@code DirectoryListLoader}.
     *
     * @param activity the activity owning this loader.
     */
    public DirectoryListLoader(Activity activity) {
        super(activity);
        this.activity = activity;
        chooserActivity = (FileChooserActivity) activity;
        // The path is captured once, so later directory changes in the host need a new loader. The
        // host must be a FileChooserActivity or the cast above throws.
        rootPath = chooserActivity.currentDirectory.file.getAbsolutePath();
    }

    @Override
    public final void onStartLoading() {
        // Each start lists the directory again instead of delivering a cached result.
        forceLoad();
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    @Override
    public final List<FileLister.FileEntry> loadInBackground() {
        List<FileLister.FileEntry> files = null;
        try {
            files = FileLister.listFiles(new File(rootPath), true, "");
        } catch (Exception e) {
            // DO NOTHING.
        }
        // Stays null when listing throws, and the adapter shows that as zero items.
        return files;
    }
}
