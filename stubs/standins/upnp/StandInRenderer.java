/*
 * Keeps a single transport's URI, metadata, duration, state and clock behind the renderer's own
 * lock, with no media ever decoded. The state-changing actions first check the instance ID, then
 * update these fields and call changed(). changed() appends the current state to LastChange and
 * either fires it at once or leaves it to the shared daemon timer. The clock is not ticked;
 * position() folds the time elapsed since the last mark into the position, which is why pause and
 * the state and position queries call it first.
 */
package standins.upnp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;

/**
 * Stand-in for a UPnP media renderer (a device is not rebuilt): the AVTransport service of one
 * transport that plays nothing but keeps a real state. Its clock runs while PLAYING and stops at
 * the media's duration (the duration attribute of the metadata's res, when there is one). Each
 * change is sent as a LastChange event; as the UPnP AVTransport has it, a change within 200 ms of
 * the last event is sent once those have passed (jupnp drops an event sent sooner). Served by
 * StandInDevices.
 */
public class StandInRenderer extends AbstractAVTransportService {
    static final Pattern TIME = Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})(\\.\\d+)?");
    static final Pattern DURATION = Pattern.compile("duration=\"([^\"]+)\"");
    /** LastChange's 200 ms moderation (AbstractAVTransportService), with a margin. */
    static final long EVENT_INTERVAL = 250;
    static final Timer EVENTS = new Timer("stand-in renderer events", true);

    LastChangeAwareServiceManager<?> manager;
    String uri = "";
    String metaData = "";
    long durationMillis;
    TransportState state = TransportState.NO_MEDIA_PRESENT;
    long positionMillis;
    long since;
    long lastEvent;
    boolean eventPending;

    /** H:MM:SS, or MM:SS as the app writes a DIDL duration under an hour; -1 for a text that is no such time; a fraction of a second is kept. */
    static long parseTime(String text) {
        Matcher m = TIME.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            return -1;
        }
        long millis = m.group(4) == null ? 0 : Math.round(Double.parseDouble(m.group(4)) * 1000);
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        return ((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000 + millis;
    }

    static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static void instance(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (instanceId.getValue() != 0) {
            throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
        }
    }

    /**
     * Unlike a real player, whose state changes by itself when playback ends, this one reaches
     * STOPPED at the duration only when some call reads the position. The LastChange event for
     * that end goes out at that moment.
     */
    synchronized long position() {
        if (state == TransportState.PLAYING) {
            long now = System.currentTimeMillis();
            positionMillis += now - since;
            since = now;
            if (durationMillis > 0 && positionMillis >= durationMillis) {
                state = TransportState.STOPPED;
                positionMillis = 0;
                changed();
            }
        }
        return positionMillis;
    }

    void changed() {
        try {
            appendCurrentState(getLastChange(), getDefaultInstanceID());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (manager == null || eventPending) {
            return;
        }
        long wait = lastEvent + EVENT_INTERVAL - System.currentTimeMillis();
        if (wait <= 0) {
            fireLastChange();
            return;
        }
        eventPending = true;
        EVENTS.schedule(new TimerTask() {
            @Override
            public void run() {
                fireLastChange();
            }
        }, wait);
    }

    /** Not under this renderer's lock from the timer: an action holds the manager's lock, then this one. */
    void fireLastChange() {
        synchronized (this) {
            eventPending = false;
            lastEvent = System.currentTimeMillis();
        }
        manager.fireLastChange();
    }

    void noMedia() throws AVTransportException {
        if (state == TransportState.NO_MEDIA_PRESENT) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
        }
    }

    @Override
    public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI,
                                               String currentURIMetaData) throws AVTransportException {
        instance(instanceId);
        if (currentURI == null || currentURI.isEmpty()) {
            throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, "no URI");
        }
        uri = currentURI;
        metaData = currentURIMetaData == null ? "" : currentURIMetaData;
        Matcher duration = DURATION.matcher(metaData);
        durationMillis = duration.find() ? Math.max(0, parseTime(duration.group(1))) : 0;
        positionMillis = 0;
        since = System.currentTimeMillis();
        if (state == TransportState.NO_MEDIA_PRESENT) {
            state = TransportState.STOPPED;
        }
        changed();
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
        instance(instanceId);
        noMedia();
        if (state != TransportState.PLAYING) {
            since = System.currentTimeMillis();
            state = TransportState.PLAYING;
            changed();
        }
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        noMedia();
        position();
        state = TransportState.PAUSED_PLAYBACK;
        changed();
    }

    @Override
    public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        // As most renderers do, a Stop with no media is let pass: the app stops before it loads.
        if (state == TransportState.NO_MEDIA_PRESENT) {
            return;
        }
        positionMillis = 0;
        state = TransportState.STOPPED;
        changed();
    }

    @Override
    public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
            throws AVTransportException {
        instance(instanceId);
        noMedia();
        if (!"REL_TIME".equals(unit)) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
        }
        long millis = parseTime(target);
        if (millis < 0 || (durationMillis > 0 && millis > durationMillis)) {
            throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
        }
        positionMillis = millis;
        since = System.currentTimeMillis();
        changed();
    }

    @Override
    public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        position();
        return new TransportInfo(state);
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        return new MediaInfo(uri, metaData, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                formatTime(durationMillis), StorageMedium.NETWORK);
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        String time = formatTime(position());
        return new PositionInfo(uri.isEmpty() ? 0 : 1, formatTime(durationMillis), metaData, uri, time, time,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        instance(instanceId);
        return new TransportSettings(PlayMode.NORMAL);
    }

    @Override
    protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
        switch (state) {
            case PLAYING:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case NO_MEDIA_PRESENT:
                return new TransportAction[0];
            default:
                return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
        }
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
            throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one item only");
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no recording");
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one item only");
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one item only");
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
        if (!PlayMode.NORMAL.name().equals(newPlayMode)) {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
        }
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
            throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
    }
}
