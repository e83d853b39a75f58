package app.cast.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.gms.cast.MediaMetadata;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/** A movie as DIDL-Lite for a renderer, and as a MediaInfo for the local player. */
@RunWith(RobolectricTestRunner.class)
public class MovieDidlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() {
        DalratecDatabase.instance = null;
    }

    @Test
    public void libraryMovieDidlKeepsATitleWithMarkup() throws Exception {
        File file = folder.newFile("tj.mp4");
        SQLiteDatabase db = DalratecDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues movie = new ContentValues();
        movie.put("Name", "Tom & Jerry <Live>");
        movie.put("LocalUri", Uri.fromFile(file).toString());
        movie.put("FileName", "tj.mp4");
        long id = db.insert("Movie", null, movie);
        ContentValues view = new ContentValues();
        view.put("MovieId", id);
        view.put("ViewDate", 1L);
        db.insert("MovieView", null, view);

        String[] didl = new String[1];
        // the lookup that casting a library movie from the search results uses
        MovieLookup.createNavigator(null, 1).fetchDidl(id, d -> didl[0] = d);
        UpnpXmlParser.DidlItem item = UpnpXmlParser.parseDidl(didl[0]);
        assertNotNull(didl[0], item);
        assertEquals("Tom & Jerry <Live>", item.title);
        assertTrue(item.resources.findMediaUrl().endsWith("/tj.mp4"));
    }

    @Test
    public void remoteItemWithoutLongDescriptionKeepsItsTitle() {
        UpnpXmlParser.DidlItem item = UpnpXmlParser.parseDidl("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"1\"><dc:title>Film</dc:title>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://server/f.mp4</res></item></DIDL-Lite>");
        assertEquals("Film", MovieCastHelper.buildMediaInfo(item).getMetadata().getString(MediaMetadata.KEY_TITLE));
    }
}
