/*
 * Lists the user's local library folders from the LocalLibrary table and lets the user add, change
 * or remove them. A loader fills the adapter. Add and edit both start FileChooserActivity under
 * the same request code; the result either updates the row whose id came back or inserts a new
 * one. Delete removes the row at once. Each write takes the database write lock, then notifies
 * CastApplication listeners of LocalLibrary and restarts loader 0 to refresh the list. The
 * floating action button is borrowed from a FabHost activity: it is taken in setupFab, shown only
 * while the page is active, and handed back in onStop and onDestroy.
 */
package uk.org.dradafen.cast.castLocal.manageLibraries;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import app.dalratec.data.DalratecDatabase;
import app.dalratec.data.FabHost;

import pager.PageCallbacks;
import pager.PageEvents;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.FileChooserActivity;
import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

import app.media.StoragePermissionHelper;

public class ManageLibrariesFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<List<ManageLibrariesFragment.LibraryItem>>,
        LibraryAdapter.LibraryActionListener, PageCallbacks, PageEvents {

    private static final String TAG = "ManageLibrariesFragment";

    /**
     * Main-thread handler created in onViewCreated; onResumeFragment posts through it, so that
     * call must come after the view is created.
     */
    public Handler handler;

    public LibraryAdapter adapter;
    public RecyclerView recyclerView;
    public View progressIndicator;

    /**
     * Shared by the add and edit launches; onActivityResult tells them apart by the id extra, not
     * by this code.
     */
    public int fileChooserRequestCode = 1;

    /**
     * True from onPageActivated until onPageDeactivated or onDestroy. fab.show is called only while it is
     * set.
     */
    public boolean pageActive = false;

    public List<LibraryItem> libraries;

    /**
     * Null whenever the fab is not held: before setupFab finds a FabHost, and after onStop gives
     * it back.
     */
    public FloatingActionButton fab = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        return inflater.inflate(R.layout.fragment_manage_libraries, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG,"onViewCreated");
        handler = new Handler(Looper.getMainLooper());

        CastApplication app = (CastApplication) requireActivity().getApplication();

        adapter = new LibraryAdapter(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        progressIndicator = view.findViewById(R.id.progress_indicator);

        final Context context = requireActivity();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Loader id 0 is the one restarted after each write; initLoader reuses an existing loader
        // for this id instead of starting over.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        setupFab();
    }

    @Override
    public final Loader<List<LibraryItem>> onCreateLoader(int id, Bundle args) {
        return new LibraryListLoader(requireActivity());
    }

    @Override
    public final void onLoadFinished(Loader<List<LibraryItem>> loader, List<LibraryItem> data) {
        libraries = data;

        // The progress indicator is hidden after any finished load, including an empty one.
        progressIndicator.setVisibility(View.GONE);

        adapter.libraries = libraries;
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onLoaderReset(Loader<List<LibraryItem>> loader) {
    }

    /**
     * Called by both row listeners; the clicked view's id decides the action, and a view with
     * neither id does nothing.
     */
    public final void onLibraryAction(View button, LibraryItem item) {
        EditLibraryRunnable runnable = new EditLibraryRunnable(this, item);
        if (button.getId() == R.id.button_edit) {
            // Editing goes through the storage permission helper, which is given the runnable that
            // opens the chooser.
            StoragePermissionHelper.requestStoragePermission(requireActivity(), runnable, null);
        } else if (button.getId() == R.id.button_delete) {
            final DalratecDatabase instance = DalratecDatabase.getInstance(requireActivity().getApplicationContext());
            final SQLiteDatabase database;
            // The write lock is held around opening the database and deleting, so this cannot
            // overlap the loader's locked read; finally releases it even if delete throws.
            instance.writeLock().lock();
            try {
                database = instance.getWritableDatabase();
                database.delete(
                        "LocalLibrary",
                        "LibraryId= ?",
                        new String[]{String.valueOf(item.id)});
            } finally {
                instance.writeLock().unlock();
            }
            // Told after the lock is released, as for an added or edited library.
            ((CastApplication) requireActivity().getApplication()).notifyListeners("LocalLibrary");
            // Restarting loader 0 re-reads the table so the deleted row leaves the list.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results that were cancelled or carry another request code are ignored.
        if (requestCode == fileChooserRequestCode && resultCode == Activity.RESULT_OK) {
            final CastApplication castApplication = (CastApplication) requireActivity().getApplication();

            DalratecDatabase instance = DalratecDatabase.getInstance(requireActivity().getApplicationContext());
            SQLiteDatabase database;
            instance.writeLock().lock();
            try {
                database = instance.getWritableDatabase();

                ContentValues values = new ContentValues();

                // Both stored values are file paths taken from URIs: the chosen directory from the
                // result data, and the root from the root extra.
                String directory = data.getData().getPath();
                Uri root = data.getParcelableExtra("root");

                values.put("LibraryDirectory", directory);
                values.put("LibraryRoot", root.getPath());

                // An id extra means an existing library was being edited, so that row is updated;
                // without one a new row is inserted. The -1 default is never reached because
                // hasExtra is checked first.
                if (data.hasExtra("id")) {
                    long id = data.getLongExtra("id", -1L);
                    database.update(
                            "LocalLibrary",
                            values,
                            "LibraryId = ?",
                            new String[] {String.valueOf(id)});
                } else {
                    database.insert(
                            "LocalLibrary",
                            null,
                            values);
                }
            } finally {
                instance.writeLock().unlock();
            }

            castApplication.notifyListeners("LocalLibrary");
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public final void onResumeFragment(Activity activity) {
        Log.d(TAG,"OnResumeFragment");
        if (activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            // The pending action is read and cleared together, so a later resume does not start
            // the add flow again.
            String searchQuery = mainActivity.pendingAction;
            mainActivity.pendingAction = null;
            if (searchQuery != null && searchQuery.equals("add_library")) {
                // Posting defers the permission request and chooser launch until after this resume
                // callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        StoragePermissionHelper.requestStoragePermission(mainActivity, new FileChooserLaunchRunnable(), null);
                    }
                });
            }
        }
        // onStop may have released the fab, so get it again here.
        if (fab == null) {
            setupFab();
        } else {
            // A fab that is still held is shown again only if the page is active.
            if (pageActive) {
                fab.show();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");

        // Re-acquires the fab that onStop handed back.
        if (fab == null) {
            setupFab();
        }
    }

    @Override
    public final void onPageActivated() {
        Log.d(TAG,"onPageActivated");
        // Set before setupFab so that, when the fab is taken fresh here, setupFab shows it.
        pageActive = true;
        if (fab == null) {
            setupFab();
        } else {
            fab.show();
        }
    }

    @Override
    public final void onPageDeactivated() {
        Log.d(TAG,"onPageDeactivated");
        // Cleared first so that a later setupFab does not show the fab while the page is inactive.
        pageActive = false;
        if (fab != null) {
            fab.hide();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Gives any fab still held back to the host activity.
        if (fab != null && requireActivity() instanceof FabHost) {
            ((FabHost) requireActivity()).setFab(fab);
        }
        pageActive = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.d(TAG,"onStop");
        // Hides the fab before handing it back, so the host receives it hidden.
        hideFab();
        if (fab != null && requireActivity() instanceof FabHost) {
            ((FabHost) requireActivity()).setFab(fab);
            // Dropping the reference makes the next onStart, onResumeFragment or onPageActivated get it
            // again through setupFab.
            fab = null;
        }
    }

    @Override
    public final void hideFab() {
        if (fab != null) {
            fab.hide();
        }
    }

    public final void setupFab() {
        // Only a FabHost activity can lend a fab; with any other activity fab stays null and
        // nothing is wired.
        if (fab == null && requireActivity() instanceof FabHost) {
            fab = ((FabHost) requireActivity()).getFab();
        }
        if (fab != null) {
            final Runnable launcher = new FileChooserLaunchRunnable();
            // The click listener is set again on each setupFab, replacing whatever listener the
            // fab had.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean requestPermission = true;
                    // From API level R the chooser opens directly; on older versions it opens only
                    // through the storage permission request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        launcher.run();
                        requestPermission = false;
                    }
                    if (requestPermission) {
                        StoragePermissionHelper.requestStoragePermission(requireActivity(), launcher, null);
                    }
                }
            });
            if (pageActive) {
                fab.show();
            }
        }
    }

    public final class FileChooserLaunchRunnable implements Runnable {
        @Override
        public final void run() {
            Environment.getExternalStorageDirectory();
            // Starts the chooser at the external storage root, which is also passed as the root
            // extra along with a display name; no id extra is put on this intent.
            Intent intent = new Intent(requireContext(), FileChooserActivity.class);
            Uri uri = Uri.fromFile(Environment.getExternalStorageDirectory());
            intent.setData(uri);
            intent.putExtra("name", getString(R.string.external_storage));
            intent.putExtra("root", uri);
            startActivityForResult(intent, fileChooserRequestCode);
        }
    }

    /**
     * One LocalLibrary row: directory and root are file paths, and id is the LibraryId key used
     * for update and delete.
     */
    public static final class LibraryItem {

        public String directory;
        public String root;
        public final long id;

        public LibraryItem(String root, String directory, long id) {
            this.directory = directory;
            this.root = root;
            this.id = id;
        }

    }

}
