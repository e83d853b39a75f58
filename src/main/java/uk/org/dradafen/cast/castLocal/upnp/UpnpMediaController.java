/*
 * Drives a UPnP renderer's AVTransport service as the media controller behind the host's sticky
 * player UI. It keeps one ProxyHolder for the current device udn, created on connection and
 * replaced on device change or dropped on disconnect. Each transport call takes a ProxyRef from
 * that holder and releases it afterwards. Blocking actions run as TransportActions through
 * runInBackground, while position, duration and play state are cached in fields that callbacks,
 * RefreshTask and MediaInfoRefresher refresh. Construction registers the controller with the host,
 * and close unregisters it and its device finder and closes the holder.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.Objects;

import host.ActivityCastHost;
import castcontrol.ProxyCreator;
import castcontrol.ProxyRef;
import castcontrol.RefreshTask;
import app.media.StickyController;
import app.media.StickyControllerHost;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import proxy.ProxyListener;

/**
 * Media controller for a UPnP media renderer, driven through its AVTransport service.
 */
public final class UpnpMediaController implements
        StickyControllerHost,
        IPropertyChangeListener,
        ControlPointListener
{
    /**
     * The constructor registers with it. The menu and dialog code also cast it to Activity.
     */
    public final ActivityCastHost host;
    /**
     * Keeps track of the renderer devices that can be offered in the menu.
     */
    public DeviceFinder deviceList;
    /**
     * Identifier of the device we are currently connected to.
     */
    public String udn;
    /**
     * Friendly name of the device we are currently connected to.
     */
    public String friendlyName;

    /**
     * Bound to the main looper. The menu uses it to build the popup, and play-state checks use it
     * to show their dialog.
     */
    public Handler handler;

    /**
     * Null until onConnected, and again after release, close or onDisconnected. Most readers here
     * copy it once into a local, so a single call works on one holder even if the field changes
     * meanwhile.
     */
    public ProxyHolder<CpProxyUpnpOrgAVTransport1> proxyHolder = null;

    /**
     * Set by onConnected and cleared by onDisconnected; while it is null, choosing a renderer in
     * the menu has no effect.
     */
    public UpnpService.ControlPoint controlPoint;

    /**
     * Set by setListener. It must be a StickyMediaController, because MediaInfoRefresher casts it.
     */
    public StickyController listener = null;

    /**
     * Time in ms of the last seekTo. Position reports within 2000 ms of it are ignored, so a
     * report from before the seek cannot overwrite the target held in position.
     */
    public long lastSeekTime = 0;

    /**
     * Last known playback position, either parsed from a renderer report or set by seekTo;
     * getCurrentPosition returns it.
     */
    public int position = 0;

    /**
     * The media URI and, below, its DIDL metadata. SetMediaInfoAction carries them to a new
     * renderer and the menu carries them to the local player.
     */
    public String currentUri;

    public String currentUriMetaData;

    public CpProxyUpnpOrgAVTransport1.GetPositionInfo positionInfo;

    /**
     * isPlaying reads it. While it is null, isPlaying returns false and starts a refresh on every
     * call.
     */
    public CpProxyUpnpOrgAVTransport1.GetTransportInfo transportInfo;

    /**
     * Cached GetMediaInfo result for getDuration; notifyChange clears it so the next getDuration
     * asks the renderer again.
     */
    public CpProxyUpnpOrgAVTransport1.GetMediaInfo cachedMediaInfo;

    /**
     * Time the last RefreshTask started by isPlaying began; it limits those refreshes to one per
     * 20000 ms while transport info exists.
     */
    public long lastPollTime = 0;

    public UpnpMediaController
            (
                    final String udn,
                    final String friendlyName,
                    final ActivityCastHost host,
                    final String currentUri,
                    final String currentUriMetaData
            )
    {
        Log.d("UpnpMediaController", "Constructing UpnpMediaController");
        this.host = host;
        this.udn = udn;
        this.friendlyName = friendlyName;
        host.registerListener(this);
        deviceList = new DeviceFinder(host);
        // The handler uses the main looper whatever thread constructs the controller.
        handler = new Handler(Looper.getMainLooper());
        this.currentUri = currentUri;
        this.currentUriMetaData = currentUriMetaData;
        // proxyHolder is still null here, so notifyChange only clears the cached media info and
        // returns.
        if (currentUri == null || currentUriMetaData == null)
        {
            notifyChange();
        } // if
    } // UpnpMediaController

    public void close()
    {
        host.unregisterListener(this);
        ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = null;
        // The holder is taken and cleared inside the lock and closed outside it.
        synchronized (this)
        {
            holder = proxyHolder;
            proxyHolder = null;
        } // synchronized
        if (holder != null)
        {
            holder.close();
        } // if
        {
            final DeviceFinder deviceList = this.deviceList;
            // close needs deviceList to be set, so a second call finds it null and throws here.
            Objects.requireNonNull(deviceList);
            Log.d("AVTransportListener", "Closing AVTransportListener");
            deviceList.host.unregisterListener(deviceList);
            this.deviceList = null;
        } // block
    } // close

    @Override
    public void finalize() throws Throwable
    {
        close();
    } // finalize

    /**
     * Helper function to run an action on the OpenHome proxy for the UPnP media renderer.
     *
     * @param action Action to perform
     */
    public void
    runWithTransport(final TransportAction action)
    {
        // The action runs on the calling thread. With no holder or no reference it is skipped, and
        // a ProxyError it throws is logged and swallowed, so callers are not told of failure.
        try
        {
            final ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = proxyHolder;
            if (holder != null)
            {
                final ProxyRef<CpProxyUpnpOrgAVTransport1> ref = holder.acquire();
                if (ref != null)
                {
                    try
                    {
                        action.perform(ref.proxy);
                    } // try
                    finally
                    {
                        // The reference goes back to the holder even when the action throws.
                        ref.release();
                    } // finally
                } // if
            } // if
        } // try
        catch (final ProxyError e)
        {
            Log.d("UpnpMediaController", "ProxyError" + e.getMessage());
        } // catch
    } // runWithTransport

    /**
     * Runs the action on the transport proxy in an {@link AsyncTask}.
     *
     * @param action Action to perform
     */
    public void
    runInBackground(final TransportAction action)
    {
        // Each call creates a new AsyncTask and starts it with execute, so actions queued here run
        // one after another, in call order, on AsyncTask's serial executor.
        new AsyncTask<Void[], Void, Void>()
        {
            @Override
            protected Void doInBackground(Void[]... params)
            {
                runWithTransport(action);
                return null;
            } // doInBackground
        }.execute();
    } // runInBackground

    @Override
    public boolean canPause()
    {
        return true;
    } // canPause

    @Override
    public boolean canSeekBackward()
    {
        return true;
    } // canSeekBackward

    @Override
    public boolean canSeekForward()
    {
        return true;
    } // canSeekForward

    @Override
    public int getAudioSessionId()
    {
        // A remote renderer has no local audio session, so this reports 0.
        return 0;
    } // getAudioSessionId

    @Override
    public int getBufferPercentage()
    {
        return 0;
    } // getBufferPercentage

    /**
     * Requests the position asynchronously and returns the last known one.
     */
    @Override
    public int getCurrentPosition()
    {
        // The value returned is the one from before this request. PositionInfoListener updates
        // position when the renderer answers, so a later call sees the new value.
        try
        {
            final ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = proxyHolder;
            if (holder != null)
            {
                final ProxyRef<CpProxyUpnpOrgAVTransport1> ref = holder.acquire();
                if (ref != null)
                {
                    try
                    {
                        final CpProxyUpnpOrgAVTransport1 avp = ref.proxy;
                        // The listener gets this same proxy, because the matching end call must be
                        // made on it.
                        avp.beginGetPositionInfo(0, new PositionInfoListener(avp));
                    } // try
                    finally
                    {
                        ref.release();
                    } // finally
                } // if
            } // if
        } // try
        catch (ProxyError e)
        {
            Log.d("UpnpMediaController", "ProxyError" + e.getMessage());
        } // catch
        return position;
    } // getCurrentPosition

    @Override
    public int getDuration()
    {
        // Only the first call after notifyChange, or after a failed fetch, asks the renderer,
        // synchronously on the calling thread; later calls reuse the cache.
        if (cachedMediaInfo == null)
        {
            try
            {
                final ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = proxyHolder;
                if (holder != null)
                {
                    final ProxyRef<CpProxyUpnpOrgAVTransport1> ref = holder.acquire();
                    if (ref != null)
                    {
                        try
                        {
                            cachedMediaInfo = ref.proxy.syncGetMediaInfo(0);
                        } // try
                        finally
                        {
                            ref.release();
                        } // finally
                    } // if
                } // if
            } // try
            catch (final ProxyError e)
            {
                Log.d("UpnpMediaController", "ProxyError" + e.getMessage());
            } // catch
        } // if
        final CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = cachedMediaInfo;
        if (mediaInfo != null)
        {
            // The renderer's MediaDuration string goes through the same parser as position
            // reports; with nothing cached the duration is 0.
            return UpnpMediaHelper.parseRelTime(mediaInfo.getMediaDuration());
        } // if
        else
        {
            return 0;
        } // else
    } // getDuration

    @Override
    public boolean isPlaying()
    {
        final Calendar time = Calendar.getInstance();
        // For example, with lastPollTime still 0 the first call always starts a refresh. The
        // answer comes from the cached info, so the refresh result shows only on a later call.
        if (lastPollTime + 20000 < time.getTimeInMillis() || transportInfo == null)
        {
            new RefreshTask(this).execute();
            // The time is stamped when the task starts, so calls within the next 20000 ms start no
            // other refresh unless transportInfo is still null.
            lastPollTime = time.getTimeInMillis();
        } // if
        final CpProxyUpnpOrgAVTransport1.GetTransportInfo info = transportInfo;
        return info != null &&
                info.getCurrentTransportState().equals("PLAYING");
    } // isPlaying

    @Override
    public void pause()
    {
        runInBackground(new TransportAction()
        {
            @Override
            public void perform(final CpProxyUpnpOrgAVTransport1 avTransportProxy)
            {
                avTransportProxy.syncPause(0);
            } // perform
        });
    } // pause

    @Override
    public void release()
    {
        final ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = proxyHolder;
        if (holder != null)
        {
            // The holder is stopped and then closed, and the field is cleared so that later
            // transport calls find no holder and do nothing.
            holder.stop();
            holder.close();
            proxyHolder = null;
        } // if
    } // release

    @Override
    public void seekTo(int pos)
    {
        // position and lastSeekTime are set at once on the caller's thread, so getCurrentPosition
        // returns the target straight away while the seek itself runs in the background.
        position = pos;
        final Calendar now = Calendar.getInstance();
        lastSeekTime = now.getTimeInMillis();
        runInBackground(new SeekAction(this, pos));
    } // seekTo

    @Override
    public void start()
    {
        runInBackground(new TransportAction()
        {
            @Override
            public void perform(final CpProxyUpnpOrgAVTransport1 avTransportProxy)
            {
                avTransportProxy.syncPlay(0, "1");
            } // perform
        });
    } // start

    @Override
    public void setListener(final StickyController listener)
    {
        this.listener = listener;
        // A new listener gets labels straight away, because MediaInfoRefresher posts the current
        // title to it.
        runInBackground(new MediaInfoRefresher(this));
    } // setListener

    @Override
    public void attachView(final View view, final StickyController listener)
    {
        final ShowMenuRunnable showMenu = new ShowMenuRunnable(this, view, listener);
        // run is called directly, and the popup itself is built later on the handler.
        showMenu.run();
    } // attachView

    @Override
    public void notifyChange()
    {
        Log.d("UpnpMediaController", "notifyChanged");
        // The cache is cleared even when there is no holder, so the next getDuration fetches
        // again.
        cachedMediaInfo = null;
        ProxyRef<CpProxyUpnpOrgAVTransport1> ref = null;
        ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = proxyHolder;
        if (holder == null)
        {
            return;
        } // if
        // With a holder present, RefreshTask refreshes play state and MediaInfoRefresher refreshes
        // media info and labels; the LastChange value read in between is only logged.
        new RefreshTask(this).execute();
        ref = holder.acquire();
        if (ref != null)
        {
            try
            {
                Log.d
                        (
                                "UpnpMediaController",
                                "notifyChanged changed " +
                                        ref.proxy.getPropertyLastChange()
                        );
            } // try
            catch (final ProxyError e)
            {
                Log.d("UpnpMediaController", "Proxy Error " + e.getMessage());
            } // catch
            // A ProxyError from the read is caught above, so the reference is released in that
            // case too.
            ref.release();
        } // if
        runInBackground(new MediaInfoRefresher(this));
    } // notifyChange

    @Override
    public void onConnected(final UpnpService.ControlPoint controlPoint)
    {
        // onConnected does not close any earlier holder, which is why the attach path calls
        // release before it.
        this.controlPoint = controlPoint;
        // The new holder is tied to udn, so udn must be set before the connection
        // arrives.
        proxyHolder = new ProxyHolder<CpProxyUpnpOrgAVTransport1>
                (
                        udn,
                        controlPoint,
                        new ProxyCreator()
                        {
                            @Override
                            public Object
                            create(final CpDevice device)
                            {
                                return new CpProxyUpnpOrgAVTransport1(device);
                            } // create
                        }
                );
        // Each new holder gets a listener bound to this controller.
        proxyHolder.listener = new ProxyHolderListener(this);
    } // onConnected

    @Override
    public void onDisconnected(UpnpService.ControlPoint controlPoint)
    {
        // With the control point cleared the menu cannot start device checks; the holder is then
        // stopped and closed the same way release does it.
        this.controlPoint = null;
        final ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = proxyHolder;
        if (holder != null)
        {
            holder.stop();
            holder.close();
            proxyHolder = null;
        } // if
    } // onDisconnected

    @Override
    public void onReleased()
    {
    } // onReleased

    /**
     * One unit of work on a held transport proxy; runWithTransport supplies the proxy and releases
     * it afterwards.
     */
    public interface TransportAction
    {
        void perform(CpProxyUpnpOrgAVTransport1 transport);
    } // interface TransportAction

    /**
     * Re-creates the proxy holder for the current device, then loads the current
     * media on the given device and seeks it to the current position.
     */
    public final class SetMediaInfoAction implements DeviceCallback
    {
        @Override
        public void runWithDevice(final CpDevice device)
        {
            Log.d("UpnpMediaController", "In RunWithDevice for doSetMediaInfo");
            final UpnpMediaController controller = UpnpMediaController.this;
            final UpnpService.ControlPoint controlPoint = controller.controlPoint;
            // The new holder follows controller.udn, which the menu callback has already set to
            // the chosen device.
            final ProxyHolder<CpProxyUpnpOrgAVTransport1> holder = controller.proxyHolder;
            // The old holder is closed before it is replaced by one for the current udn.
            if (holder != null)
            {
                holder.close();
            } // if
            controller.proxyHolder = new ProxyHolder<CpProxyUpnpOrgAVTransport1>
                    (
                            controller.udn,
                            controlPoint,
                            new ProxyFactory(controller)
                    );
            controller.proxyHolder.listener = controller.new ProxyHolderListener(controller);
            // getCurrentPosition returns the stored position at once, while the request it starts
            // is answered later. So resync receives the position known before the switch.
            final int currentPosition = UpnpMediaController.this.getCurrentPosition();
            // A separate proxy on the target device carries the URI and metadata over. It is
            // unsubscribed and disposed afterwards, also when the device refuses, so that it
            // leaves no subscription behind.
            final CpProxyUpnpOrgAVTransport1 transport = new CpProxyUpnpOrgAVTransport1(device);
            try
            {
                transport.syncSetAVTransportURI
                        (
                                0,
                                UpnpMediaController.this.currentUri,
                                UpnpMediaController.this.currentUriMetaData
                        );
                // The labels are read again now that the new renderer holds the media: its
                // LastChange events may not tell of it (moderated to one each 200 ms, the first
                // before the URI).
                controller.notifyChange();
                UpnpMediaHelper.resync(transport, currentPosition);
            } // try
            finally
            {
                transport.unsubscribe();
                transport.dispose();
            } // finally
            Log.d("UpnpMediaController", "Re-seek finished");
        } // runWithDevice
    } // SetMediaInfoAction

    public final class ProxyHolderListener implements ProxyListener<CpProxyUpnpOrgAVTransport1>
    {

        /**
         * Attached to each new ProxyHolder, by onConnected and by SetMediaInfoAction.
         */
        public final UpnpMediaController controller;

        public
        ProxyHolderListener
                (
                        final UpnpMediaController controller
                )
        {
            this.controller = controller;
        } // ProxyHolderListener

    } // ProxyHolderListener

    public final class PositionInfoListener implements ICpProxyListener
    {
        public final CpProxyUpnpOrgAVTransport1 transport;

        public PositionInfoListener
                (
                        final CpProxyUpnpOrgAVTransport1 transport
                )
        {
            this.transport = transport;
        } // PositionInfoListener

        @Override
        public void finalize()
        {

        } // finalize

        @Override
        public void callbackAsyncComplete(final long param)
        {
            // Runs when the GetPositionInfo request started by getCurrentPosition completes, on
            // the thread the proxy library calls back on; the full result is kept in positionInfo.
            positionInfo = transport.endGetPositionInfo(param);
            final String timeString = positionInfo.getRelTime();
            if (timeString != null)
            {
                // Ignore reported positions shortly after a seek.
                final Calendar time = Calendar.getInstance();
                // For example, after a seek at 10000 ms, reports up to 12000 ms leave position at
                // the seek target, and a report at 12001 ms is applied.
                if (time.getTimeInMillis() > lastSeekTime + 2000)
                {
                    position = UpnpMediaHelper.parseRelTime(timeString);
                } // if
            } // if
        } // callbackAsyncComplete
    } // PositionInfoListener

} // UpnpMediaController
