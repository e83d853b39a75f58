/*
 * Shows the movie library as a list fed by a loader and keeps the library database in step with
 * video files on disk through a background scan. A scan walks each directory stored in the
 * LocalLibrary table and collects video files by MIME type. It inserts unknown files as Movie rows
 * with a view record and two artwork frames, and fills in missing actors and runtimes for known
 * ones. Only one scan runs at a time: startScan and releaseTask guard scanThread and scanTask
 * under the fragment's monitor, while ThreadClaim separately records ownerThread. Table changes
 * reported through onDataChanged restart the loader or start a scan, and a scan with autoRescan
 * posts its successor on the main handler after a delay. onStop sets paused, which ends the scan
 * loops early, and removes all pending handler posts.
 */
package uk.org.dradafen.cast.castLocal.browser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import app.dalratec.data.DalratecDatabase;

import details.DetailsData;
import details.DetailsListener;
import details.MovieInfoFetcher;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import library.AddLibraryClickListener;
import library.LibraryLoader;

import app.media.MediaUtils;

import billing.MenuController;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.VideoDetails;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Serves as the list adapter's host for item clicks, as the loader callbacks for the movie list,
 * and as a CastApplication listener for table changes.
 */
public class VideoBrowserFragment
		extends Fragment
		implements VideoListAdapter.VideoBrowserHost,
				   LoaderManager.LoaderCallbacks<List<MediaInfo>>,
				   CastApplication.DataListener {
	public Button addLibraryButton;

	@Override
	public final void onDataChanged(String... tables) {
		boolean import_files = false;
		boolean get_movie_list = false;
		for (String table : tables) {
			if (table.equals("Movie") || table.equals("MovieArtwork") ||
						table.equals("MovieView")) {
				get_movie_list = true;
			} else if (table.equals("LocalLibrary")) {
				import_files = true;
			}
		}
		if (import_files) {
			// If a scan is already running, startScan drops this task, so the library change is
			// only picked up by a later scan.
			startScan(new LibraryScanTask(requireContext(), false, this));
		}
		if (get_movie_list) {
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
	}

	/**
	 * Accepts visible directories, and visible files whose extension maps to a video MIME type;
	 * for example "clip.mp4" gives "video/mp4" and passes, while "notes.txt" fails.
	 */
	public final class VideoFileFilter implements FileFilter {
		@Override
		public final boolean accept(File file) {
			// Ignore hidden files and folders
			if (file.getName().startsWith(".")) {
				return false;
			}
			// Folders are kept so that the scan can descend into them
			if (file.isDirectory()) {
				return true;
			}
			String media_uri = Uri.fromFile(file).toString();
			String type;
			// The extension is taken from the file URI. A file with no extension yields no MIME
			// type and is rejected.
			String extension = MimeTypeMap.getFileExtensionFromUrl(media_uri);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);

			if (type != null && type.startsWith("video/")) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Claims the scan thread for the current thread.
	 * Once the thread is claimed, it is held until explicitly released, and
	 * includes release during finalize.
	 */
	public static final class ThreadClaim {
		public final VideoBrowserFragment fragment;
		public final LibraryScanTask task;
		/**
		 * thread is the thread that built the claim, claimed records whether claimScanThread
		 * granted it, and released makes release do its work at most once, even when finalize
		 * calls it again.
		 */
		public Thread thread = null;
		public boolean released = false;
		public boolean claimed = false;

		/**
		 * Claims with force set, so the claim fails whenever the recorded ownerThread is still
		 * alive; the result is stored in claimed rather than thrown.
		 */
		public ThreadClaim(VideoBrowserFragment fragment, LibraryScanTask task) {
			this.fragment = fragment;
			thread = Thread.currentThread();
			claimed = claimScanThread(fragment, thread, true);
			this.task = task;
		}

		/**
		 * Gives up ownerThread only if the claim succeeded, but clears the scan slot through
		 * releaseTask in either case.
		 */
		public final void release() {
			if (released) {
				return;
			}
			if (claimed) {
				claimScanThread(fragment, thread, false);
			}
			released = true;
			VideoBrowserFragment.releaseTask(fragment, task);
		}

		@Override
		public final void finalize() throws Throwable {
			release();
			super.finalize();
		}
	}

	/**
	 * Runs one scan on the background thread started by startScan. As an inner class it reads
	 * paused, handler and startScan from its enclosing fragment, which each caller here also
	 * passes as fragment.
	 */
	public final class LibraryScanTask implements Runnable {
		public boolean autoRescan;
		public VideoBrowserFragment fragment;
		public Context context;

		public LibraryScanTask(Context context, boolean autoRescan,
				VideoBrowserFragment fragment) {
			this.autoRescan = autoRescan;
			this.fragment = fragment;
			this.context = context;
		}

		@Override
		public final void run() {
			// Checked before claiming so a paused fragment starts no scan; the scan slot is freed
			// so that later scans can start.
			if (paused) {
				releaseTask(fragment, this);
				return;
			}
			// The claim is taken before any work, so a thread whose claim fails returns at once
			// and leaves the library untouched.
			ThreadClaim claim = new ThreadClaim(fragment, this);
			if (!claim.claimed) {
				return;
			}
			// start_time lets the rescan delay include the time this scan took.
			long start_time = Calendar.getInstance().getTimeInMillis();
			if (context == null) {
				return;
			}
			CastApplication application = (CastApplication)context.getApplicationContext();
			DalratecDatabase database = DalratecDatabase.getInstance(application);
			SQLiteDatabase db = database.getWritableDatabase();
			LinkedList<File> pathsToSearch = new LinkedList<>();
			String[] column_list = new String[] {
					"LibraryId",
					"LibraryDirectory",
					"LibraryRoot"

			};
			// Reads every library root under the database read lock; these seed a first-in,
			// first-out queue, so directories are walked breadth-first.
			database.readLock().lock();
			try {
				Cursor cursor = db.query("LocalLibrary", column_list,
						null, null, null, null, null, null);
				int icol = cursor.getColumnIndex("LibraryDirectory");
				cursor.getColumnIndex("LibraryRoot");
				cursor.getColumnIndex("LibraryId");
				for (cursor.moveToFirst(); !cursor.isAfterLast();
						cursor.moveToNext()) {
					pathsToSearch.add(new File(cursor.getString(icol)));
				}
				cursor.close();
			} finally {
				database.readLock().unlock();
			}
			// This is recorded before the walk, because the walk empties pathsToSearch; it selects
			// the long rescan delay.
			boolean no_libraries = (pathsToSearch.size() == 0);
			ArrayList<File> files = new ArrayList<>();
			String[] projection = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATA,
			};

			// Subdirectories go to the back of the queue and video files collect in files. If
			// paused is set, the walk stops and the next loop also stops at its first check.
			while (pathsToSearch.size() > 0) {
				if (paused) {
					break;
				}
				File file = pathsToSearch.remove();
				Log.d("VideoBrowserFragment", "Current file " +
						file.getAbsolutePath() + " URI " + file.toURI().toString());


				// Log the videos that the media store knows about
				Cursor cursor = context.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, null);
				// The store query runs once for each queued directory and its results are only
				// logged; the file list comes from listFiles below.
				if (cursor != null) {
					cursor.getColumnIndexOrThrow(
							MediaStore.Video.Media._ID);
					int column_index_name = cursor.getColumnIndexOrThrow(
							MediaStore.Video.Media.DISPLAY_NAME);
					cursor.getColumnIndexOrThrow(
							MediaStore.Video.Media.DURATION);
					int column_index_path = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					while (cursor.moveToNext()) {
						String name = cursor.getString(column_index_path);
						Log.d("VideoBrowserFragment", "Found " + name + " " +
								cursor.getString(column_index_name));
					}
					cursor.close();
				}

				// listFiles returns null when the path is not a readable directory, such as a
				// removed library root, so that entry adds nothing.
				File[] children = file.listFiles(new VideoFileFilter());
				if (children != null) {
					for (File check_file : children) {
						if (check_file.isDirectory()) {
							pathsToSearch.add(check_file);
						} else {
							String media_uri = Uri.fromFile(check_file).toString();
							String type;
							String extension = MimeTypeMap.getFileExtensionFromUrl(
									media_uri);
							type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
									extension);

							if (type != null && type.startsWith("video/")) {
								files.add(check_file);
							}
						}
					}
				}
			}

			// added records whether any Movie row was inserted; it selects the short rescan delay
			// and the final notification.
			boolean added = false;
			for (File file : files) {
				if (paused) {
					break;
				}
				Log.d("VideoBrowserFragment", "checking file in DB " + file.getAbsolutePath());
				MediaUtils.MovieInfo info = new MediaUtils.MovieInfo();
				// Files already in Movie, matched by file URI, go to the else branch to fill in
				// missing actors and runtime. New files are read for their duration and inserted.
				if (!MediaUtils.findMovieByUri(db, Uri.fromFile(file), info)) {
					String videoPath = Uri.fromFile(file).toString();
					String fileName = file.getName();
					String videoName = fileName;
					// Only the last extension is dropped: "a.b.mkv" becomes "a.b".
					if (videoName.contains(".")) {
						videoName = videoName.substring(0,
								videoName.lastIndexOf('.'));
					}
					MediaUtils.RetrieverHolder holder = new MediaUtils.RetrieverHolder();
					long duration;
					// A file whose duration can't be read counts as 0 and is not inserted, so each
					// later scan tries it again.
					try {
						duration = MediaUtils.readDuration(
							application.getApplicationContext(), Uri.fromFile(file), holder);
					} catch (IOException e) {
						duration = 0;
					}
					if (duration != 0) {
						ContentValues values = new ContentValues();
						values.put("Name", videoName);
						values.put("Plot", "");
						values.put("LocalUri", videoPath);
						values.put("FileName", fileName);
						// All writes for one movie happen in a single hold of the write lock, so
						// other code taking the lock never sees a Movie row without its MovieView
						// entry and artwork.
						database.writeLock().lock();
						try {
							long movie_id = db.insert("Movie", null, values);
							DalratecDatabase.reindexMovie(db, movie_id);
							values.clear();
							// Make sure this is unique - remove old entries
							db.delete("MovieView", "MovieId= ?",
									new String[] { String.valueOf(movie_id) });
							Calendar calendar = Calendar.getInstance();
							values.put("MovieId", movie_id);
							values.put("Position", 0);
							// Each new movie gets a view record at position 0, stamped with the
							// current time.
							values.put("ViewDate", calendar.getTimeInMillis());
							db.insert("MovieView", null, values);
							// Two artwork frames are saved, in slot 0 at 5% and in slot 1 at 40%
							// of the duration; a duration of 600000 gives positions 30000 and
							// 240000.
							MediaUtils.saveMovieArtwork(
									application.getApplicationContext(), db,
									0,
									(int) movie_id,
									(int) (duration * 0.05), videoPath, holder);
							MediaUtils.saveMovieArtwork(
									application.getApplicationContext(), db,
									1,
									(int) movie_id,
									(int) (duration * 0.4), videoPath, holder);
						} finally {
							database.writeLock().unlock();
						}
						added = true;
						// Listeners are told after each insert, which restarts the loader through
						// onDataChanged; the 400 ms sleep spaces those reloads apart when many
						// files are added.
						application.notifyListeners("Movie");
						try {
							Thread.sleep(400);
						} catch (InterruptedException ignored) {
						}
					}
					// The retriever holder is released whether or not the movie was inserted.
					holder.releaseAndClear();
				} else {
					// retriever is set only when a runtime is read below, and it is released at
					// the end of this branch.
					MediaMetadataRetriever retriever = null;
					if (info.imdbId != null && !info.imdbId.isEmpty()) {
						// Look up whether the actors of this movie are already stored
						boolean haveActors = false;
						DalratecDatabase actorDatabase = DalratecDatabase.getInstance(castApplication);
						SQLiteDatabase actorDb = actorDatabase.getWritableDatabase();
						actorDatabase.readLock().lock();
						try {
							Cursor cursor = actorDb.query("ActorCount", new String[] {"actorCount"},
									"imdbmovieId = ?", new String[] {info.imdbId}, null, null, null);
							// Any ActorCount row for the IMDb id counts as having actors; its
							// value is not read.
							if (cursor != null) {
								cursor.moveToFirst();
								if (!cursor.isAfterLast()) {
									haveActors = true;
									cursor.moveToNext();
								}
								cursor.close();
							}
						} finally {
							actorDatabase.readLock().unlock();
						}
						if (!haveActors) {
							final String imdbMovieId = info.imdbId;
							// The fetch reports back through the listener, and the scan carries on
							// without waiting for the actors to be saved.
							new MovieInfoFetcher().fetch(info.imdbId,
									new DetailsListener() {
										@Override
										public void onDetailsLoaded(DetailsData data) {
											MediaUtils.saveActors(
													castApplication, data.actors,
													imdbMovieId);
										}
									});
						}
					}
					// A stored runtime of 0 means unknown. The duration is read from the file and
					// written to Movie.Runtime in the milliseconds that METADATA_KEY_DURATION
					// reports.
					if (info.runtime == 0) {
						long duration = 0;
						Uri data_uri = Uri.fromFile(file);
						MediaMetadataRetriever new_retriever = new MediaMetadataRetriever();
						boolean success = true;
						try {
							// setDataSource throws a RuntimeException for a file it can't open;
							// the retriever is then released and the runtime stays 0 until a later
							// scan.
							new_retriever.setDataSource(castApplication, data_uri);
						} catch (RuntimeException ex) {
							success = false;
							try { new_retriever.release(); } catch (IOException e) { }
						}
						if (success) {
							String time;
							time = new_retriever.extractMetadata(
									MediaMetadataRetriever.METADATA_KEY_DURATION);
							if (time != null) {
								duration = Long.parseLong(time);
								retriever = new_retriever;
							} else {
								try { new_retriever.release(); } catch (IOException e) { }
							}
						}
						// Only a nonzero duration is stored, keyed by the Movie _id found earlier.
						if (duration != 0) {
							ContentValues values = new ContentValues();
							values.put("Runtime", duration);
							String args[] = {String.valueOf(info.movieId)};
							database.writeLock().lock();
							try {
								db.update("Movie", values, "_id = ?", args);
							} finally {
								database.writeLock().unlock();
							}
						}
						if (retriever != null) {
							try { retriever.release(); } catch (IOException e) { }
						}
					}
				}
			}

			if (added) {
				application.notifyListeners("Movie");
			}
			// Only auto-rescanning tasks post a successor, and only while not paused. onStop's
			// removeCallbacksAndMessages cancels a successor that is already posted.
			if (autoRescan && !paused) {
				Runnable scan = new Runnable() {
					@Override
					public void run() {
						// The successor runs on the main thread through handler and calls
						// requireContext there.
						LibraryScanTask scan_task =
								new LibraryScanTask(requireContext(), true, fragment);
						startScan(scan_task);
					}
				};


				// The delay in seconds is the scan time, truncated to whole seconds, plus 1800
				// with no libraries, 3 after adding movies, or 90 otherwise. For example, a 12.7 s
				// scan that added nothing waits (12 + 90) × 1000 = 102000 ms.
				long scan_time = Calendar.getInstance().getTimeInMillis() - start_time;
				scan_time /= 1000;
				int scan_delay;
				if (no_libraries) {
					scan_delay = 1800;
				} else {
					if (added) {
						scan_delay = 3;
					} else {
						scan_delay = 90;
					}
				}
				handler.postDelayed(scan, (scan_time + scan_delay) * 1000);
			}
			// Frees ownerThread and the scan slot. If the slot were still taken when the successor
			// fires, startScan would drop it and the chain would end.
			claim.release();
		}
	}

	public VideoListAdapter adapter;
	public View emptyView;
	public View progressIndicator;
	public RecyclerView recyclerView;
	public SessionManager sessionManager;
	public final SessionChangeListener sessionListener = new SessionChangeListener();
	public CastApplication castApplication;
	/**
	 * paused is set in onStop and cleared in onStart; scan threads check it only between
	 * directories and between files, so a scan does not stop at once.
	 */
	public boolean paused = false;
	// Only one scan thread may run at a time.
	public Thread scanThread = null;
	/**
	 * scanThread and scanTask form the scan slot, filled by startScan and cleared by releaseTask,
	 * both under the fragment's monitor.
	 */
	public LibraryScanTask scanTask;
	/**
	 * ownerThread is tracked apart from scanThread: ThreadClaim records the thread that is
	 * actually scanning, and claimScanThread treats a dead owner as free.
	 */
	public Thread ownerThread;
	/**
	 * Main-thread handler for the rescan chain, the delayed list runnable and the delete prompts;
	 * onStop clears every post on it.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Clears the running scan if it belongs to the given task or to the
	 * current thread.
	 */
	private static void releaseTask(
			VideoBrowserFragment fragment, LibraryScanTask task) {
		// Uses the same monitor as the synchronized startScan, so a newly started thread can't
		// clear the slot before startScan has set scanTask.
		synchronized (fragment) {
			if (task != fragment.scanTask &&
					Thread.currentThread() != fragment.scanThread) {
				return;
			}
			fragment.scanThread = null;
			fragment.scanTask = null;
		}
	}

	/**
	 * Claims the scan ownership for the given thread, or gives it up when
	 * not forced and the thread already owns it. Returns false if another
	 * live thread owns it.
	 */
	public static boolean claimScanThread(
			VideoBrowserFragment fragment, Thread thread, boolean force) {
		// With force, the claim succeeds only when no owner is recorded or the owner has died,
		// even when the caller is already the owner. Without force, an owner giving itself up is
		// cleared, and any other thread tries to claim as if forced.
		boolean claimed = true;
		synchronized (fragment) {
			if (force || fragment.ownerThread != thread) {
				if (fragment.ownerThread != null &&
						fragment.ownerThread.isAlive()) {
					claimed = false;
				} else {
					fragment.ownerThread = thread;
				}
			} else {
				fragment.ownerThread = null;
			}
		}
		return claimed;
	}

	@Override
	public final void onAttach(Context context) {
		// Registers for table-change callbacks; onDetach removes the registration so a detached
		// fragment is not called.
		super.onAttach(context);
		CastApplication application =
				(CastApplication) context.getApplicationContext();
		castApplication = application;
		if (application != null) {
			application.addListener(this);
		}
	}

	@Override
	public final void onDetach() {
		if (castApplication != null) {
			castApplication.listeners.remove(this);
		}
		super.onDetach();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Clearing paused lets new scans run, but onStart does not itself start one.
		paused = false;
		if (sessionManager != null) {
			sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Drops pending rescans, list runnables and delete prompts before pausing, so none of them
		// runs while the fragment is stopped.
		handler.removeCallbacksAndMessages(null);
		paused = true;
		if (sessionManager != null) {
			sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
		}
	}

	public VideoBrowserFragment() {
		new Timer();
	}

	@Override
	public final Loader<List<MediaInfo>> onCreateLoader(int id, Bundle args) {
		// Loader id 0 serves every reload: initLoader in onViewCreated, and restartLoader after
		// table changes, hides and deletes.
		return new LibraryLoader(requireActivity());
	}

	@Override
	public final void onLoaderReset(Loader<List<MediaInfo>> loader) {
		adapter.setItems(null);
	}

	@Override
	public final void onLoadFinished(Loader<List<MediaInfo>> loader, List<MediaInfo> items) {
		adapter.setItems(items);
		progressIndicator.setVisibility(View.GONE);
		int visibility;
		// The empty view shows for both a null list and an empty one, and the add-library button
		// with it.
		if (items == null || items.isEmpty()) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		emptyView.setVisibility(visibility);
		addLibraryButton.setVisibility(visibility);
		// Each finished load schedules a VideoListRunnable one second later; onStop clears any
		// that are still pending.
		handler.postDelayed(new VideoListRunnable(this, this), 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_browser_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty_view);
		progressIndicator = view.findViewById(R.id.progress_indicator);
		addLibraryButton = (Button)view.findViewById(R.id.add_library);
		addLibraryButton.setOnClickListener(new AddLibraryClickListener(this));

		requireActivity();

		LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		castApplication = (CastApplication) requireActivity().getApplication();
		adapter = new VideoListAdapter(this, castApplication);
		recyclerView.setAdapter(adapter);

		// The loader starts before the Cast check, so the list loads whether or not Cast is
		// available.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		// Without Cast, sessionManager stays null, and the listener code checks for that.
		boolean isCastAvailable = castApplication.checkCastAvailable(requireActivity());
		if (isCastAvailable) {
			CastContext castContext = CastContext.getSharedInstance(requireContext());
			sessionManager = castContext.getSessionManager();
		}
		Context app_context = requireContext();
		// The first scan has autoRescan true, which starts the self-rescheduling chain.
		LibraryScanTask scan_task = new LibraryScanTask(app_context,
				true, this);
		startScan(scan_task);
	}

	/**
	 * Refreshes every list row when a Cast session starts, resumes or ends; the other session
	 * events do nothing.
	 */
	public final class SessionChangeListener implements SessionManagerListener<CastSession> {
		@Override
		public final void onSessionEnded(CastSession session, int error) {
			adapter.notifyDataSetChanged();
		}

		@Override
		public final void onSessionEnding(CastSession session) {
		}

		@Override
		public final void onSessionResumed(CastSession session, boolean wasSuspended) {
			adapter.notifyDataSetChanged();
		}

		@Override
		public final void onSessionResumeFailed(CastSession session, int error) {
		}

		@Override
		public final void onSessionStarted(CastSession session, String sessionId) {
			adapter.notifyDataSetChanged();
		}

		@Override
		public final void onSessionStarting(CastSession session) {
		}

		@Override
		public final void onSessionStartFailed(CastSession session, int error) {
		}

		@Override
		public final void onSessionSuspended(CastSession session, int reason) {
		}

		@Override
		public final void onSessionResuming(CastSession session, String sessionId) {
		}
	}

	/**
	 * Dispatches on the clicked view: image buttons are told apart by id (menu, edit, hide,
	 * delete), and any other view opens the local player for the item at position.
	 */
	public final void onItemClick(View view, MediaInfo item, int position) {

		if (view instanceof ImageButton) {
			if (view.getId() == R.id.menu) {
				Activity activity = requireActivity();
				MenuController menuController =
						(MenuController) ((CastApplication)activity.getApplication()).getIabProvider();
				menuController.showMenu(activity);
			} else if (view.getId() == R.id.editMovie) {
				// This handles the edit button being pressed on the video in the menu.
				// It should bring up the video edit view.

				final Intent intent = new Intent(requireActivity(), VideoDetails.class);
				intent.putExtra("media", item);
				ContextCompat.startActivity(requireActivity(), intent, null);
			} else if (view.getId() == R.id.hideButton) {
				// This handles the hide button being pressed on the video in the menu.
				// It hides the video from the library after confirmation.
				JSONObject customData = item.getCustomData();
				if (customData != null) {
					try {
						// The item's customData must carry a "localContent" URI; without it a
						// JSONException is printed and no dialog is shown.
						final String localContentUri = customData.getString("localContent");
						AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
						builder.setMessage(R.string.really_hide_file);
						builder.setCancelable(true);

						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Context app_context = requireActivity().getApplicationContext();
								DalratecDatabase database = DalratecDatabase.getInstance(app_context);
								SQLiteDatabase db = database.getWritableDatabase();
								database.writeLock().lock();
								try {
									MediaUtils.MovieInfo info = new MediaUtils.MovieInfo();
									// Hiding adds a HiddenFiles row keyed by the movie id and
									// leaves the Movie row and the file in place; a URI that
									// matches no movie writes nothing.
									if (MediaUtils.findMovieByUri(db, Uri.parse(localContentUri), info)) {
										ContentValues values = new ContentValues();
										values.put("hiddenId", info.movieId);
										db.insert("HiddenFiles", null, values);
									}
								} finally {
									database.writeLock().unlock();
								}
								Toast toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.hiding,
										Toast.LENGTH_LONG);
								toast.show();
								LoaderManager.getInstance(VideoBrowserFragment.this).restartLoader(0, null, VideoBrowserFragment.this);
							}
						});
						builder.setNegativeButton(R.string.no, new CancelDialogListener());
						AlertDialog dialog = builder.create();
						dialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (view.getId() == R.id.deleteButton) {
				// This handles the delete button being pressed on the video in the menu.
				// It should delete the file from disk
				Runnable deleteTask = new Runnable() {
					@Override
					public void run() {
						JSONObject customData = item.getCustomData();
						if (customData != null) {

							String localContentUri = null;
							try {
								localContentUri = customData.getString("localContent");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (localContentUri != null) {
								Uri deleteUri = Uri.parse(localContentUri);
								// Only "file" URIs are deleted from disk; URIs with any other
								// scheme show no dialog.
								if (deleteUri.getScheme().equals("file")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
									builder.setMessage(R.string.really_delete_file);
									builder.setCancelable(true);
									builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											File deleteFile = new File(deleteUri.getPath());
											// The result is only logged, and the loader is
											// restarted either way.
											boolean deleteResult = deleteFile.delete();
											Log.d("VideoBrowserFragment", "File delete was " + String.valueOf(deleteResult));
											LoaderManager.getInstance(VideoBrowserFragment.this).restartLoader(0, null, VideoBrowserFragment.this);
										}
									});
									builder.setNegativeButton(R.string.no, new DeleteCancelDialogListener());
									AlertDialog dialog = builder.create();
									dialog.show();
								}
							}
						}
					}
				};
				handler.post(deleteTask);
			}
		} else {
			// Opens the player with the row's thumbnail, found by layout position, as the shared
			// transition element, and passes shouldStart as false.
			String transitionName = getString(R.string.transition_image);
			VideoListAdapter.VideoViewHolder holder =
					(VideoListAdapter.VideoViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
			ImageView thumb = holder.thumbnail;
			Pair<View, String> p =
					new Pair<View, String>(thumb, transitionName);
			ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), p);

			Intent intent = new Intent(requireActivity(), LocalPlayerActivity.class);
			intent.putExtra("media", item);
			intent.putExtra("shouldStart", false);
			ContextCompat.startActivity(requireActivity(), intent,
					transitionActivityOptions.toBundle());
		}
	}

	/**
	 * Starts the task on a new thread only when the slot is empty; otherwise the task is dropped,
	 * not queued, so a scan requested during a running one never runs.
	 */
	public final synchronized void startScan(LibraryScanTask task) {
		if (scanThread == null) {
			scanThread = new Thread(task);
			scanThread.start();
			scanTask = task;
		}
	}

}
