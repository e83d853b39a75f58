package org.openhome.net.controlpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

/**
 * Stand-in for OpenHome's ohNet control point library, which no registry serves: the package
 * org.openhome.net.controlpoint holds only the classes and members that the app calls, and hands
 * the UPnP work (descriptions, SOAP actions, GENA events) to jupnp with a Jetty 9.4 transport.
 * <p>
 * This is jupnp's configuration for it and for the stand-in devices (stubs/standins/upnp). Each
 * instance runs its own Jetty server (jupnp's own Jetty container is one per process, so two
 * UPnP services in one process would share a servlet). Without SSDP no multicast receiver and no
 * datagram socket are made, so nothing is searched or announced.
 */
public class JupnpConfiguration extends DefaultUpnpServiceConfiguration {
    final boolean ssdp;
    final boolean loopbackOnly;
    final JettyContainer jetty = new JettyContainer();

    /**
     * ssdp: search and listen by multicast, on jupnp's usual interfaces; else the loopback
     * interface is used too (loopbackOnly: it alone).
     */
    public JupnpConfiguration(boolean ssdp, boolean loopbackOnly) {
        super(0, 0, false); // ephemeral ports; the check refuses Android, which Jetty serves here
        this.ssdp = ssdp;
        this.loopbackOnly = loopbackOnly;
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int responsePort) {
        return new NetworkAddressFactoryImpl(streamPort, responsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                if (!ssdp && iface.isLoopback()) {
                    return iface.isUp();
                }
                return !loopbackOnly && super.isUsableNetworkInterface(iface);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                if (!ssdp && address.isLoopbackAddress()) {
                    return address.getAddress().length == 4;
                }
                return !loopbackOnly && super.isUsableAddress(iface, address);
            }
        };
    }

    @Override
    public MulticastReceiver createMulticastReceiver(NetworkAddressFactory factory) {
        return ssdp ? super.createMulticastReceiver(factory) : null;
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory factory) {
        return ssdp ? super.createDatagramIO(factory) : null;
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory factory) {
        return new ServletStreamServerImpl(
                new ServletStreamServerConfigurationImpl(jetty, factory.getStreamListenPort()));
    }

    /** One Jetty server with a connector for each bound address and jupnp's servlet. */
    static final class JettyContainer implements ServletContainerAdapter {
        Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
            // Jetty runs its own thread pool
        }

        @Override
        public synchronized int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            if (server.isStarted()) {
                try {
                    connector.start();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            return connector.getLocalPort();
        }

        @Override
        public synchronized void registerServlet(String contextPath, Servlet servlet) {
            if (server.getHandler() != null) {
                return; // one servlet serves every connector
            }
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && !contextPath.isEmpty()) {
                context.setContextPath(contextPath);
            }
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            context.addServlet(holder, "/*");
            server.setHandler(context);
        }

        @Override
        public synchronized void startIfNotRunning() {
            try {
                if (!server.isStarted() && !server.isStarting()) {
                    server.start();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized void stopIfRunning() {
            try {
                if (!server.isStopped() && !server.isStopping()) {
                    server.stop();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                server = new Server();
            }
        }
    }
}
