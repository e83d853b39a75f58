/*
 * Holds the per-class encoder tables, the fallback encoder and the null-handling flag used for
 * JSON output, with String, Boolean and Date preset as value encoders. Each registerEncoder
 * overload puts the class in its own table and removes it from the other, so a class has at most
 * one encoder and the latest registration wins. Both overloads return this for chaining.
 */
package app.json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.EncoderConfig;

public final class JsonEncoderRegistry implements EncoderConfig<JsonEncoderRegistry> {
    public static final Iso8601DateEncoder DATE_ENCODER = new Iso8601DateEncoder();

    public final HashMap objectEncoders;
    public final HashMap valueEncoders;
    public FallbackObjectEncoder fallbackEncoder;
    public boolean ignoreNullValues;

    /**
     * Example: registering an ObjectEncoder for Date after construction drops the preset
     * Iso8601DateEncoder, so Date then has only the object encoder.
     */
    public final JsonEncoderRegistry registerEncoder(Class clazz, ObjectEncoder encoder) {
        objectEncoders.put(clazz, encoder);
        valueEncoders.remove(clazz);
        return this;
    }

    /**
     * This mirrors the ObjectEncoder overload. The removal matters because JsonValueWriter checks
     * object encoders before value encoders.
     */
    public final <T> JsonEncoderRegistry registerEncoder(
            Class<T> clazz,
            ValueEncoder<? super T> encoder
    ) {
        this.valueEncoders.put(clazz, encoder);
        objectEncoders.remove(clazz);
        return this;
    }

    public JsonEncoderRegistry() {
        // The tables must exist before the preset registrations below, since each registration
        // writes into both maps.
        objectEncoders = new HashMap();
        valueEncoders = new HashMap();
        fallbackEncoder = FallbackObjectEncoder.INSTANCE;
        ignoreNullValues = false;

        registerEncoder(String.class, StringEncoder.INSTANCE);
        registerEncoder(Boolean.class, BooleanEncoder.INSTANCE);
        registerEncoder(Date.class, DATE_ENCODER);
    }

    /**
     * Writes a String as a JSON string.
     */
    public static final class StringEncoder implements ValueEncoder<String> {
        public static final StringEncoder INSTANCE = new StringEncoder();

        @Override
        public void encode(String value, ValueEncoderContext context) throws IOException {
            context.add(value);
        }
    }

    /**
     * Writes a Boolean as a JSON true or false.
     */
    public static final class BooleanEncoder implements ValueEncoder<Boolean> {
        public static final BooleanEncoder INSTANCE = new BooleanEncoder();

        @Override
        public void encode(Boolean value, ValueEncoderContext context) throws IOException {
            context.add(value.booleanValue());
        }
    }

    public static final class Iso8601DateEncoder implements ValueEncoder {
        /**
         * The pattern prints a literal Z, which matches the real offset only because the static
         * block sets the zone to UTC; new Date(0) formats as 1970-01-01T00:00:00.000Z. Locale.US
         * keeps the digits fixed whatever the device locale.
         */
        public static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );

        static {
            ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object object, Object valueEncoderContext) throws IOException {
            // Any object other than a Date fails at this cast with a ClassCastException.
            Date date = (Date) object;
            ((ValueEncoderContext) valueEncoderContext).add(ISO_FORMAT.format(date));
        }
    }
}
