package app.json;

/**
 * Used when no encoder matches a type; it always throws, naming the unmatched type.
 */
public final class FallbackObjectEncoder implements o5.d {
    public static final FallbackObjectEncoder INSTANCE = new FallbackObjectEncoder();

    @Override
    public void a(Object object, Object objectEncoderContext) {
        throw new o5.b_2(
                "Couldn't find encoder for type " + object.getClass().getCanonicalName()
        );
    }
}
