package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import sources.DataSource;

/*
 * A data source backed by a file or content Uri
 */
public final class UriSourceFile implements DataSource {
    /**
     * Only used to reach the ContentResolver for content Uris.
     */
    public final Context context;
    public long length;
    public Uri uri;
    public boolean lengthLoaded;
    public boolean modifiedLoaded;
    public long lastModified;
    public File file;

    public UriSourceFile(Uri uri, Context context) {
        // Set these sensibly
        lengthLoaded = false;
        modifiedLoaded = false;
        file = null;

        this.uri = uri;
        this.context = context;
    }

    @Override
    public boolean canRead() {
        // Content Uris are reported readable without opening them; only file paths are tested.
        if (isContentUri()) {
            return true;
        } else {
            return getFile().canRead();
        }
    }


    @Override
    public void close() {
        // Nothing to close
    }

    @Override
    public void flush() {
        // Nothing to flush
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        // The content scheme goes through the resolver; any other scheme, including none, opens
        // the Uri path as a file.
        if (isContentUri()) {
            return context.getContentResolver().openInputStream(uri);
        } else {
            File file = getFile();
            return new FileInputStream(file);
        }
    }

    @Override
    public String getPath() {
        // For a content Uri this is the provider path, not a filesystem path.
        return uri.getPath();
    }

    @Override
    public long lastModified() {
        // Cached after the first call, whatever the result.
        if (modifiedLoaded) {
            return lastModified;
        }
        // The value comes from DATE_MODIFIED in the first row, which is in seconds, so it is turned
        // into milliseconds like File.lastModified. With no cursor, no rows or no column, it stays
        // 0 and is still cached.
        if (isContentUri()) {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, null, null, null, null);
            // This flag is set even if null or no first
            modifiedLoaded = true;
            if (c != null && c.moveToFirst()) {
                int lastModifiedIndex = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                if (lastModifiedIndex >= 0) {
                    this.lastModified = c.getLong(lastModifiedIndex) * 1000L;
                }
            }
            if (c != null) {
                c.close();
            }
        } else {
            File f = getFile();
            modifiedLoaded = true;
            lastModified = f.lastModified();
        }

        return lastModified;
    }

    @Override
    public long length() {
        // Cached the same way as lastModified.
        if (lengthLoaded) {
            return length;
        }
        if (isContentUri()) {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, null, null, null, null);
            // This flag is set even if null or no first
            lengthLoaded = true;
            // The value comes from the first row's SIZE column; otherwise it stays 0 and is
            // cached.
            if (c != null && c.moveToFirst()) {
                int lengthIndex = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (lengthIndex >= 0) {
                    this.length = c.getLong(lengthIndex);
                }
            }
            if (c != null) {
                c.close();
            }
        } else {
            File f = getFile();
            lengthLoaded = true;
            length = f.length();
        }

        return length;
    }

    /**
     * Whether the Uri refers to a content provider rather than a file
     */
    public boolean isContentUri() {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Built lazily from the Uri path and kept; a later change to uri is not reflected.
     */
    public File getFile() {
        if (file == null) {
            file = new File(uri.getPath());
        }
        return file;
    }

    @Override
    public boolean isDirectory() {
        // A content Uri always counts as a file, never a directory.
        if (isContentUri()) {
            return false;
        } else {
            return getFile().isDirectory();
        }
    }

    @Override
    public boolean isFile() {
        if (isContentUri()) {
            return true;
        } else {
            return getFile().isFile();
        }
    }
}
