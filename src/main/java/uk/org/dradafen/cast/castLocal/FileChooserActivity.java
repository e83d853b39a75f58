/*
 * Lets the user browse storage and hands a chosen directory or file back to the activity that
 * started it. onCreate reads the intent's data (the starting directory) and its "root", "name",
 * "id", "mimeType" and "fileChoose" extras. From these it builds the list of standard storage
 * roots and the chain of ancestors from the root down to the starting directory.
 * onCreateOptionsMenu shows that chain and those roots as two submenus. Picking a menu entry, or a
 * call to openDirectory, replaces currentDirectory and parentDirectories and calls reload on every
 * registered DirectoryListener. The OK button returns the current directory; selectFile returns a
 * file.
 */
package uk.org.dradafen.cast.castLocal;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import filechooser.DirectoryListener;
import filechooser.FileChooserCallbacks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class FileChooserActivity extends AppCompatActivity implements FileChooserCallbacks {
    public Toolbar toolbar;
    /**
     * Standard storage roots, in the fixed order of the loop in onCreate; an entry is left out
     * when its directory could not be found.
     */
    public ArrayList<DirectoryItem> rootEntries;
    /**
     * Ancestors of currentDirectory, from the root first down to the direct parent, in the same
     * order as the parent submenu; currentDirectory itself is not in it.
     */
    public ArrayList<DirectoryItem> parentDirectories;
    public DirectoryItem rootDirectory;
    public DirectoryItem currentDirectory;
    public SubMenu rootMenu;
    public SubMenu parentMenu;
    /**
     * One counter for both submenus, so a parent item and a root item never get the same id.
     */
    public int nextMenuItemId = 0;

    public String mimeType;
    /**
     * Holds -1 when the caller passed no "id"; it is only put back into the result when it is not
     * -1.
     */
    public long id;

    /**
     * True selects the video-file layout and title; false selects the directory layout and title.
     */
    public Boolean fileChoose;
    public ArrayList<DirectoryListener> listeners;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        parentDirectories = new ArrayList<>();

        listeners = new ArrayList<>();
        final String name = getIntent().getStringExtra("name");

        this.id = getIntent().getLongExtra("id", -1);

        final Uri root = getIntent().getParcelableExtra("root");
        this.mimeType = getIntent().getStringExtra("mimeType");
        rootEntries = new ArrayList<>();
        for (final String entry : new String[] {"external", "movies", "downloads", "pictures", "SD Card"}) {

            DirectoryItem item = null;
            if (entry.compareTo("external") == 0) {
                item = new DirectoryItem(Environment.getExternalStorageDirectory(), getString(R.string.external_storage));

            } else if (entry.compareTo("SD Card") == 0) {

                // A storage directory outside the primary external storage is taken as the SD card root.
                final File external = Environment.getExternalStorageDirectory();
                // Returns one app-specific directory per storage volume; an element can be null
                // when its volume is unavailable, so nulls are skipped.
                File[] dirs = ContextCompat.getExternalFilesDirs(this, null);

                for (final File dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    final String absolutePath = dir.getAbsolutePath();
                    if (!absolutePath.startsWith(external.getAbsolutePath())) {
                        // Cutting at "/Android" gives the volume root, e.g.
                        // /storage/sdcard1/Android/data/app/files becomes /storage/sdcard1.
                        final int pos = absolutePath.indexOf("/Android");
                        if (pos != -1) {
                            item = new DirectoryItem(new File(absolutePath.substring(0, pos)), "SD Card");
                            break;
                        }
                    }

                }

            } else if (entry.compareTo("movies") == 0) {
                item = new DirectoryItem(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), getString(R.string.movies_dir));

            } else if (entry.compareTo("downloads") == 0) {
                item = new DirectoryItem(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.downloads_dir));

            } else if (entry.compareTo("pictures") == 0) {
                item = new DirectoryItem(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.pictures_dir));

            }

            // item stays null when no SD card volume was found, and that entry is dropped.
            if (item != null) {
                rootEntries.add(item);
                Log.d("FileChooserActivity", "File " + item.file.getAbsolutePath() + " " + item.name);
            }
        }

        Environment.getExternalStorageDirectory();
        // This block and the next only log free space per volume; they change no state.
        final File[] externals = ContextCompat.getExternalFilesDirs(this, null);
        if (externals != null) {
            for (final File external : externals) {
                if ((external != null) && external.isDirectory()) {
                    Log.d("FileChooserActivity", "Directory space " + external.getAbsolutePath() + " " + external.getFreeSpace());
                }
            }
        }
        final File[] movieDirs = ContextCompat.getExternalFilesDirs(this, Environment.DIRECTORY_MOVIES);
        if (movieDirs != null) {
            for (final File external : movieDirs) {
                if ((external != null) && external.isDirectory()) {
                    Log.d("FileChooserActivity", "Directory space " + external.getAbsolutePath() + " " + external.getFreeSpace());
                }
            }

        }
        Log.d("FileChooserActivity", "External public movies = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));

        // The caller must pass a "root" Uri extra; its path is compared as a string with each
        // standard root's absolute path.
        final String rootPath = root.getPath();
        DirectoryItem rd = null;
        for (DirectoryItem di : rootEntries) {
            if (rootPath.compareTo(di.file.getAbsolutePath()) == 0) {

                // An exact match reuses the friendly label, e.g. the primary storage path is shown
                // with the external-storage string rather than its folder name.
                rd = new DirectoryItem(new File(rootPath), di.name);
                break;
            }
        }
        if (rd == null) {
            rd = new DirectoryItem(new File(rootPath));
        }

        rootDirectory = rd;

        if (name != null) {
            // The intent's data Uri gives the starting directory; "name", when present, overrides
            // the folder name as its label.
            currentDirectory = new DirectoryItem(new File(getIntent().getData().getPath()), name);
        } else {
            currentDirectory = new DirectoryItem(new File(getIntent().getData().getPath()));
        }

        fileChoose = getIntent().getBooleanExtra("fileChoose", false);
        setContentView(!fileChoose ? R.layout.activity_choose_source_directory : R.layout.activity_choose_a_video);
        if (currentDirectory.file.compareTo(rootDirectory.file) != 0) {
            ArrayList<File> parents = new ArrayList<>();
            File parentFile = currentDirectory.file;
            // Walks up from the current directory and collects each parent. With root /a and
            // current /a/b/c this collects /a/b then /a; reversed, it gives [/a, /a/b]. If current
            // is not under root, the walk stops only when getParentFile returns null, at the
            // filesystem root.
            while ((parentFile != null) && (parentFile.compareTo(rootDirectory.file) != 0)) {
                parentFile = parentFile.getParentFile();
                if (parentFile != null) {
                    parents.add(parentFile);
                }
            }
            Collections.reverse(parents);
            for (File parent : parents) {
                DirectoryItem element = new DirectoryItem(parent);
                // The root's own object is reused so its label shows in the parent submenu.
                if (parent.compareTo(rootDirectory.file) == 0) {
                    element = rootDirectory;
                }
                parentDirectories.add(element);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (fileChoose)
        {
            toolbar.setTitle(R.string.choose_video_file);

        }
        else
        {
            toolbar.setTitle(R.string.choose_source_directory);
        }
        this.setSupportActionBar(toolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar();

        // Null check, because only one of the two layouts may contain an OK button.
        final Button b = (Button) findViewById(R.id.idOK);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent i = new Intent();
                    // Returns the current directory and the root; the "current" extra is only
                    // added by selectFile.
                    i.setData(Uri.fromFile(currentDirectory.file));
                    if (FileChooserActivity.this.id != -1) {
                        i.putExtra("id", FileChooserActivity.this.id);
                    }
                    i.putExtra("root",Uri.fromFile(rootDirectory.file));
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
        }
    }

    /**
     * Each listener's reload is called after currentDirectory has changed.
     */
    public final void notifyListeners() {
        for (DirectoryListener l : listeners) {
            l.reload();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void setDirectoryListener(DirectoryListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void selectFile(File file) {
        final Intent i = new Intent();
        i.setData(Uri.fromFile(file));
        if (FileChooserActivity.this.id != -1) {
            i.putExtra("id", FileChooserActivity.this.id);
        }
        i.putExtra("root",Uri.fromFile(rootDirectory.file));
        i.putExtra("current", Uri.fromFile(currentDirectory.file));
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_source_directory, menu);
        super.onCreateOptionsMenu(menu);
        // The submenus are kept for openDirectory and onOptionsItemSelected, which both add to
        // parentMenu and so must not run before this method.
        rootMenu = menu.findItem(R.id.root_directory).getSubMenu();
        parentMenu = menu.findItem(R.id.parent_directory).getSubMenu();

        // Create the parent list
        parentMenu.clear();
        for (DirectoryItem d : parentDirectories) {
            d.menuItemId = parentMenu.add(0, nextMenuItemId++, 0, d.name).getItemId();
        }
        // getItem returns the submenu's own header item; its title shows the current directory's
        // name.
        parentMenu.getItem().setTitle(currentDirectory.name);

        // Now the standard roots
        for (DirectoryItem d : rootEntries) {
            d.menuItemId = rootMenu.add(Menu.NONE, nextMenuItemId++, 0, d.name).getItemId();
        }

        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // A root entry resets the chain to empty. A parent entry makes that ancestor current and
        // keeps only the entries before it: with chain [/a, /a/b, /a/b/c], picking /a/b makes /a/b
        // current and leaves [/a].
        boolean changed = false;
        final int id = item.getItemId();

        for (DirectoryItem d : rootEntries) {
            if (d.menuItemId == id) {
                // A copy becomes current, so that openDirectory, which gives the current
                // directory a parent-menu id, leaves the root entry's root-menu id alone.
                currentDirectory = new DirectoryItem(d.file, d.name);
                rootDirectory = d;
                parentDirectories.clear();
                parentMenu.clear();
                changed = true;
                break;
            }
        }

        ArrayList<DirectoryItem> parents = new ArrayList<>();

        // parents collects the entries passed before the match; it is only used when a match was
        // found.
        if (!changed) {
            for (DirectoryItem d : parentDirectories) {
                if (d.menuItemId == id) {
                    currentDirectory = d;
                    parentMenu.clear();
                    changed = true;
                    break;
                }
                parents.add(d);
            }
        }
        if (changed) {
            parentDirectories = parents;
            // The cleared parent submenu is rebuilt with fresh ids from the shared counter.
            for (DirectoryItem d : parentDirectories) {
                d.menuItemId = parentMenu.add(0, nextMenuItemId++, 0, d.name).getItemId();
            }
            parentMenu.getItem().setTitle(currentDirectory.name);
            notifyListeners();
        }

        // Handle presses on the action bar items
        switch (id) {
            // The Up button closes the activity without calling setResult.
            case android.R.id.home:
                // finishAfterTransition lets a shared-element transition play back on Lollipop and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityCompat.finishAfterTransition(this);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        // True is returned for every item, including ones that matched nothing.
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void openDirectory(File file, String name) {
        // The current directory is pushed onto the chain and the parent submenu before the new
        // directory replaces it; the submenu then keeps matching parentDirectories in order.
        currentDirectory.menuItemId = parentMenu.add(0, nextMenuItemId++, 0, currentDirectory.name).getItemId();
        parentDirectories.add(currentDirectory);
        currentDirectory = new DirectoryItem(file, name);
        parentMenu.getItem().setTitle(currentDirectory.name);
        notifyListeners();
    }

    /**
     * Pairs a directory with its display label; menuItemId is only set when the item is added to
     * one of the submenus.
     */
    public final class DirectoryItem {
        public File file;
        public String name;
        public int menuItemId;

        /**
         * The label defaults to the last path segment.
         */
        public DirectoryItem(File file) {
            this.file = file;
            this.name = file.getName();
        }

        public DirectoryItem(File file, String name) {
            this.file = file;
            this.name = name;
        }
    }

}
