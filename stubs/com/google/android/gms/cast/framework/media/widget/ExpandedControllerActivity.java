// Stand-in for the Google Cast SDK's ExpandedControllerActivity (a device SDK no registry serves): a plain AppCompatActivity.
package com.google.android.gms.cast.framework.media.widget;

import androidx.appcompat.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
