/*
 * Background worker that drains the download table: it keeps asking
 * CastApplication.getNextDownload for the oldest item until none remains. Each item is fetched
 * over HTTP into its local file with progress reported through DownloadProgressRecorder; transient
 * failures pause three seconds and retry, resuming with a Range request from the bytes already on
 * disk. When an item finishes, successfully or not, its row is deleted and listeners are notified,
 * which is what lets the outer loop advance.
 */
package uk.org.dradafen.cast.castLocal;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.dalratec.data.DalratecDatabase;

import app.media.Cancelable;
import app.media.DownloadItem;
import app.media.DownloadProgressRecorder;

public class DownloadService extends IntentService implements Cancelable
{

    public DownloadService()
    {
        super("DownloadService");
    }

    @Override // IntentService
    public final void onHandleIntent(Intent intent)
    {
        getApplicationContext();

        final CastApplication app = (CastApplication) getApplication();

        // Termination depends on the delete below: each finished item is removed, so the next call
        // returns a newer row or null.
        for (DownloadItem request = app.getNextDownload(); request != null; request = app.getNextDownload())
        {
            // False on the first attempt, so the file is truncated; set true after a transient
            // failure so the next attempt can resume from the file's current length.
            boolean retry = false;
            // 0 done, -1 rejected by the server or unusable (a malformed URL or length), -3 local
            // write failed, -4 retry after a pause
            int rc;

            do
            {
                final String remote = request.remoteUrl;
                final String localFilename = request.localFilename;
                final DownloadProgressRecorder progressRecorder = new DownloadProgressRecorder(app, request, this);

                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                boolean badResponse = false;
                boolean failed = false;
                boolean writeFailed = false;

                try
                {
                    final URL url = new URL(remote);
                    final File file = new File(localFilename);
                    // For example, a retry that finds 1,000,000 bytes on disk sends Range:
                    // bytes=1000000- and opens the file in append mode.
                    long existing = retry ? file.length() : 0L;
                    // only resume when a retry finds data already on disk
                    boolean resume = existing != 0L && retry;
                    Log.d("UrlDownload", " file " + localFilename + " length " + String.valueOf(existing) + " retry " + resume);

                    connection = (HttpURLConnection) url.openConnection();
                    if (resume)
                    {
                        connection.setRequestProperty("Range", "bytes=" + String.valueOf(existing) + "-");
                    }
                    // Asking for an unencoded body keeps the bytes read equal to the bytes stored,
                    // so the file length stays a valid Range offset.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();

                    // Any status other than 200 or 206 marks the item as rejected, giving -1 with
                    // no retry.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                    {
                        badResponse = true;
                    }
                    else
                    {
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
                        {
                            Log.d("UrlDownload", "Range supported");
                        }
                        else
                        {
                            // A 200 is the whole body, even when the server sends Accept-Ranges:
                            // the file is reopened without append and written from the start.
                            resume = false;
                            existing = 0L;
                        }

                        final String headerField = connection.getHeaderField("Content-Length");
                        Log.d("UrlDownload", "Working on " + localFilename + " " + (headerField == null ? "<null>" : headerField));
                        // getContentLength yields -1 when the header is missing or too large for
                        // an int, so the header is then parsed as a long; an unparsable value
                        // raises NumberFormatException, caught below. On a 206 it counts only the
                        // remaining bytes, which is why the totals below add existing.
                        long contentLength = connection.getContentLength();
                        if (contentLength == -1L && headerField != null)
                        {
                            contentLength = Long.valueOf(headerField);
                        }

                        input = connection.getInputStream();

                        try
                        {
                            // If opening fails, output stays null, so the first use below raises
                            // an exception that ends in the generic catch with writeFailed set,
                            // giving -3.
                            output = new FileOutputStream(localFilename, resume);
                        }
                        catch (IOException e)
                        {
                            output = null;
                            writeFailed = true;
                        }

                        final byte[] buffer = new byte[8192];
                        int lastPercent = 0;
                        int blocks = 0;
                        long received = 0L;
                        long reported = 0L;
                        int read;
                        while ((read = input.read(buffer)) != -1)
                        {
                            progressRecorder.cancelable.checkCancelled();
                            received += read;
                            if (contentLength > 0L)
                            {
                                long position = existing + received;
                                // Example: existing 400, contentLength 600, received 150 gives
                                // position 550 and percent 55000 / 1000 = 55.
                                final int percent = (int) (position * 100L / (existing + contentLength));
                                // reopen the file in append mode every 5 percent
                                if (lastPercent + 5 < percent)
                                {
                                    output.close();
                                    try
                                    {
                                        output = new FileOutputStream(localFilename, true);
                                    }
                                    catch (IOException e)
                                    {
                                        writeFailed = true;
                                    }
                                    lastPercent = percent;
                                }
                                else
                                {
                                    position = reported;
                                }
                                progressRecorder.recordProgress(percent, position);
                                reported = position;
                            }

                            // Every 10000 reads (about 80 MB at full 8 KB reads) a diagnostic line
                            // with position and target is logged.
                            blocks++;
                            if (blocks % 10000 == 0)
                            {
                                final long target = existing + contentLength;
                                Log.d("UrlDownload", "restart " + String.valueOf(existing) + " total " + String.valueOf(received) + " " + String.valueOf(contentLength) + " target " + String.valueOf(target));
                                final long position = existing + received;
                                Log.d("UrlDownload", "Progress " + String.valueOf((int) (100L * position / target)) + " " + String.valueOf(position) + " of " + String.valueOf(target));
                            }

                            try
                            {
                                output.write(buffer, 0, read);
                            }
                            catch (IOException e)
                            {
                                // Setting the flag before rethrowing lets the generic catch record
                                // the failure as local, so the result is -3 rather than a retry.
                                writeFailed = true;
                                throw e;
                            }
                        }
                    }
                }
                catch (MalformedURLException | NumberFormatException e)
                {
                    // Retrying cannot mend the URL or the length header, so the item is final.
                    Log.d("UrlDownload", "Exception " + e.getMessage());
                    badResponse = true;
                }
                catch (Exception e)
                {
                    Log.d("UrlDownload", "Exception " + e.getMessage());
                    failed = true;
                }
                finally
                {
                    try
                    {
                        // Close errors are ignored so the connection is still disconnected and the
                        // result is still decided.
                        if (output != null)
                        {
                            output.close();
                        }
                        if (input != null)
                        {
                            input.close();
                        }
                    }
                    catch (IOException e)
                    {
                    }

                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }

                // Precedence: a rejection wins, then success, then a local write failure, and only
                // a remaining failure is retried.
                if (badResponse)
                {
                    rc = -1;
                }
                else if (!failed)
                {
                    // The finished file is made readable and writable and passed to the media
                    // scanner so it becomes visible to media apps.
                    final File file = new File(progressRecorder.item.localFilename);
                    file.setReadable(true);
                    file.setWritable(true);
                    MediaScannerConnection.scanFile(progressRecorder.app.getApplicationContext(), new String[]{progressRecorder.item.localFilename}, null, null);
                    rc = 0;
                }
                else if (writeFailed)
                {
                    rc = -3;
                }
                else
                {
                    rc = -4;
                }

                // Pausing three seconds before the next attempt; with retry set, that attempt
                // resumes from whatever is on disk.
                if (rc == -4)
				{
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    retry = true;
                }
            }
            while (rc == -4);

            // The delete matches both the local filename and the URL, so every row with that pair
            // is removed, including duplicates enqueued twice.
            if (rc != -4)
            {
                {
                    final DalratecDatabase db = DalratecDatabase.getInstance(app);
                    final SQLiteDatabase database = db.getWritableDatabase();
                    db.writeLock().lock();

                    try
                    {
                        final String table = "RequiredDownload";
                        final String whereClause = "LocalFilename= ? AND RemoteUrl = ?";
                        final String[] whereArgs = new String[]{request.localFilename, request.remoteUrl};
                        database.delete(table, whereClause, whereArgs);
                    }
                    finally
                    {
                        db.writeLock().unlock();
                    }
                }

                app.notifyListeners("RequiredDownload");
            }
        }
    }

    /**
     * Nothing is checked here, so this service never signals cancellation itself.
     */
    @Override // Cancelable
    public final void checkCancelled()
    {
    }
}
