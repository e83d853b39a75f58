package castcontrol;

import uk.org.dradafen.cast.castLocal.upnp.ProxyHolder;

/**
 * One use of a holder's proxy; release it when done (in a finally), so that a closed holder can
 * dispose the proxy.
 */
public final class ProxyRef<T> {
    public final T proxy;
    public final ProxyHolder<?> holder;

    public ProxyRef(T proxy, ProxyHolder<?> holder) {
        this.proxy = proxy;
        this.holder = holder;
    }

    public void release() {
        holder.releaseRef();
    }
}
