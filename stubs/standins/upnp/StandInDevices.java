package standins.upnp;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.openhome.net.controlpoint.JupnpConfiguration;

/**
 * Stand-in UPnP devices on 127.0.0.1 (devices are not rebuilt): a renderer (StandInRenderer) and
 * a media server (StandInMediaServer) over a folder of videos, as jupnp local devices, plus the
 * HTTP server of the folder's files (byte ranges). They send no multicast: the control point
 * finds them through the description URLs that main prints, given in the system property
 * upnp.devices.
 */
public final class StandInDevices {
    public static final String RENDERER_NAME = "Stand-in Renderer";
    public static final String SERVER_NAME = "Stand-in Media Server";

    public final UpnpService upnp = new UpnpServiceImpl(new JupnpConfiguration(false, true));
    public final Server media = new Server();
    public LocalDevice renderer;
    public LocalDevice server;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public StandInDevices(File folder) throws Exception {
        ServerConnector connector = new ServerConnector(media);
        connector.setHost("127.0.0.1");
        media.addConnector(connector);
        ServletContextHandler files = new ServletContextHandler();
        files.setResourceBase(folder.getAbsolutePath());
        ServletHolder servlet = new ServletHolder(DefaultServlet.class);
        servlet.setInitParameter("dirAllowed", "false");
        files.addServlet(servlet, "/");
        media.setHandler(files);
        media.start();
        upnp.startup();

        renderer = addRenderer(RENDERER_NAME, new StandInRenderer());

        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService directory = binder.read(AbstractContentDirectoryService.class);
        StandInMediaServer directoryState = new StandInMediaServer(folder);
        directoryState.mediaUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";
        directory.setManager(new DefaultServiceManager(directory) {
            @Override
            protected Object createServiceInstance() {
                return directoryState;
            }
        });
        server = new LocalDevice(new DeviceIdentity(udn(SERVER_NAME)), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(SERVER_NAME, new ManufacturerDetails("stand-in"), new ModelDetails("media server")),
                directory);

        upnp.getRegistry().addDevice(server);
    }

    /** Serves one more renderer (a test may pass a StandInRenderer that refuses an action). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public LocalDevice addRenderer(String name, StandInRenderer rendererState) throws Exception {
        LocalService transport = new AnnotationLocalServiceBinder().read(AbstractAVTransportService.class);
        LastChangeAwareServiceManager manager = new LastChangeAwareServiceManager(transport, new AVTransportLastChangeParser()) {
            @Override
            protected Object createServiceInstance() {
                return rendererState;
            }
        };
        rendererState.manager = manager;
        transport.setManager(manager);
        LocalDevice device = new LocalDevice(new DeviceIdentity(udn(name)), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("stand-in"), new ModelDetails("renderer")),
                transport);
        upnp.getRegistry().addDevice(device);
        return device;
    }

    /** The state behind a renderer that addRenderer serves. */
    public static StandInRenderer state(LocalDevice renderer) {
        return (StandInRenderer) ((LastChangeAwareServiceManager<?>) renderer.getServices()[0].getManager()).getImplementation();
    }

    static UDN udn(String name) {
        return new UDN(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
    }

    public String descriptionUrl(LocalDevice device) throws Exception {
        int port = upnp.getRouter().getActiveStreamServers(InetAddress.getLoopbackAddress()).get(0).getPort();
        return "http://127.0.0.1:" + port + upnp.getConfiguration().getNamespace().getDescriptorPathString(device);
    }

    public void stop() throws Exception {
        upnp.shutdown();
        media.stop();
    }

    /** Arguments: the folder of videos. Runs until stopped (Ctrl-C). */
    public static void main(String[] args) throws Exception {
        StandInDevices devices = new StandInDevices(new File(args.length > 0 ? args[0] : "."));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                devices.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("renderer " + devices.descriptionUrl(devices.renderer));
        System.out.println("server " + devices.descriptionUrl(devices.server));
        System.out.println("-Dupnp.devices=" + devices.descriptionUrl(devices.renderer) + ","
                + devices.descriptionUrl(devices.server));
    }
}
