package sources;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Something the app's web server can send: a file or a content Uri.
 */
public interface DataSource {
    boolean canRead();

    void close();

    void flush();

    InputStream openInputStream() throws FileNotFoundException;

    String getPath();

    long lastModified();

    long length();

    boolean isDirectory();

    boolean isFile();
}
