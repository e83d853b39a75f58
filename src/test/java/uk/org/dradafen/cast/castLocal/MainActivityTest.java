/*
 * Drives MainActivity under Robolectric and checks what the user sees and what the activity
 * starts: the tab strip, the per-tab floating buttons, search filters that arrive as ACTION_SEARCH
 * or ACTION_VIEW intents, menu actions and the rating dialog. Each activity is built through
 * start(), which records its controller so tearDown can destroy any still alive, wait for the
 * library tab's scan thread, and clear the database singletons. movie() writes library rows
 * straight into the app database and reindexes them so that search and suggestions find them.
 * Results are polled with waitFor rather than asserted at once, because the pages fill their
 * adapters after start returns.
 */
package uk.org.dradafen.cast.castLocal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dalratec.data.DalratecDatabase;

import cast.bridge.MovieListFragment;
import cast.bridge.SearchFilter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tabs.TabbedMainFragment;
import testutil.TestHelper;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.contentprovider.SearchTermProvider;
import uk.org.dradafen.cast.castLocal.main.SlidingTabLayout;
import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/** The main screen's jobs through MainActivity: tabs, FABs, search, menus and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class MainActivityTest {
    /**
     * Each test gets fresh files for its movies and chooser URIs, and they are deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Holds every controller start() created, in order, so tearDown can shut down whatever a test
     * left running; recreate() keeps the same controller, so it stays listed once.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void bindUpnp() {
        // binding hands over the UPnP service's binder (its control point is not started)
        TestHelper.bindUpnp(Robolectric.buildService(UpnpService.class).get());
    }

    /**
     * The library page is looked up before destroy, while the fragment manager still holds it. Its
     * scan thread is then joined for at most 10 s, so the suite cannot hang on it and no scan
     * carries on into the next test's database.
     */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> controller : started) {
            // Activities that are already destroyed are skipped, so their lifecycle is not driven
            // a second time.
            if (!controller.get().isDestroyed()) {
                VideoBrowserFragment browser = (VideoBrowserFragment) tabs(controller.get()).getPage(0);
                controller.pause().stop().destroy();
                if (browser != null && browser.scanThread != null) {
                    browser.scanThread.join(10000);
                }
            }
        }
        // Clearing both static handles makes the next test's getInstance and provider open a new
        // database instead of reusing this test's.
        DalratecDatabase.instance = null;
        SearchTermProvider.database = null;
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the main looper
     * afterwards runs the work it posted, such as fragment transactions, so the pages exist before
     * the test looks at them.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Runs the tasks queued on the main looper, so clicks and tab changes take effect before the
     * assertions that follow.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment that hosts the pager's pages; getPage(i) follows the tab order checked in the
     * first test: 0 Library, 1 Search results, 2 Media servers, 3 Libraries.
     */
    private static TabbedMainFragment tabs(MainActivity activity) {
        return (TabbedMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tabbed_layout_main);
    }

    /**
     * Uses the same singleton the app uses, so rows inserted here are visible to the activity's
     * loaders.
     */
    private static SQLiteDatabase db() {
        return DalratecDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** A library movie with its file, a view and its search index rows. */
    private long movie(String name, String imdbId) throws Exception {
        // The file is real but empty and sits in the temp folder; reindexMovie builds the search
        // rows that title searches and suggestions match against.
        long id = TestHelper.movie(temp.newFile(name + ".mp4"), name, imdbId, 1);
        DalratecDatabase.reindexMovie(db(), id);
        return id;
    }

    /** The titles on the results page once its load shows n rows. */
    private static List<String> results(MainActivity activity, int n) throws Exception {
        // Blocks until the results adapter holds exactly n movies, which also waits out a reload
        // after a filter change. Titles come back in adapter order, e.g. "Lantern Street Blues"
        // before "The Lantern Keeper".
        MovieListFragment page = (MovieListFragment) tabs(activity).getPage(1);
        waitFor(() -> page.adapter.movies != null && page.adapter.movies.size() == n);
        List<String> titles = new ArrayList<>();
        page.adapter.movies.forEach(movie -> titles.add(movie.title));
        return titles;
    }

    /**
     * Depth-first search of a view tree for the first Button whose text equals the given text.
     * contentEquals compares against any CharSequence. A label that is never found returns null,
     * so it shows up as a NullPointerException at the click.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mainScreenShowsTheTitleFourTabsAndTheFabRow() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle());
        SlidingTabLayout strip = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.tabStrip.getChildCount(); i++) {
            titles.add(((TextView) strip.tabStrip.getChildAt(i)).getText().toString());
        }
        // The strip holds one TextView per page title, in pager order.
        assertEquals(Arrays.asList("Library", "Search results", "Media servers", "Libraries"), titles);
        assertSame(activity.viewPager, strip.viewPager);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(tabs(activity).getPage(0) instanceof VideoBrowserFragment);
        assertSame(activity.fabSlots, activity.findViewById(R.id.fab_slots));
        assertEquals(View.VISIBLE, activity.fabSlots.getVisibility());

        // Clicking a tab in the strip moves the pager it shares with the activity.
        strip.tabStrip.getChildAt(2).performClick();
        idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void theLibrariesTabShowsItsFabAndLeavingItHidesIt() {
        MainActivity activity = start();
        SlidingTabLayout strip = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        // Tab 3 is Libraries. Its fragment puts its button into the activity's FAB row, not into
        // its own layout.
        strip.tabStrip.getChildAt(3).performClick();
        idle();
        ManageLibrariesFragment libraries = (ManageLibrariesFragment) tabs(activity).getPage(3);
        FloatingActionButton fab = libraries.fab;
        assertSame(activity.fabSlots, fab.getParent());
        // isOrWillBeShown is already true while the show animation runs, so the test does not wait
        // for the animation to end.
        assertTrue(fab.isOrWillBeShown());

        strip.tabStrip.getChildAt(0).performClick();
        idle();
        assertTrue(fab.isOrWillBeHidden());
    }

    @Test
    public void aTypedSearchFiltersTheResultsAndIsKeptWhenTheActivityIsMadeAgain() throws Exception {
        // Two of the three titles contain "lantern", one of them as its second word, so the search
        // has to match inside a title and not only at its start.
        movie("The Lantern Keeper", "tt9000001");
        movie("Lantern Street Blues", "tt9000002");
        movie("The Quiet Orchard", "tt9000003");
        MainActivity activity = start();
        assertEquals(Arrays.asList(), results(activity, 0)); // no filters, no results

        // Delivers the intent a submitted search sends. The activity turns the query into a title
        // filter and switches to tab 1.
        started.get(0).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lantern"));
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("lantern", activity.getFilters()[0].title);
        assertEquals(Arrays.asList("Lantern Street Blues", "The Lantern Keeper"), results(activity, 2));

        // recreate destroys the activity and builds a new one through saved instance state. The
        // filter is still there afterwards, and the results reload under it.
        started.get(0).recreate();
        idle();
        MainActivity again = started.get(0).get();
        assertNotSame(activity, again);
        assertEquals(1, again.getFilters().length);
        assertEquals("lantern", again.getFilters()[0].title);
        assertEquals(Arrays.asList("Lantern Street Blues", "The Lantern Keeper"), results(again, 2));

        // a filter that a caller adds through the FilterHost takes effect too
        again.addFilter(new SearchFilter("orchard"));
        // The new filter is added after "lantern". All three movies then match, so the two filters
        // together widen the results rather than narrow them.
        assertEquals(2, again.getFilters().length);
        assertTrue(results(again, 3).contains("The Quiet Orchard"));
    }

    @Test
    public void aPickedSuggestionBecomesAFilterOnThatMovie() throws Exception {
        long keeper = movie("The Lantern Keeper", "tt9000001");
        movie("Lantern Street Blues", "tt9000002");
        MainActivity activity = start();
        // what the search view asks the provider named in searchable.xml, and sends when a row is picked
        Cursor suggestions = activity.getContentResolver().query(
                Uri.parse("content://com.example.cast.castLocal.provider/search_suggest_query/lantern%20k"),
                null, " ?", new String[] { "lantern k" }, null);
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("The Lantern Keeper", suggestions.getString(suggestions.getColumnIndex("suggest_text_1")));
        // Builds the intent the search view sends when a suggestion row is picked, from that row's
        // data URI and extra data.
        Intent picked = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(suggestions.getString(suggestions.getColumnIndex("suggest_intent_data"))))
                .putExtra(SearchManager.EXTRA_DATA_KEY,
                        suggestions.getString(suggestions.getColumnIndex("suggest_intent_extra_data")));
        suggestions.close();

        started.get(0).newIntent(new Intent(Intent.ACTION_VIEW)); // no data: nothing to filter on
        assertEquals(0, activity.getFilters().length);
        started.get(0).newIntent(picked);
        // The picked intent becomes a filter after start returns, so the test waits for it. Kind
        // "Movie" with the row id selects exactly that movie, which gives one result.
        waitFor(() -> activity.getFilters().length == 1);
        SearchFilter filter = activity.getFilters()[0];
        assertEquals("Movie", filter.kind);
        assertEquals(keeper, filter.id);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(Arrays.asList("The Lantern Keeper"), results(activity, 1));
    }

    @Test
    public void unhideAllBringsHiddenMoviesBackToTheLibrary() throws Exception {
        long id = movie("The Lantern Keeper", "tt9000001");
        // A HiddenFiles row holding the movie's id keeps it out of the library, so the loaded
        // adapter has no items.
        ContentValues hidden = new ContentValues();
        hidden.put("hiddenId", id);
        db().insert("HiddenFiles", null, hidden);
        MainActivity activity = start();
        VideoBrowserFragment library = (VideoBrowserFragment) tabs(activity).getPage(0);
        waitFor(() -> library.adapter.items != null);
        assertEquals(0, library.adapter.getItemCount());

        // The unhide action empties HiddenFiles, and the library reloads with the movie in it.
        shadowOf(activity).clickMenuItem(R.id.action_unhide);
        waitFor(() -> library.adapter.getItemCount() == 1);
        assertEquals(0, db().query("HiddenFiles", null, null, null, null, null, null).getCount());
    }

    @Test
    public void browseForAVideoOpensThePlayerAndTheChooserRemembersItsFolder() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // With the default preference, browsing opens the system document picker for video types.
        shadow.clickMenuItem(R.id.action_browse_for_video);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        Uri video = Uri.parse("content://com.android.providers.media.documents/document/video%3A7");
        // The result goes back through onActivityResult, which starts LocalPlayerActivity on the
        // picked URI.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        Intent player = shadow.getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getData());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Turning file_browser off switches the same menu action to FileChooserActivity.
        preferences.edit().putBoolean("file_browser", false).apply();
        shadow.clickMenuItem(R.id.action_browse_for_video);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Uri root = Uri.fromFile(temp.getRoot());
        Uri folder = Uri.fromFile(new File(temp.getRoot(), "films"));
        Uri file = Uri.fromFile(new File(temp.getRoot(), "films/a.mp4"));
        // The chooser returns the file together with its root and the folder it was in. The next
        // browse reopens at that folder, with the same root passed on.
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(file).putExtra("root", root).putExtra("current", folder));
        assertEquals(file, shadow.getNextStartedActivity().getData());

        shadow.clickMenuItem(R.id.action_browse_for_video);
        chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(folder, chooser.getData());
        assertEquals(root, chooser.getParcelableExtra("root"));
    }

    /** Sets the launch count and first launch so that the next start shows the prompt. */
    private static SharedPreferences promptDue() {
        // Stores 9 launches and a first launch 8 days ago (8 × 24 × 60 × 60 × 1000 = 691,200,000
        // ms), past a week, so the next start brings the count to ten and shows the prompt.
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 9)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).apply();
        return rater;
    }

    /**
     * Each start runs the rater check, so the prompt has to be the latest dialog and already
     * showing.
     */
    private Dialog prompt() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void theRatingPromptAfterTenLaunchesAndAWeekAndItsThreeAnswers() {
        SharedPreferences rater = promptDue();
        // A stored 8 makes this start the ninth launch, one short of the ten needed.
        rater.edit().putLong("launch_count", 8).apply();
        start(); // the 9th launch asks nothing
        assertNull(ShadowDialog.getLatestDialog());

        Dialog dialog = prompt();
        // "Remind me later" resets the count to 0 and leaves dontshowagain false, so the prompt
        // can come back after another ten launches.
        button(dialog.getWindow().getDecorView(), "Remind me later").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, rater.getLong("launch_count", -1));
        assertFalse(rater.getBoolean("dontshowagain", false));

        promptDue();
        dialog = prompt();
        // The newest activity owns the dialog. It supplies the app name for the button label and
        // records the intent it starts.
        MainActivity activity = started.get(started.size() - 1).get();
        button(dialog.getWindow().getDecorView(), "Rate " + activity.getString(R.string.app_name)).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens the store listing for this package and sets dontshowagain.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertTrue(rater.getBoolean("dontshowagain", false));

        // Cleared so the third answer can be shown the prompt again.
        rater.edit().putBoolean("dontshowagain", false).apply();
        promptDue();
        dialog = prompt();
        button(dialog.getWindow().getDecorView(), "No, thanks").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(rater.getBoolean("dontshowagain", false));
        // After "No, thanks" a further start, with the counts still due, creates no new dialog, so
        // the latest is still the old one.
        start();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theMenuOpensTheStoreListing() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // The menu action opens the same listing without going through the dialog.
        shadow.clickMenuItem(R.id.action_rate_app);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadow.getNextStartedActivity().getData());
    }
}
