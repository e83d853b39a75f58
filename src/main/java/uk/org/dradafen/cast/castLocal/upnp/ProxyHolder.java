package uk.org.dradafen.cast.castLocal.upnp;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import castcontrol.ProxyCreator;
import castcontrol.ProxyRef;
import proxy.ProxyListener;

/**
 * The proxy of one service on the device with the given UDN, made by the creator on the first
 * acquire and shared by the refs handed out. The proxy is subscribed, and an AVTransport's
 * LastChange events go to the listener's controller (UpnpMediaController.notifyChange). stop ends
 * the events; close lets the proxy go, disposed once the last ref is released.
 */
public final class ProxyHolder<T extends CpProxy> {
    public final String udn;
    public final UpnpService.ControlPoint controlPoint;
    public final ProxyCreator creator;
    public ProxyListener<T> listener;
    public T proxy;
    public int refs;
    public boolean closed;

    public ProxyHolder(String udn, UpnpService.ControlPoint controlPoint, ProxyCreator creator) {
        this.udn = udn;
        this.controlPoint = controlPoint;
        this.creator = creator;
    }

    /** Null when the holder is closed or the control point has no device with the UDN. */
    @SuppressWarnings("unchecked")
    public synchronized ProxyRef<T> acquire() {
        if (closed) {
            return null;
        }
        if (proxy == null) {
            final CpDevice device = controlPoint == null ? null : controlPoint.findDevice(udn);
            if (device == null) {
                return null;
            }
            proxy = (T) creator.create(device);
            if (proxy instanceof CpProxyUpnpOrgAVTransport1
                    && listener instanceof UpnpMediaController.ProxyHolderListener) {
                ((CpProxyUpnpOrgAVTransport1) proxy).setPropertyLastChangeChanged(
                        ((UpnpMediaController.ProxyHolderListener) listener).controller);
            }
            proxy.subscribe();
        }
        refs++;
        return new ProxyRef<T>(proxy, this);
    }

    /** Called by ProxyRef.release. */
    public synchronized void releaseRef() {
        refs--;
        if (closed && refs == 0) {
            dispose();
        }
    }

    /** No more events from the proxy. */
    public synchronized void stop() {
        if (proxy != null) {
            proxy.unsubscribe();
        }
    }

    public synchronized void close() {
        closed = true;
        if (refs == 0) {
            dispose();
        }
    }

    void dispose() {
        if (proxy != null) {
            proxy.dispose();
            proxy = null;
        }
    }
}
