/*
 * Runs on a background thread to look up one search-index entry by its rowid. It hands the entry
 * to the activity's UI thread as a SearchFilter, which AddSearchResultRunnable appends to the
 * search terms. The database read lock is held only around the query and is released in finally,
 * even if the query throws.
 */
package app.dalratec.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import cast.bridge.SearchFilter;
import uk.org.dradafen.cast.castLocal.MainActivity;

public final class SearchIndexTask extends AsyncTask<Void, Void, Void> {

	public SearchIndexTask(MainActivity activity, long rowId) {
		this.activity = activity;
		this.rowId = rowId;
	}
	
	@Override
	public final Void doInBackground(Void... params) {
		DalratecDatabase db = DalratecDatabase.getInstance(activity.getApplicationContext());
		
		SQLiteDatabase sqldb = db.getReadableDatabase();
		
		db.readLock().lock();
		Cursor cursor = null;
		try {
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(rowId);
			
			// rowid is FTS3's hidden row number, not the _id column, so rowId must be the entry's
			// rowid.
			cursor = sqldb.query("MovieSearcher", new String [] { "content", "sourceTable", "sourceField", "fk_id" }, "rowid = ?", whereArgs, null, null, null);

			if (null != cursor) {
				int sfIdx = cursor.getColumnIndex("sourceField");
				int stIdx = cursor.getColumnIndex("sourceTable");
				int ctIdx = cursor.getColumnIndex("content");
				int fkIdx = cursor.getColumnIndex("fk_id");

				cursor.moveToFirst();

				boolean found = false;
				// found ends the loop after the first row, so at most one result is posted even if
				// several rows match.
				while(!cursor.isAfterLast() && !found) {
					String sourceField = cursor.getString(sfIdx);
					String sourceContent = cursor.getString(ctIdx);
					String sourceTable = cursor.getString(stIdx);
					long fkId = cursor.getLong(fkIdx);

					SearchFilter result = new SearchFilter(fkId, sourceTable, sourceField, sourceContent);

					activity.runOnUiThread(new AddSearchResultRunnable(this, result));
					
					found = true;
					cursor.moveToNext();
				}
			}
		}
		finally {
			if (null != cursor) {
				cursor.close();
			}
			
			db.readLock().unlock();
		}

		return null;
	}

	public final MainActivity activity;
	public final long rowId;
}
