package proxy;

/**
 * Marks the object that a proxy holder hands the proxy's events to (see upnp.ProxyHolder).
 */
public interface ProxyListener<T> {
}
