/*
 * Drives FileChooserActivity through intents that carry the current folder as data plus root,
 * fileChoose and mimeType extras, and checks its navigation state and result intent. Folder mode
 * is covered by opening subfolders, going back through the parent and root menus, and confirming
 * with OK; file mode is covered by picking a video. click handles rows that appear only after
 * loading: it idles, lays out and retries until the named row can be clicked. Folders live under a
 * per-test TemporaryFolder, and the database singleton is reset after each test.
 */
package uk.org.dradafen.cast.castLocal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMimeTypeMap;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.fileChoose.FileAdapter;
import uk.org.dradafen.cast.castLocal.ptc.R;

/** FileChooserActivity in folder mode and in file mode, on folders the test makes. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Nulling the static instance keeps the next test, which runs in a fresh Robolectric
        // application, from reusing this test's database object.
        DalratecDatabase.instance = null;
    }

    private FileChooserActivity start(File current, File root, boolean fileChoose) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class);
        intent.setData(Uri.fromFile(current));
        intent.putExtra("root", Uri.fromFile(root));
        intent.putExtra("fileChoose", fileChoose);
        // "video/" is a type prefix; the file-mode test expects that only the .mp4 passes it.
        intent.putExtra("mimeType", "video/");
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        // Runs the work posted during setup, so menus and root entries are in place when start
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the grid's loader, lays the grid out and clicks the row named name. */
    private void click(Activity activity, int gridId, String name) throws Exception {
        RecyclerView grid = activity.findViewById(gridId);
        FileAdapter adapter = (FileAdapter) grid.getAdapter();
        // Tries up to 500 times with a 10 ms sleep each, about 5 s plus idle time, then fails with
        // the missing name.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Without an explicit measure and layout the RecyclerView has no size and makes no
            // view holders, so findViewHolderForAdapterPosition would return null. 800x800 is
            // enough room for the few rows these folders hold.
            grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 800, 800);
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Positions in adapter.files match adapter positions, so i can be passed straight
                // to findViewHolderForAdapterPosition.
                if (adapter.files.get(i).file.getName().equals(name)) {
                    grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.file_chooser).performClick();
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail(name + " not listed");
    }

    @Test
    public void folderModeOpensFoldersGoesBackThroughParentsAndOkReturnsTheFolder() throws Exception {
        File root = temp.getRoot();
        new File(root, "Films/Drama").mkdirs();
        FileChooserActivity activity = start(root, root, false);
        // Root entry 1 is expected to be the public Movies directory, given as an absolute path;
        // the second test relies on the same index.
        File movies = activity.rootEntries.get(1).file;
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), movies);
        assertTrue(movies.isAbsolute());

        click(activity, R.id.recycler_view, "Films");
        assertEquals(new File(root, "Films"), activity.currentDirectory.file);
        click(activity, R.id.recycler_view, "Drama");
        assertEquals(new File(root, "Films/Drama"), activity.currentDirectory.file);
        // the parent submenu holds root and Films; picking Films goes back to it
        assertEquals(2, activity.parentMenu.size());
        // After two levels the submenu holds exactly two entries, so index 1 is Films.
        MenuItem films = activity.parentMenu.getItem(1);
        activity.onOptionsItemSelected(films);
        assertEquals(new File(root, "Films"), activity.currentDirectory.file);

        // OK returns the folder currently shown, with the root extra handed back unchanged, and
        // finishes the activity.
        activity.findViewById(R.id.idOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(new File(root, "Films")), result.getData());
        assertEquals(Uri.fromFile(root), result.getParcelableExtra("root"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRootEntryPickedAgainFromOneOfItsFoldersGoesBackToIt() throws Exception {
        FileChooserActivity activity = start(temp.getRoot(), temp.getRoot(), false);
        File movies = activity.rootEntries.get(1).file;
        // Made after start, under the Movies directory, so the chooser lists it only once it
        // navigates there.
        new File(movies, "Kids").mkdirs();
        activity.onOptionsItemSelected(activity.rootMenu.getItem(1));
        assertEquals(movies, activity.currentDirectory.file);
        click(activity, R.id.recycler_view, "Kids");
        assertEquals(new File(movies, "Kids"), activity.currentDirectory.file);

        // Selecting the root entry that is already current must still navigate back to the root
        // itself and not stay in Kids.
        activity.onOptionsItemSelected(activity.rootMenu.getItem(1));
        assertEquals(movies, activity.currentDirectory.file);
    }

    @Test
    public void fileModeListsVideosAndReturnsTheFileItsRootAndFolder() throws Exception {
        // Mapping both extensions lets the type filter tell them apart: .txt maps to text/plain,
        // which is outside the video/ prefix.
        ShadowMimeTypeMap mimeTypes = shadowOf(android.webkit.MimeTypeMap.getSingleton());
        mimeTypes.addExtensionMimeTypeMapping("mp4", "video/mp4");
        mimeTypes.addExtensionMimeTypeMapping("txt", "text/plain");
        File root = temp.getRoot();
        File films = temp.newFolder("Films");
        new File(films, "clip.mp4").createNewFile();
        new File(films, "notes.txt").createNewFile();
        // The chooser opens in Films, and root is its parent, so the result has three distinct
        // URIs to check.
        FileChooserActivity activity = start(films, root, true);

        click(activity, R.id.file_recycler_view, "clip.mp4");
        RecyclerView grid = activity.findViewById(R.id.file_recycler_view);
        // Only clip.mp4 of the two files is listed, so the count is 1.
        assertEquals(1, grid.getAdapter().getItemCount());
        // In file mode, clicking a file sets the result directly; no OK press is involved.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(new File(films, "clip.mp4")), result.getData());
        assertEquals(Uri.fromFile(root), result.getParcelableExtra("root"));
        assertEquals(Uri.fromFile(films), result.getParcelableExtra("current"));
    }

    @Test
    public void backLeavesTheChooser() {
        FileChooserActivity activity = start(temp.getRoot(), temp.getRoot(), false);
        // Both the down and the up event are sent, as a real key press does, so a handler on
        // either one sees the back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
