// Stand-in for the Google Cast SDK's OptionsProvider (a device SDK no registry serves): CastContext instantiates the manifest's one.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
