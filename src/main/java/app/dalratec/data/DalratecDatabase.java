/*
 * Owns the app's SQLite schema and keeps an FTS3 table, MovieSearcher, filled with one text entry
 * for each non-id column of the Actors, Movie and RemoteMovies rows. Callers get the one shared
 * helper through getInstance and guard their database work with the read or write lock it exposes;
 * the helper's own methods take no lock. The static reindex methods work on a handle the caller
 * already holds, and each one feeds matching rows to indexRows, which writes the entries. onCreate
 * and the version 15 upgrade step fill the index for all three tables through indexTable.
 */
package app.dalratec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton helper for Dalratec.db at schema version 16. It also builds the MovieSearcher
 * full-text index from the Actors, Movie and RemoteMovies tables.
 */
public final class DalratecDatabase extends SQLiteOpenHelper {
	/**
	 * Names a source table and the columns to read from it. The first column must be the row id,
	 * since indexTable and reindexMovie take columns[0] as the id column and indexRows skips it.
	 */
	public final static class TableSpec {
		public final String name;
		public final String [] columns;
		public TableSpec(String name, String [] columns) {
			this.name = name;
			this.columns = columns;
		}
	};
	
	/**
	 * Each spec lists two columns, so indexRows writes one index entry per source row, holding the
	 * text column.
	 */
	public static final TableSpec actorsTable = new TableSpec("Actors", 
			new String [] {
			"actorId", 
			"actor"
	});
	
	public static final TableSpec movieTable = new TableSpec("Movie", 
			new String [] {
			"_id", 
			"Name"
	});

	public static final TableSpec remoteMoviesTable = new TableSpec("RemoteMovies", 
			new String [] {
			"_id", 
			"title"
	});
	
	// So that we can synchronize on it before we have an instance
	public static Object instanceLock = new Object();
	
	// The singleton instance itself
	public static DalratecDatabase instance;
	
	/**
	 * Get the instance of the database
	 */
	public static DalratecDatabase getInstance(Context context) {
		// Only creation is synchronized. The first caller's context builds the helper, and any
		// context passed in later is ignored.
		synchronized(instanceLock) {
			if (null == instance) {
				instance = new DalratecDatabase(context);
			}
		}
		
		return instance;
	}

	/**
	 * Shared lock that callers such as SearchIndexTask hold around their queries; nothing in this
	 * class acquires it itself.
	 */
	public ReentrantReadWriteLock rwLock;
	
	public final Lock readLock() {
		return rwLock.readLock();
	}
	
	public final Lock writeLock() {
		return rwLock.writeLock();
	}
	
	/**
	 * Deletes every index entry for the movie and then writes fresh ones from its current Movie
	 * row, so a renamed movie leaves no stale entry. If the row no longer exists, only the delete
	 * takes effect.
	 */
	public static void reindexMovie(SQLiteDatabase db, long movieId) {
		// Remove any old entries for this movie
		{
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(movieId);
			
			// The literal sourceTable limits the delete to Movie entries, because actor or
			// remote-movie entries can share the same numeric id.
			db.delete("MovieSearcher", "fk_id = ? AND sourceTable = 'Movie'", whereArgs);
		}
		
		// Locate the movie
		String movieSelection = "_id = ?";

		String[] movieSelectionArgs = new String[1];
		movieSelectionArgs[0] = String.valueOf(movieId);

		Cursor movieCursor = null;
		
		movieCursor = db.query(
				"Movie", 
		        movieTable.columns, 
		        movieSelection, 
		        movieSelectionArgs, 
		        null, 
		        null, 
		        null);
		
		if (null != movieCursor) {
			indexRows(
				db, 
				movieCursor, 
				movieTable.columns, 
				movieTable.name,
				movieCursor.getColumnIndex(movieTable.columns[0]));
			
			movieCursor.close();
		}
	}
	
	/**
	 * Unlike reindexMovie, this method deletes nothing. It adds an entry only when no RemoteMovies
	 * entry already has exactly this title, so an existing title, even one from another row,
	 * prevents the insert. A changed title adds a new entry beside the old one.
	 */
	public static void reindexRemoteMovie(SQLiteDatabase db, long movieId) {
		boolean needReindex = false;
		
		String movieSelection = "_id = ?";

		String[] movieSelectionArgs = new String[1];
		movieSelectionArgs[0] = String.valueOf(movieId);
		
		Cursor movieCursor = null;
		
		movieCursor = db.query(
				"RemoteMovies", 
		        remoteMoviesTable.columns, 
		        movieSelection, 
		        movieSelectionArgs, 
		        null, 
		        null, 
		        null);
		
		if (null != movieCursor) {
			int idColumn = movieCursor.getColumnIndex(remoteMoviesTable.columns[0]);
			int titleColumn = movieCursor.getColumnIndex("title");
			
			movieCursor.moveToFirst();
			
			// An empty cursor also sets needReindex, but indexRows then finds no rows and inserts
			// nothing.
			if (!movieCursor.isAfterLast()) {
				String title = movieCursor.getString(titleColumn);
				
				// Is this title already in the search index?
				String searchSelection = 
					"content = ? AND sourceTable = ?";
				
				String[] searchSelectionArgs = new String[2];
				searchSelectionArgs[0] = title;
				searchSelectionArgs[1] = "RemoteMovies";
				
				Cursor searchCursor = db.query("MovieSearcher", new String [] { "content", "_id" }, searchSelection, searchSelectionArgs, null, null, null);
				
				long foundResult = -1;
				
				if (null != searchCursor) {
					int entryIdColumn = searchCursor.getColumnIndex("_id");
				
					searchCursor.moveToFirst();
					
					// The loop stops at the first matching entry. Any value read other than -1
					// counts as found, so -1 is the marker for no match.
					while ((-1 == foundResult) && (!searchCursor.isAfterLast())) {
						foundResult = searchCursor.getLong(entryIdColumn);
						searchCursor.moveToNext();
					}
					
					searchCursor.close();
				}
				
				Log.d("DalratecStorageContract", "finding remote movie " + title + " result " + String.valueOf(foundResult));
				
				if (-1 == foundResult) {
					needReindex = true;
				}
			}
			else {
				needReindex = true;
			}
			
			if (needReindex) {
				// indexRows rewinds the cursor itself, so reading the title above does not make it
				// skip the row.
				indexRows(
					db, 
					movieCursor, 
					remoteMoviesTable.columns, 
					"RemoteMovies",
					idColumn);
			}
			
			movieCursor.close();
		}
	}
	
	/**
	 * Performs the same existence check as reindexRemoteMovie, keyed by the actor's name. When the
	 * cursor has no actor column, the lookup is skipped and the row is indexed directly.
	 */
	public static void reindexActor(SQLiteDatabase db, long actorId) {
		boolean needReindex = false;
		
		String actorSelection = "actorId = ?";

		String[] actorSelectionArgs = new String[1];
		actorSelectionArgs[0] = String.valueOf(actorId);
		
		Cursor actorCursor = null;
		
		actorCursor = db.query(
				"Actors", 
				actorsTable.columns, 
				actorSelection, 
		        actorSelectionArgs, 
		        null, 
		        null, 
		        null);
		
		if (null != actorCursor) {
			int idColumn = actorCursor.getColumnIndex(actorsTable.columns[0]);
			int actorColumn = actorCursor.getColumnIndex("actor");
			
			// getColumnIndex gives -1 for a column the cursor lacks.
			if (actorColumn != -1) {
				actorCursor.moveToFirst();
				
				if (!actorCursor.isAfterLast()) {
					String actor = actorCursor.getString(actorColumn);
					
					// Does any record contain this actor?
					String searchSelection = 
						"content = ? AND sourceTable = ?";
					
					String[] searchSelectionArgs = new String[2];
					searchSelectionArgs[0] = actor;
					searchSelectionArgs[1] = "Actors";
					
					Cursor searchCursor = db.query("MovieSearcher", new String [] { "content", "_id" }, searchSelection, searchSelectionArgs, null, null, null);
					
					long foundResult = -1;
					
					if (null != searchCursor) {
						int entryIdColumn = searchCursor.getColumnIndex("_id");
						
						searchCursor.moveToFirst();
						
						while ((-1 == foundResult) && (!searchCursor.isAfterLast())) {
							foundResult = searchCursor.getLong(entryIdColumn);
							searchCursor.moveToNext();
						}
						
						searchCursor.close();
					}
					
					Log.d("DalratecStorageContract", "finding actor " + actor + " result " + String.valueOf(foundResult));
					
					if (-1 == foundResult) {
						needReindex = true;
					}
				}
				else {
					needReindex = true;
				}
			}
			else {
				needReindex = true;
			}
				
			if (needReindex) {
				indexRows(
					db, 
					actorCursor, 
					actorsTable.columns, 
					"Actors",
					idColumn);
			}
			
			actorCursor.close();
		}
	}
	
	/**
	 * Walks the cursor from its first row and, for each row, inserts one MovieSearcher entry for
	 * each listed column except the one at idColumn. Example: a Movie row with _id 5 and Name
	 * "Alpha" gives one entry with content "Alpha", sourceField "Name", sourceTable "Movie" and
	 * fk_id "5". Nothing is deleted here, so calling it twice for the same rows adds the entries
	 * twice.
	 */
	public static void indexRows(
			SQLiteDatabase db,
			Cursor cursor,
			String [] columns,
			String sourceTable,
			int idColumn) {
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			for(String columnName:columns) {
				int columnIdx = cursor.getColumnIndex(columnName);
				
				// The id column is recognised by its position, so idColumn must come from this
				// same cursor.
				if (columnIdx != idColumn) {
					ContentValues cv = new ContentValues();

					// Stored as text, as reindexMovie's delete binds the id: an FTS3 column has no
					// affinity, so an integer value would never equal the text argument.
					cv.put("fk_id", String.valueOf(cursor.getLong(idColumn)));
					cv.put("content", cursor.getString(columnIdx));
					cv.put("sourceField", columnName);
					cv.put("sourceTable", sourceTable);
					
					// The returned row id is only logged, and a failed insert (-1) does not stop
					// the loop.
					long rowId = db.insert("MovieSearcher", null, cv);
					
					Log.d("DalratecStorageContract", "Filling search " + String.valueOf(cursor.getLong(idColumn)) + " " + cursor.getString(columnIdx) + " " + sourceTable + " " + columnName + " " + String.valueOf(rowId));
				}
			}
			
			cursor.moveToNext();
		}
	}
	
	// Adds every row of the given table to the search index
	public final void indexTable(SQLiteDatabase db, TableSpec tableSpec) {
		// The query has no selection, so every row of the table is read and indexed, and entries
		// already present are left in place.
		Cursor cursor = db.query(
				tableSpec.name, 
				tableSpec.columns, 
		        null, 
		        null, 
		        null, 
		        null, 
		        null);
		
		if (null != cursor) {
			// columns[0] of the spec is taken as the id column.
			int idColumn = cursor.getColumnIndex(tableSpec.columns[0]);

			indexRows(db, cursor, tableSpec.columns, tableSpec.name, idColumn);
			
			cursor.close();
		}
	}
	
	/**
	 * Version 16 makes the framework call onCreate for a new file, and onUpgrade or onDowngrade
	 * when the stored version differs. The lock is created here, so each instance has its own.
	 */
	public DalratecDatabase(Context context) {
		super(
			context, 
	        "Dalratec.db", 
	        null, 
	        16);
		
		rwLock = new ReentrantReadWriteLock();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Movie (_id INTEGER PRIMARY KEY ,Name TEXT,LocalUri TEXT,FileName TEXT,IMDBid TEXT,Plot TEXT,Year TEXT,Runtime TEXT)");
		db.execSQL("CREATE TABLE MovieView (MovieId INTEGER,ViewDate INTEGER,Position INTEGER)");
		db.execSQL("CREATE TABLE ImdbMovieView (ImdbId TEXT,ViewDate INTEGER,Position INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ImdbMovieViewIDX_1 ON ImdbMovieView ( ImdbId );");
		db.execSQL("CREATE TABLE MovieArtwork (_id INTEGER PRIMARY KEY ,MovieId INTEGER,ThumbId INTEGER,Type INTEGER)");
		db.execSQL("CREATE TABLE MovieArtworkThumbnail (_id INTEGER PRIMARY KEY ,MovieId INTEGER,ThumbId INTEGER,Size INTEGER,FilmPos INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS MovieIDX_1 ON Movie ( LocalUri )");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS MovieArtworkThumbnailIDX_1 ON MovieArtworkThumbnail ( MovieId,ThumbId )");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS MovieArtworkIDX_1 ON MovieArtwork ( MovieId,ThumbId )");
		db.execSQL("CREATE TABLE LocalLibrary (LibraryId INTEGER PRIMARY KEY ,LibraryDirectory TEXT,LibraryRoot TEXT)");
		db.execSQL("CREATE TABLE RequiredDownload (Id INTEGER PRIMARY KEY ,RemoteUrl TEXT,LocalFilename TEXT,IconUrl TEXT,TimeScheduled INTEGER,DownloadCompleted INTEGER)");
		db.execSQL("CREATE TABLE HiddenFiles (hiddenId INTEGER)");
		db.execSQL("CREATE TABLE Actors (actorId INTEGER PRIMARY KEY ,actor TEXT)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ActorsIDX_1 ON Actors ( actor )");
		db.execSQL("CREATE TABLE ActorMovies (actorId INTEGER,imdbmovieId TEXT)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ActorMoviesIDX_1 ON ActorMovies ( actorId,imdbmovieId )");
		db.execSQL("CREATE TABLE ActorCount (actorCount INTEGER,imdbmovieId TEXT PRIMARY KEY )");
		// FTS3 ignores column types and constraints, so _id here is an ordinary column and not the
		// rowid. Lookups of a single entry use the hidden rowid instead, as SearchIndexTask does.
		db.execSQL("CREATE VIRTUAL TABLE MovieSearcher USING fts3 (_id INTEGER PRIMARY KEY ,content TEXT,sourceTable TEXT,sourceField TEXT,fk_id INTEGER)");
		db.execSQL("CREATE TABLE RemoteMovies (_id INTEGER PRIMARY KEY ,title TEXT,uuid TEXT,refId TEXT,description TEXT,longDescription TEXT,imdbid TEXT,iconUri TEXT)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS RemoteMoviesIDX_1 ON RemoteMovies ( uuid,refId )");
		
		// This comes after all the CREATE statements because indexTable reads the three source
		// tables and writes to MovieSearcher.
		indexTable(db, actorsTable);
		indexTable(db, movieTable);
		indexTable(db, remoteMoviesTable);
	}

	/**
	 * SQLiteOpenHelper's default onDowngrade throws, so overriding it lets a newer file open, with
	 * its schema left as found.
	 */
	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing to do on downgrade
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions below 7 have their movie tables dropped and the whole schema built again
		// through onCreate, and the stepwise branch below is skipped.
		if (7 > oldVersion) {
			db.execSQL("DROP INDEX IF EXISTS MovieArtworkIDX_1");
			db.execSQL("DROP INDEX IF EXISTS MovieArtworkThumbnailIDX_1");
			db.execSQL("DROP INDEX IF EXISTS MovieIDX_1");
			db.execSQL("DROP TABLE IF EXISTS Movie");
			db.execSQL("DROP TABLE IF EXISTS MovieView");
			db.execSQL("DROP TABLE IF EXISTS MovieArtwork");
			db.execSQL("DROP TABLE IF EXISTS MovieArtworkThumbnail");
			
			onCreate(db);
		}
		else {
			// Version 7 lacks LocalLibrary and gets it created. Versions 8 to 11 have it dropped
			// and recreated, and version 12 keeps its table.
			if (7 == oldVersion) {
				db.execSQL("CREATE TABLE LocalLibrary (LibraryId INTEGER PRIMARY KEY ,LibraryDirectory TEXT,LibraryRoot TEXT)");
			}
			else if ((8 <= oldVersion) && (11 >= oldVersion)) {
				db.execSQL("DROP TABLE IF EXISTS LocalLibrary");
				db.execSQL("CREATE TABLE LocalLibrary (LibraryId INTEGER PRIMARY KEY ,LibraryDirectory TEXT,LibraryRoot TEXT)");
			}
			
			// Each later step tests oldVersion on its own, so an older file passes through every
			// step above its version, and any recreated table loses its rows. Example: version 12
			// skips LocalLibrary, recreates RequiredDownload, HiddenFiles, the actor tables,
			// MovieSearcher and RemoteMovies, reindexes, and then adds ImdbMovieView. Version 15
			// gets only ImdbMovieView.
			if (13 > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS RequiredDownload");
				db.execSQL("CREATE TABLE RequiredDownload (Id INTEGER PRIMARY KEY ,RemoteUrl TEXT,LocalFilename TEXT,IconUrl TEXT,TimeScheduled INTEGER,DownloadCompleted INTEGER)");
			}
			
			if (14 > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS HiddenFiles");
				db.execSQL("CREATE TABLE HiddenFiles (hiddenId INTEGER)");
			}
			
			if (15 > oldVersion) {
				db.execSQL("DROP INDEX IF EXISTS ActorsIDX_1");
				db.execSQL("DROP TABLE IF EXISTS Actors");
				db.execSQL("DROP TABLE IF EXISTS ActorMovies");
				db.execSQL("DROP INDEX IF EXISTS ActorMoviesIDX_1");
				db.execSQL("DROP TABLE IF EXISTS ActorCount");
				db.execSQL("CREATE TABLE Actors (actorId INTEGER PRIMARY KEY ,actor TEXT)");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ActorsIDX_1 ON Actors ( actor )");
				db.execSQL("CREATE TABLE ActorMovies (actorId INTEGER,imdbmovieId TEXT)");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ActorMoviesIDX_1 ON ActorMovies ( actorId,imdbmovieId )");
				db.execSQL("CREATE TABLE ActorCount (actorCount INTEGER,imdbmovieId TEXT PRIMARY KEY )");
			}
			
			if (15 > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS MovieSearcher");
				db.execSQL("CREATE VIRTUAL TABLE MovieSearcher USING fts3 (_id INTEGER PRIMARY KEY ,content TEXT,sourceTable TEXT,sourceField TEXT,fk_id INTEGER)");
			}
			
			if (15 > oldVersion) {
				db.execSQL("DROP INDEX IF EXISTS RemoteMoviesIDX_1");
				db.execSQL("DROP TABLE IF EXISTS RemoteMovies");
				db.execSQL("CREATE TABLE RemoteMovies (_id INTEGER PRIMARY KEY ,title TEXT,uuid TEXT,refId TEXT,description TEXT,longDescription TEXT,imdbid TEXT,iconUri TEXT)");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS RemoteMoviesIDX_1 ON RemoteMovies ( uuid,refId )");
			}
			
			// This must follow the rebuilds above so the entries go into the new MovieSearcher.
			// Actors and RemoteMovies were just recreated empty, so only the kept Movie rows
			// produce entries.
			if (15 > oldVersion) {
				indexTable(db, actorsTable);
				indexTable(db, movieTable);
				indexTable(db, remoteMoviesTable);
			}
			
			// Brings a version 15 file to 16; this is the only step a version 15 file runs.
			if (16 > oldVersion) {
				db.execSQL("CREATE TABLE ImdbMovieView (ImdbId TEXT,ViewDate INTEGER,Position INTEGER)");
				db.execSQL("CREATE INDEX IF NOT EXISTS ImdbMovieViewIDX_1 ON ImdbMovieView ( ImdbId );");
			}
		}
	}
}
