/*
 * Registers itself with an ActivityCastHost as a ControlPointListener, so onConnected and
 * onDisconnected set and clear the control point that requestAction uses to run a PlayStateChecker
 * on a device through ActionInvoker. The static resync blocks its thread while it seeks an
 * AVTransport renderer and polls it for up to 20 seconds, using parseRelTime to turn the reported
 * times into milliseconds. close unregisters from the host, and finalize calls it too.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import castcontrol.ResultCallback;
import host.ActivityCastHost;
import app.media.MediaUtils;

public final class UpnpMediaHelper implements ControlPointListener
{
    public ActivityCastHost host;
    public UpnpService.ControlPoint controlPoint;
    /**
     * Bound to the main looper; each PlayStateChecker that requestAction creates is given this
     * handler.
     */
    public final Handler handler;

    public UpnpMediaHelper(ActivityCastHost host)
    {
        this.host = host;
        host.registerListener(this);

        this.handler = new Handler(Looper.getMainLooper());
    }

    // Seeks to the target position, then watches the renderer for up to 20 seconds,
    // re-issuing play or seek while it has not caught up.
    public static void resync(CpProxyUpnpOrgAVTransport1 control,
                              int targetTimeMs)
    {
        Log.d("UpnpHelper", "In doResync");

        // Computed once; the first seek and every re-seek in the watch loop send this same text.
        String timeToSeekTo = MediaUtils.formatDuration(targetTimeMs);

        String result = control.syncGetTransportInfo(0).getCurrentTransportState();
        Log.d("UpnpHelper", "Current State = " + result);

        boolean seekAccepted = false;
        // This retries every 200 ms, 25 times at most: a renderer that keeps refusing the seek is
        // only made to play, below.
        int attempts = 0;
        while (!seekAccepted && attempts++ < 25)
        {
            try {
                control.syncSeek(0, "REL_TIME", timeToSeekTo);
                seekAccepted = true;
            } catch (ProxyError e) {
                Log.d("UpnpHelper", "Failed " + e.getMessage());
            }

            if (!seekAccepted) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        final long startTime = Calendar.getInstance().getTimeInMillis();
        long now = Calendar.getInstance().getTimeInMillis();
        long lastSeekTime = now;

        while (now < startTime + 20000) {

            long timeSinceStart = now - startTime;

            result = control.syncGetPositionInfo(0).getRelTime();

            CpProxyUpnpOrgAVTransport1.GetTransportInfo transportInfo = control.syncGetTransportInfo(0);
            CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = control.syncGetMediaInfo(0);
            String transportState = transportInfo.getCurrentTransportState();
            if (!transportState.equals("PLAYING")) {
                Log.d("UpnpHelper", "Re-issuing Play");
                control.syncPlay(0, "1");
            }
            // This check sits after the Play request, so when every seek was refused the renderer
            // still gets Play before the loop ends on its first pass.
            if (!seekAccepted) {
                break;
            }
            Log.d("UpnpHelper", "Result from current time " + result);

            int positionMillis = parseRelTime(result);

            Log.d("UpnpHelper", "Checking seek  due to " + positionMillis + " " + targetTimeMs + " " + (now - lastSeekTime));
            // Re-seeks when the position is 0 more than 3 s after the last seek, or is still over
            // 10 s short of the target more than 5 s after it. With a 60000 ms target, 45000 ms
            // read 6 s after a seek re-seeks (55000 < 60000), but 52000 ms does not (62000 is not
            // below 60000).
            if (
                    (positionMillis == 0 && (lastSeekTime + 3000) < now)  ||
                            (positionMillis + 10000 < targetTimeMs && (lastSeekTime + 5000) < now)
                    )
            {
                Log.d("UpnpHelper", "Re-issuing seek due to " + positionMillis + " " + targetTimeMs + " " + (now - lastSeekTime));
                control.syncSeek(0, "REL_TIME", timeToSeekTo);
                lastSeekTime = now;
            }

            if (positionMillis > targetTimeMs) {
                Log.d("UpnpHelper", "position > asyncSeek");
                // Stops early once the overshoot exceeds 5 s yet is less than the time spent
                // watching. With a 60000 ms target, 68000 ms after 12 s stops (8000 < 12000), but
                // after 6 s it keeps polling.
                if (positionMillis - targetTimeMs > 5000 && positionMillis - targetTimeMs < timeSinceStart) {
                    break;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Refreshed after the sleep, so the loop bound and the seek-age checks use the time of
            // the next poll.
            now = Calendar.getInstance().getTimeInMillis();
        }

        Log.d("UpnpHelper", "Re-seek finished");
    }

    public static int parseRelTime(String timeRel)
    {
        // A fraction of a second ("0:00:05.000", "0:00:05.1/3") is dropped.
        final int fraction = timeRel.indexOf('.');
        String[] split = (fraction < 0 ? timeRel : timeRel.substring(0, fraction)).split(":");
        // Index of the rightmost field; an empty string splits into one empty field, which fails
        // to parse and gives 0.
        int count = split.length - 1;
        long millis;

        try {
            // Fields are read right to left as seconds, minutes and hours. For example, "01:02:03"
            // gives 3000 + 120000 + 3600000 = 3723000. With fewer than three fields the missing
            // ones count as 0, and fields beyond three are ignored. A field that is not a whole
            // number, such as "NOT_IMPLEMENTED", makes the whole result 0.
            millis =
                    (count < 0 ? 0 :
                            TimeUnit.SECONDS.toMillis(
                                    Long.parseLong(split[count]))) +
                            (--count < 0 ? 0 :
                                    TimeUnit.MINUTES.toMillis(
                                            Long.parseLong(split[count]))) +
                            (--count < 0 ? 0 :
                                    TimeUnit.HOURS.toMillis(
                                            Long.parseLong(split[count])));
        } catch (NumberFormatException ignored) {
            // Just return millis of 0 if time fails to parse
            millis = 0;
        }
        // Narrowed to int, so a time above about 596 hours (2147483647 ms) would wrap.
        return (int) millis;
    }

    @Override
    public final void finalize() {
        close();
    }

    public final void close() {
        // The null check, and clearing host below, let close run twice (explicitly and from
        // finalize) while unregistering only once.
        if(host!=null) {
            host.unregisterListener(this);
        }
        Log.d("UpnpHelper", "Closing MediaHelper");
        host = null;
    }


    @Override
    public final void onConnected(UpnpService.ControlPoint controlPoint)
    {
        this.controlPoint = controlPoint;
    }

    @Override
    public final void onDisconnected(UpnpService.ControlPoint controlPoint)
    {
        this.controlPoint = null;
    }

    @Override
    public final void onReleased()
    {

    }

    public final void requestAction(String udn, String meta, ResultCallback checkCallback)
    {
        // The fields are read once into locals, so the null check and the call below see the same
        // control point even if onDisconnected clears the field in between; host may already be
        // null after close and is passed on as it is.
        UpnpService.ControlPoint controlPoint = this.controlPoint;
        Handler handler = this.handler;
        ActivityCastHost host = this.host;

        // With no control point the request is dropped, and checkCallback is not called here.
        if(controlPoint!=null) {
            ActionInvoker.runOnDevice(controlPoint, udn, new PlayStateChecker(host, handler, checkCallback, udn, meta));
        }
    }
}
