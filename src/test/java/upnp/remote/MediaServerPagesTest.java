/*
 * Runs the main screen's UPnP pages against the server and renderer that StandIns starts over
 * media/Films, which holds Film.mp4 and a properties file whose title is "Tom & Jerry". page()
 * switches the ViewPager and returns the tab's fragment. rows, titles and row lay out a
 * RecyclerView and read its visible rows. openFilms walks from the server list down to the Films
 * folder. renderer() queries the renderer's AVTransport. Together they test browsing and back,
 * local play, casting with the controller, download and indexing into the database, opening a
 * search suggestion, and casting a search result. setUp waits for discovery and opens the same
 * database singleton that the app uses, so the tests can read and seed its tables directly.
 */
package upnp.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.pick;
import static testutil.TestHelper.waitFor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cast.bridge.MovieItem;
import cast.bridge.MovieListFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standins.upnp.StandInDevices;
import tabs.TabbedMainFragment;
import testutil.TestHelper.StandIns;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/**
 * The main screen's pages on the stand-in media server and renderer: 2 "Media servers" (browse,
 * play on the renderer, download, index) and 1 "Search results" (filters, cast).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerPagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandIns upnp;
    StandInDevices standIns;
    UpnpService.ControlPoint controlPoint;
    ActivityController<MainActivity> activity;
    SQLiteDatabase db;
    String filmUrl;

    @Before
    public void start() throws Exception {
        // newFolder creates media/Films. Handing media to StandIns makes Films a folder at the
        // server's root, which gives the URL path /Films/Film.mp4.
        File films = folder.newFolder("media", "Films");
        Files.write(new File(films, "Film.mp4").toPath(), new byte[1000]);
        // The browser and search show this title, ampersand included, instead of the file name.
        Files.writeString(new File(films, "Film.properties").toPath(),
                "title=Tom & Jerry\nimdb=tt0000042\nactors=Tom Cat\nlongDescription=A cat and a mouse\n");
        upnp = new StandIns(films.getParentFile());
        standIns = upnp.devices;
        controlPoint = upnp.start();
        // Opens the app's database singleton, so rows inserted or queried here are the ones the
        // activity sees.
        db = DalratecDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Each later test assumes discovery has already found one server and one renderer.
        waitFor(() -> controlPoint.servers.size() == 1 && controlPoint.renderers.size() == 1);
        // The port comes from the media server's URI, so this URL matches what the renderer and
        // the download receive.
        filmUrl = "http://127.0.0.1:" + standIns.media.getURI().getPort() + "/Films/Film.mp4";
    }

    @After
    public void stop() throws Exception {
        // The activity and devices are stopped first; the finally block still closes and clears
        // the database if either step throws.
        try {
            if (activity != null) {
                activity.pause().stop().destroy();
            }
            if (upnp != null) {
                upnp.stop();
            }
        } finally {
            if (DalratecDatabase.instance != null) {
                // Closes the database before dropping the reference, so this test's connection
                // does not stay open.
                DalratecDatabase.instance.close();
            }
            DalratecDatabase.instance = null;
            com.bumptech.glide.Glide.tearDown(); // its loader threads
        }
    }

    <T> T page(int number, Class<T> type) {
        // Selecting the page and then idling lets the pager create its fragment before getPage
        // reads it. type.cast throws if the page is of another class.
        activity.get().viewPager.setCurrentItem(number);
        shadowOf(Looper.getMainLooper()).idle();
        TabbedMainFragment tabs = (TabbedMainFragment) activity.get().getSupportFragmentManager()
                .findFragmentById(R.id.tabbed_layout_main);
        return type.cast(tabs.getPage(number));
    }

    /** The rows of a list, laid out. */
    static List<View> rows(RecyclerView list) {
        // RecyclerView adds no children until it is measured and laid out. A fixed 1000 by 2000
        // area binds only the rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            // Each row's title is read from its R.id.content text view.
            titles.add(((TextView) row.findViewById(R.id.content)).getText().toString());
        }
        return titles;
    }

    static View row(RecyclerView list, String title) {
        // A missing title makes indexOf return -1, and get(-1) then throws, failing the test at
        // this point.
        return rows(list).get(titles(list).indexOf(title));
    }

    long count(String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    /** The servers, then the server's root, then its Films folder, whose film is then indexed. */
    ShowController openFilms() throws Exception {
        // Page 2 lists the media servers. Each click is followed by a wait for the next level's
        // listing.
        ShowController browser = page(2, ShowController.class);
        waitFor(() -> titles(browser.listView).equals(List.of(StandInDevices.SERVER_NAME)));
        row(browser.listView, StandInDevices.SERVER_NAME).performClick();
        waitFor(() -> titles(browser.listView).equals(List.of("Films")));
        row(browser.listView, "Films").performClick();
        // The last wait also requires one RemoteMovies row, meaning the browsed film was indexed
        // before the test goes on.
        waitFor(() -> titles(browser.listView).equals(List.of("Tom & Jerry")) && count("RemoteMovies") == 1);
        return browser;
    }

    /** The stand-in renderer's transport state, or its URI. */
    String renderer(boolean uri) {
        // Builds the proxy on the first renderer the control point knows. Instance id 0 is passed
        // to both queries.
        CpProxyUpnpOrgAVTransport1 transport = new CpProxyUpnpOrgAVTransport1(controlPoint.renderers.values().iterator().next());
        try {
            return uri ? transport.syncGetMediaInfo(0).getCurrentURI() : transport.syncGetTransportInfo(0).getCurrentTransportState();
        } finally {
            // waitFor calls this repeatedly, so each proxy is disposed before the next one is
            // made.
            transport.dispose();
        }
    }

    @Test
    public void browsesTwoLevelsAndBackGoesUpOne() throws Exception {
        ShowController browser = openFilms();
        // The three levels are the server list, the server's root and Films.
        assertEquals(3, browser.levels.size());
        // Back must pop a single level, showing the root listing ("Films"), without finishing the
        // activity.
        activity.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of("Films"), titles(browser.listView));
        assertFalse(activity.get().isFinishing());
    }

    @Test
    public void tappingAnItemPlaysItHere() throws Exception {
        ShowController browser = openFilms();
        // A plain tap plays on this device: it starts LocalPlayerActivity with the film URL as
        // "MediaResource" and shouldStart set.
        row(browser.listView, "Tom & Jerry").performClick();
        Intent player = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(filmUrl, player.getStringExtra("MediaResource"));
        assertTrue(player.getBooleanExtra("shouldStart", false));
    }

    @Test
    public void playsAnItemOnTheRendererAndShowsItsController() throws Exception {
        ShowController browser = openFilms();
        // The row's cast button opens a chooser, and pick selects the renderer by its name.
        row(browser.listView, "Tom & Jerry").findViewById(R.id.action_cast).performClick();
        pick(StandInDevices.RENDERER_NAME);
        // Waits until the renderer reports PLAYING and the page shows its controller.
        waitFor(() -> "PLAYING".equals(renderer(false)) && browser.controllerView.getVisibility() == View.VISIBLE);
        assertEquals(filmUrl, renderer(true));
        assertEquals(StandInDevices.RENDERER_NAME, ((TextView) browser.controllerView.findViewById(R.id.remoteName)).getText().toString());
        assertEquals("Tom & Jerry", ((TextView) browser.controllerView.findViewById(R.id.media_name)).getText().toString());

        // the pager drops the page's view two tabs away and makes it again: the controls still drive the renderer
        activity.get().viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.get().viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The controller view rebuilt after the page switch must still send play/pause to the same
        // renderer.
        browser.controllerView.findViewById(R.id.play_pause).performClick();
        waitFor(() -> "PAUSED_PLAYBACK".equals(renderer(false)));
    }

    @Test
    public void downloadsAnItemAndIndexesItsMovie() throws Exception {
        ContentValues earlier = new ContentValues();
        earlier.put("MovieId", 99);
        db.insert("MovieView", null, earlier); // so that the new movie's view row id is not its id
        // a "%" that starts no escape stays in the saved file's name
        File films = new File(folder.getRoot(), "media/Films");
        // Both files are renamed to the same base name, so the properties still pair with the film
        // and the title stays "Tom & Jerry".
        new File(films, "Film.mp4").renameTo(new File(films, "50%off Film.mp4"));
        new File(films, "Film.properties").renameTo(new File(films, "50%off Film.properties"));
        ShowController browser = openFilms();
        row(browser.listView, "Tom & Jerry").performLongClick();
        // A long press opens a menu, and the download entry is picked by its string resource.
        pick(activity.get().getString(R.string.action_download));
        waitFor(() -> count("RequiredDownload") == 1);
        try (Cursor c = db.query("RequiredDownload", new String[]{"RemoteUrl", "LocalFilename"}, null, null, null, null, null)) {
            c.moveToFirst();
            // In the stored remote URL, "%" is escaped as %25 and the space as %20, while the
            // local file keeps the raw name.
            assertEquals(filmUrl.replace("Film.mp4", "50%25off%20Film.mp4"), c.getString(0));
            assertEquals("50%off Film.mp4", new File(c.getString(1)).getName());
        }
        // Joins Movie with its full-text MovieSearcher row (sourceTable 'Movie') to show that the
        // downloaded film was indexed under "jerry" with its title as the name.
        try (Cursor c = db.rawQuery("SELECT m._id FROM Movie m JOIN MovieSearcher s ON s.fk_id = m._id"
                + " WHERE s.sourceTable = 'Movie' AND s.content MATCH 'jerry' AND m.Name = ?", new String[]{"Tom & Jerry"})) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void aBrowsedMovieIsIndexedAndFoundFromItsSuggestion() throws Exception {
        openFilms();
        long suggestion;
        // The prefix query 'tom*' finds the row that browsing indexed for RemoteMovies. Its rowid
        // becomes the suggestion's data.
        try (Cursor c = db.rawQuery("SELECT rowid FROM MovieSearcher WHERE content MATCH 'tom*' AND sourceTable = 'RemoteMovies'", null)) {
            assertTrue(c.moveToFirst());
            suggestion = c.getLong(0);
        }
        // the intent of a search suggestion (searchable.xml)
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(suggestion)))
                .putExtra("intent_extra_data_key", "RemoteMovies"));
        MovieListFragment results = page(1, MovieListFragment.class);
        // Page 1 must list exactly one match, with the indexed title and isMovie false.
        waitFor(() -> results.adapter.getItemCount() == 1);
        MovieItem found = results.adapter.movies.get(0);
        assertEquals("Tom & Jerry", found.title);
        assertFalse(found.isMovie());
    }

    /**
     * Seeds a RemoteMovies row directly. The server's udn and refId tie it to the film on that
     * server, and the icon is left empty.
     */
    void remoteMovie(String title, String refId, String imdbId) {
        ContentValues movie = new ContentValues();
        movie.put("title", title);
        movie.put("uuid", standIns.server.getIdentity().getUdn().getIdentifierString());
        movie.put("refId", refId);
        movie.put("imdbid", imdbId);
        movie.put("iconUri", "");
        db.insert("RemoteMovies", null, movie);
    }

    /** A search typed in the search view, shown on page 1. */
    MovieListFragment search(String text) {
        // An ACTION_SEARCH intent carrying the query must move the pager to page 1, which the
        // assertion checks before the fragment is returned.
        activity.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", text));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.get().viewPager.getCurrentItem());
        return page(1, MovieListFragment.class);
    }

    @Test
    public void castsARemoteResultAndShowsItsControls() throws Exception {
        remoteMovie("Tom & Jerry", "Films/Film.mp4", "tt0000042");
        MovieListFragment results = page(1, MovieListFragment.class);
        // Waits until the results page knows one server and one renderer before the search runs.
        waitFor(() -> results.directoryService.devices.size() == 1 && results.renderers.getDevices().size() == 1);
        search("tom");
        RecyclerView list = (RecyclerView) results.requireView().findViewById(R.id.list);
        waitFor(() -> titles(list).equals(List.of("Tom & Jerry")));
        // Casting from the results resolves the seeded refId to the same film URL that browsing
        // gave, as the renderer's URI check shows.
        row(list, "Tom & Jerry").findViewById(R.id.action_cast).performClick();
        pick(StandInDevices.RENDERER_NAME);
        waitFor(() -> results.controlsView.getVisibility() == View.VISIBLE);
        assertEquals("PLAYING", renderer(false));
        assertEquals(filmUrl, renderer(true));
        assertEquals(StandInDevices.RENDERER_NAME, ((TextView) results.controlsView.findViewById(R.id.remoteName)).getText().toString());
        assertEquals("Tom & Jerry", ((TextView) results.controlsView.findViewById(R.id.media_name)).getText().toString());
    }
}
