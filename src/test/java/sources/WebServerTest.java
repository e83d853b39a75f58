package sources;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.MediaUtils;
import app.media.UriSourceFile;
import uk.org.dradafen.cast.castLocal.CastApplication;

/** The app's file server, as LocalPlayerActivity and DidlMovieProvider use it through CastApplication. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final String NAME = "My Movie.mp4";
    private static final String BODY = "0123456789abcdefghij";
    private CastApplication app;

    @Before
    public void mapFile() throws Exception {
        app = (CastApplication) RuntimeEnvironment.getApplication();
        File file = temp.newFile(NAME);
        Files.write(file.toPath(), BODY.getBytes(StandardCharsets.US_ASCII));
        // mapped before or after the server exists, depending on onCreate's AsyncTask
        app.addServerMapping("/" + NAME, new UriSourceFile(Uri.fromFile(file), app));
        // Polls for up to 500 × 10 ms = 5 s until the server exists.
        for (int i = 0; app.webServer == null && i < 500; i++)
            Thread.sleep(10);
    }

    private HttpURLConnection open(String name) throws Exception {
        // Uri.encode turns the space into %20, so the server must decode the path to find the
        // mapping.
        URL url = new URL("http://" + MediaUtils.getLocalHostAddress() + ":" + app.getServerPort() + "/" + Uri.encode(name));
        return (HttpURLConnection) url.openConnection();
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        // The body is ASCII text, so it can be compared directly with BODY.
        return out.toString("US-ASCII");
    }

    @Test
    public void servesMappedFileWhole() throws Exception {
        HttpURLConnection c = open(NAME);
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mp4", c.getContentType());
        // The whole 20-byte file is sent.
        assertEquals(BODY.length(), c.getContentLengthLong());
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertEquals(BODY, read(c));
    }

    @Test
    public void servesByteRange() throws Exception {
        HttpURLConnection c = open(NAME);
        // Byte ranges include both ends: 4-9 is six bytes, "456789", out of 20.
        c.setRequestProperty("Range", "bytes=4-9");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 4-9/20", c.getHeaderField("Content-Range"));
        assertEquals("456789", read(c));
    }

    /** A provider of one video, as a gallery app shares it: size and DATE_MODIFIED (in seconds). */
    public static final class Videos extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; each test sets the file
         * before the provider is built.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED});
            // DATE_MODIFIED is in seconds; the test expects the server's Last-Modified to equal
            // this value times 1000.
            cursor.addRow(new Object[] {file.length(), 1_700_000_000L});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only, so the server streams from the provider rather than a file
            // path.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void servesContentUriWithItsModifiedDate() throws Exception {
        // The same file that mapFile wrote, so the body is BODY again.
        Videos.file = new File(temp.getRoot(), NAME);
        // Registers the provider under the authority "media.example" that the content URI below
        // uses.
        Robolectric.buildContentProvider(Videos.class).create("media.example");
        app.addServerMapping("/walk.mp4", new UriSourceFile(Uri.parse("content://media.example/videos/walk.mp4"), app));
        HttpURLConnection c = open("walk.mp4");
        assertEquals(200, c.getResponseCode());
        // 1_700_000_000 seconds from the provider becomes 1_700_000_000_000 ms in the response.
        assertEquals(1_700_000_000_000L, c.getLastModified());
        assertEquals(BODY, read(c));
    }

    @Test
    public void unmappedPathIsNotFound() throws Exception {
        // "/other.mp4" has no mapping, so the server answers 404.
        assertEquals(404, open("other.mp4").getResponseCode());
    }
}
