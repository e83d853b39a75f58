package castcontrol;

import org.openhome.net.controlpoint.CpDevice;

/**
 * Makes the service proxy that a proxy holder shares, for the device it has found.
 */
public interface ProxyCreator {
    Object create(CpDevice device);
}
