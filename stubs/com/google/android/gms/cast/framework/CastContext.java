// Stand-in for the Google Cast SDK's CastContext (a device SDK no registry serves): options from the manifest's provider, one stand-in receiver.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a context from the options provider named in the manifest and hands out one session
 * manager, whose state changes go to the cast state listeners.
 */
public class CastContext {
    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context applicationContext;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();

    private CastContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** One per application: a new application (each Robolectric test has one) gets a new instance. */
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.applicationContext != app) {
            // The options built here are dropped and getAdditionalSessionProviders is never
            // called; the Cast SDK keeps the options and adds those providers. A new application
            // context also gives a new instance here, while the SDK keeps one instance for the
            // process.
            optionsProvider(app).getCastOptions(app);
            sharedInstance = new CastContext(app);
        }
        return sharedInstance;
    }

    private static OptionsProvider optionsProvider(Context app) {
        String className;
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            className = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cast options provider not loaded", e);
        }
        if (className == null) {
            throw new IllegalStateException("No cast options provider named in the manifest");
        }
        try {
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cast options provider not loaded", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void castStateChanged(int newState) {
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(newState);
        }
    }
}
