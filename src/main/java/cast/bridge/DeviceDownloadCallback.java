/*
 * Turns the DIDL metadata of a remote item into a queued download. The DIDL is parsed, and the
 * media URL's last path segment is URL-decoded to give a file name inside the app's download
 * directory. The download is then enqueued with the item's album art URI.
 */
package cast.bridge;

import android.net.Uri;

import app.cast.movie.DidlCallback;
import app.cast.movie.MovieCastHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class DeviceDownloadCallback implements DidlCallback {
    public final MovieListFragment fragment;

    @Override
    public void onDidlReady(String didl)
    {
        UpnpXmlParser.DidlItem item = UpnpXmlParser.parseDidl(didl);

        CastApplication app = CastApplication.instance;
        Uri u = Uri.parse(item.resources.findMediaUrl());
        String downloadDirectory = app.getDownloadDirectory();
        String fileName = u.getLastPathSegment();
        // If decoding fails, as for a stray "%" in "50%off.mp4", the raw segment is kept.
        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // getName keeps only what follows the last separator, so a name that decodes to
        // "x/../a.mp4" ends up as "a.mp4" inside the download directory.
        fileName = new File(fileName).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
        {
            return;
        }
        File file = new File(downloadDirectory, fileName);
        // The DIDL item is stored only when buildMediaInfo returns one; the download starts either
        // way.
        if (MovieCastHelper.buildMediaInfo(item, null) != null)
        {
            MovieCastHelper.saveMovie(item, file.getAbsolutePath());
        }
        // The download fetches the undecoded URL but writes to the decoded name.
        CastApplication.instance.enqueueDownload(u.toString(), file.getAbsolutePath(), item.albumArtUri);
    }

    public DeviceDownloadCallback(MovieListFragment fragment)
    {
        this.fragment = fragment;
    }
}
