// Stand-in for the Google Cast SDK's SessionProvider (a device SDK no registry serves): only a type, the app adds none.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
