// Stand-in for the Google Cast SDK's CastOptions (a device SDK no registry serves): holds what the options provider sets.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * The builder hands back the single object it filled, so a setter called after build still changes
 * the options already built; the Cast SDK's build makes a new CastOptions on each call.
 */
public class CastOptions {
    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private LaunchOptions launchOptions;
    private boolean resumeSavedSession;
    private boolean enableReconnectionService;

    private CastOptions() {
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            options.launchOptions = launchOptions;
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            options.resumeSavedSession = resumeSavedSession;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            options.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
