package host;

import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;

/**
 * An activity that runs the UPnP controller and hands its control point to listeners.
 */
public interface ActivityCastHost {
    void registerListener(ControlPointListener listener);

    void unregisterListener(ControlPointListener listener);
}
