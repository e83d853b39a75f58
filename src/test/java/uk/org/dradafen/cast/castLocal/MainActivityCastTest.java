/*
 * Starts MainActivity with UpnpService made unbindable and Play services status set through
 * PlayServicesShadow, then checks the main screen's cast behaviour. This covers cast setup and
 * resolution, the cast intro overlay, the queue item and queue screen, the settings switch to the
 * file chooser, and the library row menu. The tests expect that invoking the media route menu item
 * opens a cast session when none exists and ends the current one otherwise, and they use this to
 * move between states. menu idles the looper before reading the toolbar menu, because menu updates
 * are posted. tearDown resets the static state that tests change: the shadow's status and the
 * database instance.
 */
package uk.org.dradafen.cast.castLocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.dalratec.data.DalratecDatabase;
import tabs.TabbedMainFragment;
import testutil.TestHelper;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.queue.ui.QueueListViewActivity;
import uk.org.dradafen.cast.castLocal.settings.CastPreference;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/** The main screen's cast jobs, on a Robolectric device with Play services (PlayServicesShadow). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class MainActivityCastTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The status is static and outlives the test, so it goes back to SUCCESS for the next one.
        PlayServicesShadow.status = ConnectionResult.SUCCESS;
        DalratecDatabase.instance = null;
    }

    private MainActivity start() {
        // UPnP plays no part here: its service is left unbound.
        Application app = RuntimeEnvironment.getApplication();
        // An unbindable component makes bindService for UpnpService fail, so no UPnP service is
        // involved in these tests.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UpnpService.class));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The toolbar's menu once the posted menu work has run. */
    private static Menu menu(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.toolbar.getMenu();
    }

    @Test
    public void missingPlayServicesAskForResolutionWithRequest123() {
        // Set before start, because the Play services check runs while the activity is being
        // created.
        PlayServicesShadow.status = ConnectionResult.SERVICE_MISSING;
        MainActivity activity = start();
        // With Play services missing, no cast context exists until the resolution succeeds.
        assertNull(activity.castContext);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button starts the resolution activity for a result; its request
        // code must be 123.
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, resolution.requestCode);

        // Delivering the resolution's result with SUCCESS should turn cast on, create the context
        // and put the route item into the menu.
        shadowOf(activity).receiveResult(resolution.intent, ConnectionResult.SUCCESS, null);
        assertTrue(activity.castApplication.castAvailable);
        assertNotNull(activity.castContext);
        assertSame(menu(activity).findItem(R.id.media_route_menu_item), activity.castMenuItem);
    }

    @Test
    public void aCastContextThatFailsLeavesCastOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cast framework needs this options-provider meta-data to create its context; without
        // it, cast stays unavailable.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        MainActivity activity = start();
        assertFalse(activity.castApplication.castAvailable);
        assertNull(activity.castContext);
    }

    @Test
    public void theCastButtonIsIntroducedByAnOverlay() {
        MainActivity activity = start();
        assertSame(menu(activity).findItem(R.id.media_route_menu_item), activity.castMenuItem);
        ArrayList<View> overlays = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        String intro = activity.getString(R.string.introducing_cast);
        decor.findViewsWithText(overlays, intro, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view shows the intro text, which means the overlay is drawn once and not
        // stacked.
        assertEquals(1, overlays.size());

        // Clicking the overlay dismisses it and clears introHighlight, so a second overlay is not
        // expected.
        overlays.get(0).performClick();
        assertNull(activity.introHighlight);
    }

    @Test
    public void theQueueItemShowsOnlyWhileConnected() {
        MainActivity activity = start();
        assertFalse(menu(activity).findItem(R.id.action_show_queue).isVisible());

        // First invocation: a session opens and the queue item appears. Second: the session ends,
        // castSession becomes null and the item hides again.
        menu(activity).performIdentifierAction(R.id.media_route_menu_item, 0);
        assertTrue(activity.castSession.isConnected());
        assertTrue(menu(activity).findItem(R.id.action_show_queue).isVisible());

        menu(activity).performIdentifierAction(R.id.media_route_menu_item, 0);
        assertNull(activity.castSession);
        assertFalse(menu(activity).findItem(R.id.action_show_queue).isVisible());
    }

    @Test
    public void theQueueScreenIsEmptyWhenNothingIsLoaded() {
        MainActivity activity = start();
        // A session must be connected first, since the queue item only shows while connected.
        menu(activity).performIdentifierAction(R.id.media_route_menu_item, 0);
        menu(activity).performIdentifierAction(R.id.action_show_queue, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueueListViewActivity.class.getName(), started.getComponent().getClassName());

        QueueListViewActivity queue = Robolectric.buildActivity(QueueListViewActivity.class, started).setup().get();
        // With nothing loaded the adapter has zero rows and the list's empty view is shown.
        assertEquals(0, queue.getListAdapter().getCount());
        assertEquals(View.VISIBLE, queue.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void theSettingsScreenSwitchesToTheAppsFileChooser() {
        MainActivity activity = start();
        menu(activity).performIdentifierAction(R.id.action_settings, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        CastPreference settings = Robolectric.buildActivity(CastPreference.class, started).setup().get();
        // Idling lets the preference list fill in before its first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        settings.getListView().performItemClick(null, 0, 0); // file_browser, checked by default

        // After the switch, browsing for a video opens the app's own FileChooserActivity.
        menu(activity).performIdentifierAction(R.id.action_browse_for_video, 0);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), browse.getComponent().getClassName());
    }

    @Test
    public void theRowMenuShowsInASessionAndOffersThePurchaseUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getFilesDir(), "movie.mp4");
        video.createNewFile();
        // One library movie with no IMDb id and a view date of 0, enough to give the library a
        // single row.
        TestHelper.movie(video, "Movie", null, 0);
        MainActivity activity = start();
        TabbedMainFragment tabs = (TabbedMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tabbed_layout_main);
        VideoBrowserFragment library = null;
        // The library page is found by type among the tab fragments rather than by position.
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof VideoBrowserFragment) {
                library = (VideoBrowserFragment) page;
            }
        }
        // Up to 500 rounds of sleeping and idling, until the first row is bound or time runs out.
        for (int i = 0; i < 500 && library.recyclerView.getChildCount() == 0; i++) {
            Thread.sleep(10); // the library loads off the main thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // With no session, the row's menu button is hidden.
        assertEquals(View.GONE, library.recyclerView.getChildAt(0).findViewById(R.id.menu).getVisibility());

        View rowMenu = null;
        for (int shown : new int[] { View.VISIBLE, View.GONE, View.VISIBLE }) { // the session starts, ends, starts again
            menu(activity).performIdentifierAction(R.id.media_route_menu_item, 0);
            // Idling for 20 ms lets the session change reach the list and rebind its rows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The row is looked up again each round, because rebinding may replace the child view.
            rowMenu = library.recyclerView.getChildAt(0).findViewById(R.id.menu);
            assertEquals(shown, rowMenu.getVisibility());
        }
        // The loop ends in the VISIBLE state, so the menu can be clicked; the test expects the
        // purchase dialog to report that purchases are unavailable.
        rowMenu.performClick();
        assertEquals("Purchases are not available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
