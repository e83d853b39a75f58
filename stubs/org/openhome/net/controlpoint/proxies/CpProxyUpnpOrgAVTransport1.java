package org.openhome.net.controlpoint.proxies;

import org.jupnp.model.action.ActionInvocation;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;

/** Stand-in for OpenHome ohNet (see JupnpConfiguration): a renderer's AVTransport:1 service. */
public class CpProxyUpnpOrgAVTransport1 extends CpProxy {
    public CpProxyUpnpOrgAVTransport1(CpDevice device) {
        super(device, "AVTransport", 1);
    }

    public void syncSetAVTransportURI(long instanceId, String currentUri, String currentUriMetaData) {
        invoke("SetAVTransportURI", "InstanceID", instanceId, "CurrentURI", currentUri,
                "CurrentURIMetaData", currentUriMetaData);
    }

    public void syncPlay(long instanceId, String speed) {
        invoke("Play", "InstanceID", instanceId, "Speed", speed);
    }

    public void syncPause(long instanceId) {
        invoke("Pause", "InstanceID", instanceId);
    }

    public void syncStop(long instanceId) {
        invoke("Stop", "InstanceID", instanceId);
    }

    public void syncSeek(long instanceId, String unit, String target) {
        invoke("Seek", "InstanceID", instanceId, "Unit", unit, "Target", target);
    }

    public GetTransportInfo syncGetTransportInfo(long instanceId) {
        return new GetTransportInfo(invoke("GetTransportInfo", "InstanceID", instanceId));
    }

    public GetMediaInfo syncGetMediaInfo(long instanceId) {
        return new GetMediaInfo(invoke("GetMediaInfo", "InstanceID", instanceId));
    }

    public GetPositionInfo syncGetPositionInfo(long instanceId) {
        return new GetPositionInfo(invoke("GetPositionInfo", "InstanceID", instanceId));
    }

    /** The listener is told the handle for endGetPositionInfo when the reply (or failure) is in. */
    public void beginGetPositionInfo(long instanceId, ICpProxyListener listener) {
        begin(listener, "GetPositionInfo", "InstanceID", instanceId);
    }

    public GetPositionInfo endGetPositionInfo(long asyncHandle) {
        return new GetPositionInfo(end(asyncHandle));
    }

    /** The LastChange event text; needs subscribe(). */
    public String getPropertyLastChange() {
        return property("LastChange");
    }

    public void setPropertyLastChangeChanged(IPropertyChangeListener listener) {
        setPropertyChanged("LastChange", listener);
    }

    /**
     * Only CurrentTransportState is kept here; the AVTransport:1 GetTransportInfo reply also
     * carries CurrentTransportStatus and CurrentSpeed.
     */
    public static class GetTransportInfo {
        final String state;

        GetTransportInfo(ActionInvocation<?> reply) {
            state = output(reply, "CurrentTransportState");
        }

        public String getCurrentTransportState() {
            return state;
        }
    }

    /**
     * AVTransport:1 GetMediaInfo also returns NrTracks, NextURI, NextURIMetaData, PlayMedium,
     * RecordMedium and WriteStatus, none of which is kept here.
     */
    public static class GetMediaInfo {
        final String duration;
        final String uri;
        final String metaData;

        GetMediaInfo(ActionInvocation<?> reply) {
            duration = output(reply, "MediaDuration");
            uri = output(reply, "CurrentURI");
            metaData = output(reply, "CurrentURIMetaData");
        }

        public String getMediaDuration() {
            return duration;
        }

        public String getCurrentURI() {
            return uri;
        }

        public String getCurrentURIMetaData() {
            return metaData;
        }
    }

    /**
     * Of the GetPositionInfo outputs in AVTransport:1 (Track, TrackDuration, TrackMetaData,
     * TrackURI, RelTime, AbsTime, RelCount, AbsCount), only RelTime is kept.
     */
    public static class GetPositionInfo {
        final String relTime;

        GetPositionInfo(ActionInvocation<?> reply) {
            relTime = output(reply, "RelTime");
        }

        public String getRelTime() {
            return relTime;
        }
    }
}
