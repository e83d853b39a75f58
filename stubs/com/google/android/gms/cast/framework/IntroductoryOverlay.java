// Stand-in for the Google Cast SDK's IntroductoryOverlay (a device SDK no registry serves): a plain title overlay over the activity.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A centred title over the whole decor view, removed by a tap, stands in for the Cast SDK's
 * overlay.
 */
public interface IntroductoryOverlay {
    void show();

    void remove();

    interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    class Builder {
        private final Activity activity;
        private String titleText;
        private int overlayColor;
        private boolean singleTime;
        private OnOverlayDismissedListener listener;

        /** The overlay covers the whole activity, so the menu item only names what it introduces. */
        public Builder(Activity activity, MenuItem menuItem) {
            // The menu item is ignored here, while the Cast SDK's overlay draws a highlight around
            // the item's view.
            this.activity = activity;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        /** Takes a colour resource, as the SDK's does. */
        public Builder setOverlayColor(int colorResId) {
            this.overlayColor = activity.getResources().getColor(colorResId, activity.getTheme());
            return this;
        }

        public Builder setSingleTime() {
            this.singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new Overlay(this);
        }

        private static final class Overlay extends TextView implements IntroductoryOverlay, View.OnClickListener {
            /** The preference the SDK keeps to show a single-time overlay once. */
            private static final String SHOWN_KEY = "googlecast-introOverlayShown";

            private final Activity activity;
            private final boolean singleTime;
            private final OnOverlayDismissedListener listener;

            Overlay(Builder builder) {
                super(builder.activity);
                activity = builder.activity;
                singleTime = builder.singleTime;
                listener = builder.listener;
                setText(builder.titleText);
                setTextColor(Color.WHITE);
                setTextSize(24);
                setGravity(Gravity.CENTER);
                setBackgroundColor(builder.overlayColor != 0 ? builder.overlayColor : 0xCC000000);
                setOnClickListener(this);
            }

            @Override
            public void show() {
                if (getParent() != null || activity.isFinishing()) {
                    return;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                if (singleTime) {
                    if (preferences.getBoolean(SHOWN_KEY, false)) {
                        dismissed();
                        return;
                    }
                    preferences.edit().putBoolean(SHOWN_KEY, true).apply();
                }
                ((ViewGroup) activity.getWindow().getDecorView())
                        .addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            @Override
            public void remove() {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(this);
                    dismissed();
                }
            }

            @Override
            public void onClick(View view) {
                remove();
            }

            private void dismissed() {
                if (listener != null) {
                    listener.onOverlayDismissed();
                }
            }
        }
    }
}
