/*
 * Exercises the download queue end to end. CastApplication.enqueueDownload stores RequiredDownload
 * rows and requests DownloadService, and the tests run the service's onHandleIntent themselves on
 * a worker thread against HTTP servers on loopback. One test fetches from the app's own web server
 * behind an unusable queued item. Two tests use a socket server written here that breaks off its
 * first answer, to check that the retry asks for the rest and that either a 206 or a full 200 ends
 * with the exact body. The last test shows the downloads page in MainActivity and checks that a
 * row follows recorded progress.
 */
package downloads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowMediaScannerConnection;

import app.dalratec.data.DalratecDatabase;
import app.media.DownloadProgressRecorder;
import app.media.UriSourceFile;
import tabs.TabbedMainFragment;
import testutil.TestHelper;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.DownloadService;
import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/** The download queue, DownloadService and the downloads page, against files served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * 64 KiB filled with a pattern that repeats every 251 bytes, so bytes written at a shifted
     * offset fail assertArrayEquals unless the shift is a multiple of 251.
     */
    private static final byte[] BODY = new byte[65536];
    /**
     * Where the first answer breaks off, so the retry's Range must read "bytes=30000-".
     */
    private static final int HALF = 30000;
    private CastApplication app;
    private ServerSocket brokenServer;
    /**
     * Written by the server thread and read by the test thread after the join, hence volatile.
     */
    private volatile String retryRange;
    /**
     * Volatile because the server thread reads it to interrupt the service.
     */
    private volatile Thread serviceThread;
    private ActivityController<MainActivity> controller;

    static {
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) (i * 31 % 251);
    }

    @Before
    public void setUp() {
        app = (CastApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The page 0 scan thread is captured while the activity still exists and joined after
            // destroy, so a scan cannot keep running into the next test.
            Thread scan = ((VideoBrowserFragment) ((TabbedMainFragment) controller.get().getSupportFragmentManager()
                    .findFragmentById(R.id.tabbed_layout_main)).getPage(0)).scanThread;
            controller.pause().stop().destroy();
            if (scan != null)
                scan.join(10000);
        }
        if (brokenServer != null)
            brokenServer.close();
        // Drops the database singleton, as in the database test, so each test opens its own
        // helper.
        DalratecDatabase.instance = null;
    }

    private long rows() {
        // Counts queued downloads; a row is removed as its item ends, whether it succeeded or
        // failed.
        return DatabaseUtils.queryNumEntries(DalratecDatabase.getInstance(app).getReadableDatabase(), "RequiredDownload");
    }

    /** Runs the service that enqueueDownload started, on a worker thread, until the queue is empty (30 s at most). */
    private void runStartedService() throws InterruptedException {
        // Under Robolectric enqueueDownload only records the start request; the test takes it and
        // runs the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, started).get();
        // Calling onHandleIntent directly on a separate thread lets the test wait with a bounded
        // join instead of the service lifecycle.
        serviceThread = new Thread(() -> service.onHandleIntent(started));
        serviceThread.setDaemon(true); // it retries forever while a row stays
        serviceThread.start();
        // Waits at most 30 s; if the thread is still alive, the queue never emptied.
        serviceThread.join(30000);
        assertFalse("the service still runs", serviceThread.isAlive());
    }

    @Test
    public void enqueuedDownloadIsFetchedIntoTheDownloadDirectory() throws Exception {
        File source = temp.newFile("clip.mp4");
        Files.write(source.toPath(), BODY);
        app.addServerMapping("/clip.mp4", new UriSourceFile(Uri.fromFile(source), app));
        // The app's server may not exist yet; this polls for up to 500 × 10 ms = 5 s.
        for (int i = 0; app.webServer == null && i < 500; i++)
            Thread.sleep(10);
        List<String> notified = new ArrayList<>();
        // Collects every name passed to the listeners; the PSEUDO_PROGRESS check runs only after
        // the main looper idles.
        app.addListener(which -> notified.addAll(Arrays.asList(which)));
        File target = new File(app.getDownloadDirectory(), "clip.mp4");

        // an item whose URL cannot be used ends at once and does not hold up the next
        app.enqueueDownload("clip.mp4", new File(app.getDownloadDirectory(), "bad.mp4").getPath(), null);
        app.enqueueDownload("http://127.0.0.1:" + app.getServerPort() + "/clip.mp4", target.getPath(), null);
        // Both rows are queued before the service runs, so one service run must work through both.
        assertEquals(2, rows());
        runStartedService();

        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals(100, app.pendingCount);
        // The finished file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(target.getPath()));
        // The bad item's row is gone as well, so it ended instead of blocking the queue.
        assertEquals(0, rows());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified.contains("PSEUDO_PROGRESS"));
    }

    /**
     * A test-side server: the first answer breaks off with a reset once HALF bytes are on disk;
     * the retry gets 206 with the rest (no Accept-Ranges header) when honourRange, else the whole
     * body as 200; later ones 404.
     */
    private File downloadThroughBrokenServer(final boolean honourRange) throws Exception {
        final File target = new File(app.getDownloadDirectory(), "broken.mp4");
        // Port 0 picks any free port; the socket is bound to loopback only, with a backlog of 5.
        brokenServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (ServerSocket server = brokenServer) { // closed when this thread ends, however it ends
                for (int n = 0; ; n++) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        String range = null;
                        // Reads request headers up to the blank line and keeps only the Range
                        // value, with the "Range:" prefix cut off.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                            if (line.startsWith("Range:"))
                                range = line.substring(6).trim();
                        OutputStream out = s.getOutputStream();
                        if (n == 0) {
                            // Announces the full 65536-byte length but sends only HALF bytes, then
                            // waits up to 5 s until the service has written them to disk, so the
                            // resume point is exactly HALF.
                            out.write(head("200 OK", BODY.length, ""));
                            out.write(BODY, 0, HALF);
                            out.flush();
                            for (int i = 0; target.length() < HALF && i < 500; i++)
                                Thread.sleep(10);
                            // A linger time of 0 makes close send a reset instead of a normal end
                            // of stream, so the client sees a broken transfer.
                            s.setSoLinger(true, 0);
                        } else if (n == 1) {
                            retryRange = range;
                            // For "bytes=30000-", substring(6, length - 1) gives "30000"; with
                            // honourRange false, or no Range header, the answer starts at 0.
                            int from = honourRange && range != null ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
                            // A from of 30000 gives a 206 with Content-Length 35536 and
                            // "Content-Range: bytes 30000-65535/65536".
                            out.write(from == 0 ? head("200 OK", BODY.length, "")
                                    : head("206 Partial Content", BODY.length - from, "Content-Range: bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length + "\r\n"));
                            out.write(BODY, from, BODY.length - from);
                        } else {
                            // Any further request gets an empty 404.
                            out.write(head("404 Not Found", 0, ""));
                        }
                    }
                    if (n == 0)
                        serviceThread.interrupt(); // cuts the service's 3 s pause before its retry short
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();

        app.enqueueDownload("http://127.0.0.1:" + brokenServer.getLocalPort() + "/broken.mp4", target.getPath(), null);
        runStartedService();
        // The retry must have asked for the bytes from HALF onward.
        assertEquals("bytes=" + HALF + "-", retryRange);
        assertEquals(0, rows());
        return target;
    }

    private static byte[] head(String status, int length, String headers) {
        // Accept-Ranges is sent on every status except 206; each answer ends with Connection:
        // close, so each request uses its own connection.
        return ("HTTP/1.1 " + status + (status.startsWith("206") ? "\r\n" : "\r\nAccept-Ranges: bytes\r\n") + headers + "Content-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void brokenDownloadResumesFromThePartOnDisk() throws Exception {
        // The 206 rest is appended to the 30000 bytes already on disk.
        assertArrayEquals(BODY, Files.readAllBytes(downloadThroughBrokenServer(true).toPath()));
    }

    @Test
    public void wholeBodyAnswerToRangeReplacesThePart() throws Exception {
        // The 200 answer carries the whole body again, so it must replace the part on disk rather
        // than be appended to it.
        assertArrayEquals(BODY, Files.readAllBytes(downloadThroughBrokenServer(false).toPath()));
    }

    @Test
    public void downloadsPageListsRowsAndFollowsProgress() {
        // The URL is never fetched here, because the service is not run; the row stays at zero
        // progress.
        app.enqueueDownload("http://example.invalid/clip.mp4", "/storage/Movies/clip.mp4", null);
        // binding hands over the UPnP service's binder (its control point is not started)
        TestHelper.bindUpnp(Robolectric.buildService(UpnpService.class).get());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Shows page 3 and idles so its fragments are created and load their rows.
        activity.viewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        TabbedMainFragment tabs = (TabbedMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tabbed_layout_main);
        // The downloads list is a child fragment of page 3, and its view is the RecyclerView
        // itself.
        RecyclerView list = (RecyclerView) tabs.getPage(3).getChildFragmentManager().findFragmentById(R.id.downloads).getView();

        assertEquals("clip.mp4", text(list, R.id.download_name));
        assertEquals("http://example.invalid/clip.mp4", text(list, R.id.download_url));
        assertEquals(Formatter.formatFileSize(activity, 0), text(list, R.id.download_progress));

        // Records progress for the queued download; the row is expected to show the second
        // argument formatted as a file size.
        new DownloadProgressRecorder(app, app.getNextDownload(), null).recordProgress(40, 26214);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Formatter.formatFileSize(activity, 26214), text(list, R.id.download_progress));
    }

    private static String text(RecyclerView list, int id) {
        // No frame is drawn under Robolectric, so measuring and laying out the list by hand
        // creates its child views; the first child is the only row.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
