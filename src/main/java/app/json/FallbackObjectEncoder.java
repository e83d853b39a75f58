/*
 * Rejects any object that reached no other encoder by throwing an EncodingException naming the
 * object's canonical class; INSTANCE is the shared copy to pass around.
 */
package app.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;

public final class FallbackObjectEncoder implements ObjectEncoder {
    public static final FallbackObjectEncoder INSTANCE = new FallbackObjectEncoder();

    @Override
    public void encode(Object object, Object objectEncoderContext) {
        throw new EncodingException(
                "Couldn't find encoder for type " + object.getClass().getCanonicalName()
        );
    }
}
