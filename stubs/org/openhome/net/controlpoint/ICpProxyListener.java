package org.openhome.net.controlpoint;

/** Stand-in for OpenHome ohNet (see JupnpConfiguration): a begin* action has finished; end* takes the handle. */
public interface ICpProxyListener {
    void callbackAsyncComplete(long asyncHandle);
}
