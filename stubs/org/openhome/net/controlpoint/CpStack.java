package org.openhome.net.controlpoint;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.ValidationException;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.transport.RouterException;

/**
 * Stand-in for OpenHome ohNet (see JupnpConfiguration): a running control point. On a network it
 * searches by SSDP. When the system property {@value #DEVICES} names description URLs
 * (separated by commas or spaces), it sends no search and uses those devices only: each is
 * added once its description can be read, and removed when it no longer can.
 */
public final class CpStack {
    public static final String DEVICES = "upnp.devices";
    static final int MAX_AGE_SECONDS = 60;
    static final long POLL_MILLIS = 2000;

    final UpnpService upnp;
    final List<URL> locations = new ArrayList<>();
    final ScheduledExecutorService poller;
    /** Calls the proxies' property-change listeners, in the order the events came. */
    final ExecutorService events = Executors.newSingleThreadExecutor();

    public CpStack() {
        boolean loopback = true; // all on this machine: listen on the loopback interface only
        for (String location : System.getProperty(DEVICES, "").trim().split("[,\\s]+")) {
            if (!location.isEmpty()) {
                try {
                    locations.add(new URL(location));
                    loopback &= InetAddress.getByName(locations.get(locations.size() - 1).getHost()).isLoopbackAddress();
                } catch (MalformedURLException | UnknownHostException e) {
                    throw new IllegalArgumentException(DEVICES + ": " + location, e);
                }
            }
        }
        upnp = new UpnpServiceImpl(new JupnpConfiguration(locations.isEmpty(), !locations.isEmpty() && loopback));
        upnp.startup(); // with SSDP this sends the first search
        if (locations.isEmpty()) {
            poller = null;
        } else {
            poller = Executors.newSingleThreadScheduledExecutor();
            poller.scheduleWithFixedDelay(this::poll, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    void poll() {
        for (URL location : locations) {
            try {
                RemoteDevice known = null;
                for (RemoteDevice device : upnp.getRegistry().getRemoteDevices()) {
                    if (location.toString().equals(device.getIdentity().getDescriptorURL().toString())) {
                        known = device;
                    }
                }
                if (known == null) {
                    // the UDN is a placeholder until the description gives the real one
                    UDN placeholder = new UDN(UUID.nameUUIDFromBytes(location.toString().getBytes(StandardCharsets.UTF_8)));
                    InetAddress host = InetAddress.getByName(location.getHost());
                    new RetrieveRemoteDescriptors(upnp, new RemoteDevice(new RemoteDeviceIdentity(placeholder,
                            MAX_AGE_SECONDS, location, null, host.isLoopbackAddress() ? host : null))).run();
                } else if (fetch(location) != null) {
                    upnp.getRegistry().update(known.getIdentity());
                } else {
                    upnp.getRegistry().removeDevice(known);
                }
            } catch (ValidationException | UnknownHostException | RuntimeException e) {
                // tried again at the next poll
            }
        }
    }

    /** The body of a GET, or null when it fails. */
    String fetch(URL url) {
        try {
            StreamResponseMessage response = upnp.getRouter().send(new StreamRequestMessage(UpnpRequest.Method.GET, url));
            return response == null || response.getOperation().isFailed() ? null : response.getBodyString();
        } catch (RouterException e) {
            return null;
        }
    }

    public void dispose() {
        if (poller != null) {
            poller.shutdown(); // a poll under way ends first
            try {
                poller.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        upnp.shutdown();
        events.shutdown();
    }
}
