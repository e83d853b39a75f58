/*
 * Reads every row of the LocalLibrary table on a background thread and turns each into a
 * LibraryItem of root, directory and id. The shared database instance's read lock is held across
 * both the query and the row walk, pairing with the write lock taken when rows are inserted,
 * updated or deleted. onStartLoading forces a load each time the loader is started.
 */
package uk.org.dradafen.cast.castLocal.manageLibraries;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import app.dalratec.data.DalratecDatabase;

import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment.LibraryItem;

public final class LibraryListLoader extends AsyncTaskLoader<List<LibraryItem>> {

    public final Activity activity;

    public LibraryListLoader(Activity context) {
        super(context);
        activity = context;
    }

    @Override
    public final List<LibraryItem> loadInBackground() {
        ArrayList<LibraryItem> libraries = new ArrayList<>();
        DalratecDatabase instance = DalratecDatabase.getInstance(activity.getApplicationContext());
        SQLiteDatabase database = instance.getReadableDatabase();

        instance.readLock().lock();
        try {
            Cursor c = database.query(
                    "LocalLibrary",  // The table to query
                    new String[] {
                            "LibraryId",
                            "LibraryDirectory",
                            "LibraryRoot"
                    },  // The array of columns to return (pass null to get all)
                    null,  // The columns for the where clause
                    null,  // The values for the where clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null,  // The sort order
                    null   // no limit
            );
            // Column indices are looked up by name once, before the loop, rather than per row.
            final int dirColPos = c.getColumnIndex("LibraryDirectory");
            final int rootColPos = c.getColumnIndex("LibraryRoot");
            final int idColPos = c.getColumnIndex("LibraryId");

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String directory = c.getString(dirColPos);
                String root = c.getString(rootColPos);

                // The constructor takes root, directory, id, an order that differs from the column
                // order above.
                libraries.add(new LibraryItem(root, directory, c.getLong(idColPos)));
                c.moveToNext();
            }
            c.close();
        } finally {
            instance.readLock().unlock();
        }

        return libraries;
    }

    @Override
    public final void onStartLoading() {
        // A started AsyncTaskLoader does not call loadInBackground on its own; forceLoad begins
        // it.
        forceLoad();
    }

}
