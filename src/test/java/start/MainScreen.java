/*
 * Launches the app under Robolectric against local servers and records its first screen. It serves
 * a videos folder through StandIns and a movie database through MovieDbServer, and sets the system
 * properties that point the app at both. It then builds the manifest's launcher activity and waits
 * until one renderer, one server and the library's items are present. Next it prints what is
 * visible on screen and draws the decor view into a PNG. The finally block takes things down in
 * the reverse of their start order: the activity, then the UPnP service and devices, then the
 * movie database, then the base-URL property.
 */
package start;

import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import details.MovieInfoFetcher;
import moviedb.MovieDbServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openhome.net.controlpoint.CpStack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tabs.TabbedMainFragment;
import testutil.TestHelper.StandIns;

import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.PlayServicesShadow;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.main.SlidingTabLayout;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/**
 * The app's start (not a test: its name keeps it out of `mvn test`). Robolectric is the host: it
 * makes CastApplication from the manifest, and this class plays the device's part. It starts the
 * stand-in UPnP devices (a media server over -Dstart.videos, default one made-up video) and the
 * stand-in movie database on 127.0.0.1, points the app at them (upnp.devices, moviedb.url), starts
 * the manifest's launcher activity, prints what its first screen shows and saves it (once the
 * first run's Cast intro overlay is touched away) as target/main-screen.png. Play services count
 * as present (PlayServicesShadow). Run: mvn -B -q test -Dtest=MainScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = PlayServicesShadow.class)
public class MainScreen {

    @Test
    public void start() throws Exception {
        // When -Dstart.videos is absent, a new temp folder gets one 4096-byte file with an .mp4
        // name, so the media server has exactly one entry to list.
        File videos;
        if (System.getProperty("start.videos") != null) {
            videos = new File(System.getProperty("start.videos"));
        } else {
            videos = Files.createTempDirectory("videos").toFile();
            Files.write(new File(videos, "The Lantern Keeper.mp4").toPath(), new byte[4096]);
        }
        MovieDbServer movieDb = new MovieDbServer();
        // The URL the app uses is read back from the server through getBaseUrl below rather than
        // built from a fixed port.
        movieDb.start(0);
        // Both start as null so the finally block can tell which of them were created before a
        // failure; movieDb needs no such check because it is built before the try.
        StandIns upnp = null;
        ActivityController<? extends Activity> controller = null;
        try {
            upnp = new StandIns(videos);
            // StandIns.start sets upnp.devices to the renderer and server description URLs,
            // creates UpnpService and registers its binder for bindService. It must run before the
            // activity is set up, so that the activity binds to this service.
            UpnpService.ControlPoint found = upnp.start();
            // Set before the activity is built, so the base URL is already in place when any app
            // code starts.
            System.setProperty(MovieInfoFetcher.BASE_URL_PROPERTY, movieDb.getBaseUrl());
            System.out.println("Stand-ins: -Dupnp.devices=" + System.getProperty(CpStack.DEVICES) + " (media server over "
                    + videos + "), -Dmoviedb.url=" + movieDb.getBaseUrl());

            Application app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest's launcher entry. Its component class is
            // loaded by name and built with setup(), which runs create, start, resume and makes
            // the window visible.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            controller = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            // the devices found and the library loaded
            VideoBrowserFragment library = (VideoBrowserFragment) ((TabbedMainFragment) ((MainActivity) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.tabbed_layout_main)).getPage(0);
            // waitFor idles the main looper every 20 ms for up to 30 s and fails the run if the
            // condition never holds. It needs exactly one renderer and one server, which are the
            // two devices StandIns registers, and a non-null item list in the library.
            waitFor(() -> found.renderers.size() == 1 && found.servers.size() == 1 && library.adapter.items != null);

            System.out.println("Application: " + app.getClass().getName() + ", activity: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            // print passes the indent unchanged to children, so the output stays flat; only list
            // rows get two extra spaces.
            print(root, "");
            // On a first run the Cast intro overlay covers the screen: touch it away, as the user would.
            if (((MainActivity) activity).introHighlight instanceof View) {
                ((View) ((MainActivity) activity).introHighlight).performClick();
                // Idling runs the work the click posted, so the overlay is gone before the screen
                // is drawn.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("(touched the Cast intro overlay away)");
            }
            File png = new File("target/main-screen.png");
            // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifier
            // sets. NATIVE graphics mode is what makes draw put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            if (controller != null) {
                // The activity is taken down before the UPnP service whose binder it was handed.
                controller.pause().stop().destroy();
            }
            if (upnp != null) {
                upnp.stop();
            }
            movieDb.stop();
            // Cleared so no later run in the same JVM picks up this server's URL.
            System.clearProperty(MovieInfoFetcher.BASE_URL_PROPERTY);
        }
    }

    /** What a visible view shows: title and menu, tabs, list rows, buttons and texts. */
    static void print(View view, String indent) {
        // getGlobalVisibleRect is false for a view that is wholly clipped or off screen, so only
        // what a user could see is printed, and hidden subtrees are skipped whole.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) { // on screen only
            return;
        }
        // Each recognised kind is printed and its children are not visited; only the final
        // ViewGroup branch recurses. Order matters: Toolbar is a ViewGroup and Button is a
        // TextView, so both must be tested before the more general branches.
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            System.out.println(indent + "Title: " + toolbar.getTitle());
            Menu menu = toolbar.getMenu();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                // Menu items hidden by the activity are left out, so the line shows only what the
                // toolbar offers.
                if (menu.getItem(i).isVisible()) {
                    items.add(String.valueOf(menu.getItem(i).getTitle()));
                }
            }
            System.out.println(indent + "Menu: " + String.join(", ", items));
        } else if (view instanceof SlidingTabLayout) {
            SlidingTabLayout tabs = (SlidingTabLayout) view;
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.tabStrip.getChildCount(); i++) {
                String title = String.valueOf(((TextView) tabs.tabStrip.getChildAt(i)).getText());
                // The current page's title is bracketed; for tabs A and B with page 1 current, the
                // line reads "Tabs: A | [B]".
                titles.add(i == tabs.viewPager.getCurrentItem() ? "[" + title + "]" : title);
            }
            System.out.println(indent + "Tabs: " + String.join(" | ", titles));
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // getItemCount counts every adapter row, but only bound children are printed. So
            // "List: 40 rows" may be followed by fewer Row lines.
            System.out.println(indent + "List: " + list.getAdapter().getItemCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                System.out.println(indent + "  Row: " + String.join(" | ", texts));
            }
        } else if (view instanceof FloatingActionButton) {
            System.out.println(indent + "Floating button");
        } else if (view instanceof Button) {
            System.out.println(indent + "Button: " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            // TextViews with empty text are skipped, to avoid blank lines.
            if (((TextView) view).getText().length() > 0) {
                System.out.println(indent + "Text: " + ((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Gathers the non-empty texts of a row depth first, in child order. Unlike print it checks
     * only visibility, not the on-screen rect, so a row that is partly scrolled out is still read
     * whole.
     */
    static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
