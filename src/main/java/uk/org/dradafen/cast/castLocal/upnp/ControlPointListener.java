package uk.org.dradafen.cast.castLocal.upnp;

/**
 * Told when the UPnP service's control point becomes available, goes away, or is released.
 */
public interface ControlPointListener {
    void onConnected(UpnpService.ControlPoint controlPoint);

    void onDisconnected(UpnpService.ControlPoint controlPoint);

    void onReleased();
}
