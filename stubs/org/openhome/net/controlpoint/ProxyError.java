package org.openhome.net.controlpoint;

/** Stand-in for OpenHome ohNet (see JupnpConfiguration): an action failed, or its device or service is gone. */
public class ProxyError extends RuntimeException {
    public ProxyError(String message) {
        super(message);
    }
}
