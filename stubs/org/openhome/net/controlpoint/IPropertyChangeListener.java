package org.openhome.net.controlpoint;

/** Stand-in for OpenHome ohNet (see JupnpConfiguration): an evented state variable of a subscribed proxy changed. */
public interface IPropertyChangeListener {
    void notifyChange();
}
