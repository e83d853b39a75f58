/*
 * Checks that movie metadata survives DIDL-Lite. A library movie's DIDL from MovieLookup must
 * parse back with its title and media URL. Remote DIDL must yield the right item fields and the
 * right MediaInfo title for the local player. Runs under Robolectric, with movie files in a
 * temporary folder.
 */
package app.cast.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.MediaMetadata;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dalratec.data.DalratecDatabase;
import testutil.TestHelper;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/** A movie as DIDL-Lite for a renderer, and as a MediaInfo for the local player. */
@RunWith(RobolectricTestRunner.class)
public class MovieDidlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() {
        // Clears the database singleton so the next test does not reuse this test's database.
        DalratecDatabase.instance = null;
    }

    @Test
    public void libraryMovieDidlKeepsATitleWithMarkup() throws Exception {
        // The title holds & and <, so parsing fails or the title changes unless the DIDL escapes
        // them.
        long id = TestHelper.movie(folder.newFile("tj.mp4"), "Tom & Jerry <Live>", null, 1);

        // The lambda stores the result in a one-element array, and the assertions read it at once,
        // so they need the callback to have run before fetchDidl returns.
        String[] didl = new String[1];
        // the lookup that casting a library movie from the search results uses
        MovieLookup.createLookup(null, 1).fetchDidl(id, d -> didl[0] = d);
        UpnpXmlParser.DidlItem item = UpnpXmlParser.parseDidl(didl[0]);
        // didl[0] is the failure message, so a failed parse shows the DIDL received.
        assertNotNull(didl[0], item);
        assertEquals("Tom & Jerry <Live>", item.title);
        assertTrue(item.resources.findMediaUrl().endsWith("/tj.mp4"));
    }

    @Test
    public void remoteItemWithAPlainIdentifierAndAResourceWithoutProtocolInfo() {
        UpnpXmlParser.DidlItem item = UpnpXmlParser.parseDidl("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"1\"><dc:title>Film</dc:title>"
                + "<uniqueidentifier>tt0000042</uniqueidentifier><res>http://server/f.srt</res>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://server/f.mp4</res></item></DIDL-Lite>");
        assertEquals("Film", item.title);
        // The plain uniqueidentifier element must leave uniqueId unset.
        assertNull(item.uniqueId);
        // The first res has no protocolInfo, so findMediaUrl must pass over it and pick the mp4
        // resource.
        assertEquals("http://server/f.mp4", item.resources.findMediaUrl());
    }

    @Test
    public void remoteItemWithoutLongDescriptionKeepsItsTitle() {
        UpnpXmlParser.DidlItem item = UpnpXmlParser.parseDidl("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"1\"><dc:title>Film</dc:title>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://server/f.mp4</res></item></DIDL-Lite>");
        // With no long description in the DIDL, the MediaInfo title still comes from dc:title.
        assertEquals("Film", MovieCastHelper.buildMediaInfo(item).getMetadata().getString(MediaMetadata.KEY_TITLE));
    }
}
