/*
 * Checks under Robolectric that the DalratecDatabase singleton creates Dalratec.db at schema
 * version 16, and that reindexMovie keeps exactly one full-text MovieSearcher entry per movie. The
 * test indexes a new Movie row, runs the suggestion prefix query, then renames and reindexes it to
 * show the old text no longer matches.
 */
package app.dalratec.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalratecDatabaseTest {
    @After
    public void reset() {
        // Clearing the static singleton makes the next getInstance build a fresh helper, so no
        // test reuses a helper opened by an earlier one.
        DalratecDatabase.instance = null;
    }

    @Test
    public void reindexedMovieIsFoundByPrefixMatch() {
        DalratecDatabase helper = DalratecDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A second getInstance call must return the same object.
        assertSame(helper, DalratecDatabase.getInstance(RuntimeEnvironment.getApplication()));
        SQLiteDatabase db = helper.getWritableDatabase();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("Dalratec.db").exists());
        assertEquals(16, db.getVersion());

        ContentValues values = new ContentValues();
        values.put("Name", "Starship Voyage");
        values.put("LocalUri", "file:///sdcard/Movies/starship.mp4");
        // The returned row id is the key that reindexMovie and the later update both use.
        long movieId = db.insert("Movie", null, values);
        DalratecDatabase.reindexMovie(db, movieId);

        // the suggestion query of SearchTermProvider
        Cursor c = db.query("MovieSearcher",
                new String[]{"MIN( rowid )  AS _id", "content AS suggest_text_1", "sourceTable AS suggest_intent_extra_data"},
                "suggest_text_1 MATCH ?", new String[]{"sta*"}, "suggest_text_1", null, "suggest_text_1");
        // Grouping on suggest_text_1 with MIN(rowid) yields one row per distinct text, and "sta*"
        // prefix-matches the word "Starship".
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Column 1 is the indexed content and column 2 is the source table name.
        assertEquals("Starship Voyage", c.getString(1));
        assertEquals("Movie", c.getString(2));
        c.close();

        // a renamed movie reindexed again replaces its entry
        values.put("Name", "Moonship Voyage");
        db.update("Movie", values, "_id = ?", new String[]{String.valueOf(movieId)});
        DalratecDatabase.reindexMovie(db, movieId);
        // After the second reindex there is still one Movie entry, so reindexing replaced the
        // entry instead of adding one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "MovieSearcher", "sourceTable = 'Movie'"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "MovieSearcher", "content MATCH ?", new String[]{"sta*"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "MovieSearcher", "content MATCH ?", new String[]{"moo*"}));
    }
}
