// Stand-in for the Google Cast SDK's LaunchOptions (a device SDK no registry serves): the default receiver launch.
package com.google.android.gms.cast;

public class LaunchOptions {
    public LaunchOptions() {
    }
}
