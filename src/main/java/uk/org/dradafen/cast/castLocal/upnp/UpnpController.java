package uk.org.dradafen.cast.castLocal.upnp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Binds an activity to UpnpService between start() and stop(), and hands the service's control
 * point to ControlPointListeners: onConnected when bound (at once for a listener added while
 * bound), onDisconnected when unbound or lost, onReleased when the listener is removed. Called on
 * the UI thread.
 */
public final class UpnpController implements ServiceConnection {
    public final Activity activity;
    public final ArrayList<ControlPointListener> listeners = new ArrayList<>();
    public UpnpService.ControlPoint controlPoint;
    public boolean bound;

    public UpnpController(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (!bound) {
            bound = activity.bindService(new Intent(activity, UpnpService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop() {
        if (bound) {
            activity.unbindService(this);
            bound = false;
        }
        disconnected();
    }

    public void addListener(ControlPointListener listener) {
        listeners.add(listener);
        if (controlPoint != null) {
            listener.onConnected(controlPoint);
        }
    }

    public void removeListener(ControlPointListener listener) {
        if (listeners.remove(listener)) {
            listener.onReleased();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        controlPoint = (UpnpService.ControlPoint) service;
        for (ControlPointListener listener : new ArrayList<>(listeners)) {
            listener.onConnected(controlPoint);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        disconnected();
    }

    void disconnected() {
        final UpnpService.ControlPoint gone = controlPoint;
        controlPoint = null;
        if (gone != null) {
            for (ControlPointListener listener : new ArrayList<>(listeners)) {
                listener.onDisconnected(gone);
            }
        }
    }
}
