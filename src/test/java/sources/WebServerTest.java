package sources;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
        for (int i = 0; app.webServer == null && i < 500; i++)
            Thread.sleep(10);
    }

    private HttpURLConnection open(String name) throws Exception {
        URL url = new URL("http://" + MediaUtils.getLocalHostAddress() + ":" + app.getServerPort() + "/" + Uri.encode(name));
        return (HttpURLConnection) url.openConnection();
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("US-ASCII");
    }

    @Test
    public void servesMappedFileWhole() throws Exception {
        HttpURLConnection c = open(NAME);
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mp4", c.getContentType());
        assertEquals(BODY.length(), c.getContentLengthLong());
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertEquals(BODY, read(c));
    }

    @Test
    public void servesByteRange() throws Exception {
        HttpURLConnection c = open(NAME);
        c.setRequestProperty("Range", "bytes=4-9");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 4-9/20", c.getHeaderField("Content-Range"));
        assertEquals("456789", read(c));
    }

    @Test
    public void unmappedPathIsNotFound() throws Exception {
        assertEquals(404, open("other.mp4").getResponseCode());
    }
}
