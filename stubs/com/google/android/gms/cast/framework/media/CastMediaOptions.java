// Stand-in for the Google Cast SDK's CastMediaOptions (a device SDK no registry serves): holds what the options provider sets.
package com.google.android.gms.cast.framework.media;

/**
 * The builder hands back the single object it filled, so later setter calls change options already
 * built, unlike the Cast SDK's build.
 */
public class CastMediaOptions {
    private ImagePicker imagePicker;
    private NotificationOptions notificationOptions;
    private String expandedControllerActivityClassName;
    private String mediaIntentReceiverClassName;

    private CastMediaOptions() {
    }

    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            options.imagePicker = imagePicker;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        public Builder setMediaIntentReceiverClassName(String className) {
            options.mediaIntentReceiverClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
