/*
 * Lists the visible children of a directory, keeping either only subdirectories or directories
 * plus files of a given MIME type prefix, and returns them sorted by FileNameComparator with
 * directories first. The filter runs inside File.listFiles, so each child is checked once as it is
 * enumerated.
 */
package uk.org.dradafen.cast.castLocal.fileChoose;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Utility class for lists files.
 */

public final class FileLister {
    /**
     * Every call to listFiles replaces this, and the same list is also returned. Calls run one at
     * a time, so two loaders never fill the same list.
     */
    public static ArrayList<FileEntry> files = null;
    public static final class FileEntry {
        public File file;

        public FileEntry() {
            super();
        }

        public FileEntry(File file) {
            this.file = file;
        }
    }

    public static synchronized List<FileEntry> listFiles(File path, boolean directoriesOnly, String mimeFilter)
            throws JSONException {
        files = new ArrayList<>();
        // File.listFiles gives null when path is not a directory or cannot be read, and that
        // yields an empty list.
        File[] childrenFiles = path.listFiles(new ChooserFileFilter(directoriesOnly, mimeFilter));
        if (childrenFiles != null) {
            for (File childFile : childrenFiles) {
                files.add(new FileEntry(childFile));
            }
        }
        Collections.sort(files, new FileNameComparator());
        return files;
    }

    /**
     * A file filter determining which files to display for choosing the source.
     */
    public static final class ChooserFileFilter implements FileFilter {

        public String mimeFilter;
        public boolean directoriesOnly;

        public ChooserFileFilter(boolean directoriesOnly, String mimeFilter) {
            this.mimeFilter = mimeFilter;
            this.directoriesOnly = directoriesOnly;
        }

        @Override
        public final boolean accept(File file) {
            // Names that start with a dot are hidden entries and are skipped in every mode.
            if (file.getName().startsWith(".")) {
                return false;
            }
            if (directoriesOnly) {
                if (file.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // mimeFilter must be non-null here. The empty string turns filtering off, so files
                // of every type pass.
                if (mimeFilter.equals("")) {
                    return true;
                } else {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    String detectedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The extension is mapped to a type and matched by prefix. With the filter
                    // "video/", clip.mp4 maps to "video/mp4" and passes, while an unknown
                    // extension maps to null and is rejected.
                    return detectedMimeType != null && detectedMimeType.startsWith(mimeFilter);
                }
            }
        }
    }
}
