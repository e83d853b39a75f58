/*
 * Writes a download's estimated completed byte count into the RequiredDownload table and notifies
 * the application's listeners. The write is skipped when the same file and count were the last
 * ones recorded. That last item and count live on the shared CastApplication fields
 * downloadRequest and pendingCount, so every recorder for the app shares this check.
 */
package app.media;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.CastApplication;

public final class DownloadProgressRecorder
{
     public final CastApplication app;
     public final DownloadItem item;
     public final Cancelable cancelable;

     public DownloadProgressRecorder(CastApplication app, DownloadItem item, Cancelable cancelable)
     {
          this.app = app;
          this.item = item;
          this.cancelable = cancelable;
     }

     public void recordProgress(int count, long estimatedByteCount)
     {
          // Only the filename and count are compared, so a new estimatedByteCount with an
          // unchanged file and count is not written.
          DownloadItem recentItem = app.downloadRequest;
          // See if already reported
          if (recentItem == null || !item.localFilename.equals(recentItem.localFilename) || app.pendingCount != count)
          {
               DalratecDatabase db = DalratecDatabase.getInstance(app);
               SQLiteDatabase writable = db.getWritableDatabase();
               // The update runs under the database's write lock, which the finally block releases
               // even if update throws.
               db.writeLock().lock();
               try
               {
                    String[] args = { item.localFilename, item.remoteUrl };
                    ContentValues values = new ContentValues();
                    values.put("DownloadCompleted", estimatedByteCount);
                    writable.update(
                            "RequiredDownload",
                            values,
                            "LocalFilename= ? AND RemoteUrl = ?",
                            args);
               }
               finally
               {
                    db.writeLock().unlock();
               }
               app.notifyListeners("PSEUDO_PROGRESS");
          }
          // This is recorded after every call, whether or not a write happened, so the next repeat
          // of this file and count is skipped.
          app.downloadRequest = item;
          app.pendingCount = count;
     }
}
