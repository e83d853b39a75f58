package uk.org.dradafen.cast.castLocal;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a Robolectric device with Play services (SUCCESS), or with the code a test sets. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
