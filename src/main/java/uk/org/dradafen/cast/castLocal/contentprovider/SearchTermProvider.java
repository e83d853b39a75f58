/*
 * Serves search suggestions from a full-text table in a shared database. query opens the database
 * on first use and runs a prefix MATCH on the typed term. It groups the rows by text and returns
 * them under the column names that Android's search suggestions read. Insert, delete and update
 * change nothing.
 */
package uk.org.dradafen.cast.castLocal.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.dalratec.data.DalratecDatabase;

import uk.org.dradafen.cast.castLocal.CastApplication;

public class SearchTermProvider extends ContentProvider
{
	static final String AUTHORITY = "com.example.cast.castLocal.provider";
	static final String VIRTUAL_TABLE_MATCHER = "textSearch";

	private static final int CALLOUT_SEARCH = 1;

	/**
	 * Static, so it is opened once and shared by every provider instance in the process.
	 */
	public static SQLiteDatabase database;

	static
	{
		new UriMatcher(UriMatcher.NO_MATCH).addURI( AUTHORITY, VIRTUAL_TABLE_MATCHER, CALLOUT_SEARCH);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if( database == null )
			database = DalratecDatabase.getInstance(CastApplication.instance).getWritableDatabase();

		// After grouping, MIN(rowid) gives one id per distinct text; the aliases are the _id and
		// suggestion columns a suggestion cursor needs.
		String[] projectionArgs = new String[]{
				"MIN( rowid )  AS _id"
				,			 "MIN( rowid )  AS suggest_intent_data"
				,		 "content AS suggest_text_1"
				,		 "sourceTable AS suggest_intent_extra_data"
		};

		Cursor cursor = null;

		DalratecDatabase databaseHelper = DalratecDatabase.getInstance(CastApplication.instance);
		databaseHelper.readLock().lock();
		try
		{
			// selectionArgs must hold at least one term; "star" becomes "star*", which matches
			// words beginning with star. Rows are grouped and sorted by text.
			cursor = database.query( "MovieSearcher"
					, projectionArgs
					, "suggest_text_1 MATCH ?"
					, new String[]{ selectionArgs[0] + '*' }
					, "suggest_text_1",null,  "suggest_text_1" );

			int columnIndexId = cursor.getColumnIndex("_id");
			int columnIndexText = cursor.getColumnIndex( "suggest_text_1" );

			// Logs every row, and so returns the cursor positioned after its last row.
			for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext() )
			{
				String text = cursor.getString(columnIndexText);
				long id = cursor.getLong(columnIndexId);
				Log.d("SearchTermProvider", "entry " + text + " " + id );
			}
		}
		finally
		{
			// The lock covers only the query and the logging loop; the cursor is returned after
			// the lock is released.
			databaseHelper.readLock().unlock();
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return "vnd.android.cursor.dir/vnd.com.example.cast.castLocal.contentprovider.search";
	}

}
