/*
 * Runs as a TransportAction queued through runInBackground by setListener and notifyChange, so the
 * synchronous GetMediaInfo call stays off the main thread. It stores the renderer's URI and
 * metadata on the controller, then moves the label update onto the listener's handler. Missing
 * media info, missing metadata or DIDL that does not parse ends it before anything is stored. A
 * missing listener ends it after storing but before any update.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.os.Handler;
import android.util.Log;

import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import app.media.StickyController;
import app.media.StickyMediaController;
import app.media.UpdateLabelsTask;

/**
 * Reads the current media info from the renderer and posts a label update to the listener.
 */
public final class MediaInfoRefresher implements UpnpMediaController.TransportAction
{
    /**
     * This action both reads and writes the controller's currentUri, currentUriMetaData, listener
     * and friendlyName fields.
     */
    public final UpnpMediaController controller;

    public MediaInfoRefresher
        (
            final UpnpMediaController controller
        )
    {
        this.controller = controller;
    } // MediaInfoRefresher

    @Override
    public void perform
        (
            final CpProxyUpnpOrgAVTransport1 transport
        )
    {
        final CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = transport.syncGetMediaInfo(0);
        if (mediaInfo == null)
        {
            return;
        } // if
        final String didlString = mediaInfo.getCurrentURIMetaData();
        if (didlString == null)
        {
            return;
        } // if
        final UpnpXmlParser.DidlObject parsed = UpnpXmlParser.parseDidl(didlString);
        if (parsed == null)
        {
            return;
        } // if
        // This is stored only after the DIDL has parsed, so the controller never keeps metadata
        // that cannot give a title.
        controller.currentUriMetaData = didlString;
        controller.currentUri = mediaInfo.getCurrentURI();
        Handler handler = null;
        Runnable updateTask = null;
        // A duration that parses to 0 takes this branch. Otherwise the title is logged first and
        // the same label update is built.
        if (UpnpMediaHelper.parseRelTime(mediaInfo.getMediaDuration()) == 0)
        {
            final StickyController hostListener = controller.listener;
            if (hostListener == null)
            {
                return;
            } // if
            // The listener must be a StickyMediaController or this cast throws. The label update
            // runs on that listener's handler.
            final StickyMediaController labels = (StickyMediaController) hostListener;
            handler = labels.handler;
            updateTask = new UpdateLabelsTask
                (
                    labels,
                    parsed.title,
                    controller.friendlyName
                );
        } // if
        else
        {
            Log.d("UPNP_Folders", "New media name is " + parsed.title);
            final StickyController hostListener = controller.listener;
            if (hostListener == null)
            {
                return;
            } // if
            final StickyMediaController labels = (StickyMediaController) hostListener;
            handler = labels.handler;
            updateTask = new UpdateLabelsTask
                (
                    labels,
                    parsed.title,
                    controller.friendlyName
                );
        } // else
        // Posting keeps the UI change on the listener's handler thread, not on the background
        // thread that runs this action.
        handler.post(updateTask);
    } // perform

} // MediaInfoRefresher
