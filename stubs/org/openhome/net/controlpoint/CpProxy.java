/*
 * Builds each action from the service's jupnp metadata: every input's string form goes through the
 * argument's datatype, and a null input is sent as an empty string. begin files the invocation
 * under a new handle from a counter that all proxies share, and its listener hears of success and
 * failure alike; end removes the handle and throws any stored failure as a ProxyError. Evented
 * values are stored as strings, and each named listener is queued on the stack's event executor.
 * Because subscription is guarded, a second subscribe does nothing until unsubscribe clears it.
 */
package org.openhome.net.controlpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceType;

/**
 * Stand-in for OpenHome ohNet (see JupnpConfiguration): what the service proxies share. Actions
 * are invoked by name with string values (sync: on the calling thread; begin/end: on jupnp's),
 * a failure becomes a ProxyError; subscribe() keeps the evented variables up to date by GENA and
 * calls their listeners on the stack's event thread.
 */
public class CpProxy {
    static final AtomicLong handles = new AtomicLong();

    final CpDevice device;
    final ServiceType type;
    final Map<Long, ActionInvocation<?>> pending = new ConcurrentHashMap<>();
    final Map<String, String> properties = new ConcurrentHashMap<>();
    final Map<String, IPropertyChangeListener> propertyListeners = new ConcurrentHashMap<>();
    SubscriptionCallback subscription;

    protected CpProxy(CpDevice device, String type, int version) {
        this.device = device;
        this.type = new ServiceType("schemas-upnp-org", type, version);
    }

    Service<?, ?> service() {
        Service<?, ?> service = device.device.findService(type);
        if (service == null) {
            throw new ProxyError(device.getUdn() + " has no " + type);
        }
        return service;
    }

    /** inputs: argument name, value, name, value... */
    @SuppressWarnings({"rawtypes", "unchecked"})
    ActionInvocation<?> invocation(String actionName, Object... inputs) {
        Action action = service().getAction(actionName);
        if (action == null) {
            throw new ProxyError(type + " of " + device.getUdn() + " has no " + actionName);
        }
        ActionInvocation invocation = new ActionInvocation(action);
        for (int i = 0; i < inputs.length; i += 2) {
            String name = (String) inputs[i];
            try {
                invocation.setInput(name, action.getInputArgument(name).getDatatype()
                        .valueOf(inputs[i + 1] == null ? "" : inputs[i + 1].toString()));
            } catch (InvalidValueException e) {
                throw new ProxyError(actionName + " " + name + ": " + e.getMessage());
            }
        }
        return invocation;
    }

    protected ActionInvocation<?> invoke(String actionName, Object... inputs) {
        ActionInvocation<?> invocation = invocation(actionName, inputs);
        new ActionCallback.Default(invocation, device.stack.upnp.getControlPoint()).run();
        return checked(invocation);
    }

    protected void begin(final ICpProxyListener listener, String actionName, Object... inputs) {
        ActionInvocation<?> invocation = invocation(actionName, inputs);
        final long handle = handles.incrementAndGet();
        pending.put(handle, invocation);
        device.stack.upnp.getControlPoint().execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                listener.callbackAsyncComplete(handle);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                listener.callbackAsyncComplete(handle);
            }
        });
    }

    protected ActionInvocation<?> end(long handle) {
        ActionInvocation<?> invocation = pending.remove(handle);
        if (invocation == null) {
            throw new ProxyError("no pending action " + handle);
        }
        return checked(invocation);
    }

    static ActionInvocation<?> checked(ActionInvocation<?> invocation) {
        if (invocation.getFailure() != null) {
            throw new ProxyError(invocation.getFailure().getMessage());
        }
        return invocation;
    }

    protected static String output(ActionInvocation<?> invocation, String name) {
        ActionArgumentValue<?> value = invocation.getOutput(name);
        return value == null || value.getValue() == null ? "" : value.toString();
    }

    /** The last evented value; ProxyError while not subscribed. */
    protected String property(String name) {
        if (subscription == null) {
            throw new ProxyError("not subscribed to " + type);
        }
        return properties.get(name);
    }

    protected void setPropertyChanged(String name, IPropertyChangeListener listener) {
        propertyListeners.put(name, listener);
    }

    public synchronized void subscribe() {
        if (subscription != null) {
            return;
        }
        subscription = new SubscriptionCallback(service(), 1800) {
            @Override
            protected void eventReceived(GENASubscription gena) {
                Map<String, StateVariableValue<?>> values = gena.getCurrentValues();
                for (Map.Entry<String, StateVariableValue<?>> value : values.entrySet()) {
                    properties.put(value.getKey(), String.valueOf(value.getValue()));
                    IPropertyChangeListener listener = propertyListeners.get(value.getKey());
                    if (listener != null) {
                        // not under jupnp's lock on this subscription, which unsubscribe() waits for
                        device.stack.events.execute(listener::notifyChange);
                    }
                }
            }

            @Override
            protected void established(GENASubscription gena) {
            }

            @Override
            protected void ended(GENASubscription gena, CancelReason reason, UpnpResponse response) {
            }

            @Override
            protected void failed(GENASubscription gena, UpnpResponse response, Exception e, String message) {
            }

            @Override
            protected void eventsMissed(GENASubscription gena, int missed) {
            }
        };
        device.stack.upnp.getControlPoint().execute(subscription);
    }

    public synchronized void unsubscribe() {
        if (subscription != null) {
            subscription.end();
            subscription = null;
        }
    }

    public void dispose() {
        unsubscribe();
        pending.clear();
        propertyListeners.clear();
    }
}
