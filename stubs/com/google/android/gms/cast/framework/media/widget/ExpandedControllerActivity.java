// Stand-in for the Google Cast SDK's ExpandedControllerActivity (a device SDK no registry serves): a plain AppCompatActivity.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ExpandedControllerActivity extends AppCompatActivity {
    /** A toolbar as the action bar, as the SDK's screen has, so that a subclass's menu shows. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = new Toolbar(this);
        setContentView(toolbar);
        setSupportActionBar(toolbar);
    }
}
