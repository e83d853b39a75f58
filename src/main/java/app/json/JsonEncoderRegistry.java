package app.json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import o5.g_2;

public final class JsonEncoderRegistry implements p5.a_2<JsonEncoderRegistry> {
    public static final Iso8601DateEncoder DATE_ENCODER = new Iso8601DateEncoder();

    public final HashMap objectEncoders;
    public final HashMap valueEncoders;
    public FallbackObjectEncoder fallbackEncoder;
    public boolean ignoreNullValues;

    /**
     * A class is kept in only one of the two maps, so registering it here drops any value encoder
     * for it and the latest registration wins.
     */
    public final p5.a_2 registerObjectEncoder(Class clazz, o5.d encoder) {
        objectEncoders.put(clazz, encoder);
        valueEncoders.remove(clazz);
        return this;
    }

    /**
     * This mirrors registerObjectEncoder. The removal matters because JsonValueWriter checks
     * object encoders before value encoders.
     */
    public final <T> JsonEncoderRegistry registerValueEncoder(
            Class<T> clazz,
            o5.f_2<? super T> encoder
    ) {
        this.valueEncoders.put(clazz, encoder);
        objectEncoders.remove(clazz);
        return this;
    }

    public JsonEncoderRegistry() {
        objectEncoders = new HashMap();
        valueEncoders = new HashMap();
        fallbackEncoder = FallbackObjectEncoder.INSTANCE;
        ignoreNullValues = false;

        registerValueEncoder(String.class, StringEncoder.INSTANCE);
        registerValueEncoder(Boolean.class, BooleanEncoder.INSTANCE);
        // The defaults go through the same methods, so a later registration for String, Boolean or
        // Date replaces them.
        registerValueEncoder(Date.class, DATE_ENCODER);
    }

    public static final class Iso8601DateEncoder implements o5.f_2 {
        /**
         * The fixed US locale keeps the output digits ASCII. The literal 'Z' is only correct
         * because the zone is forced to UTC below.
         */
        public static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );

        static {
            ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void a(Object object, Object valueEncoderContext) throws IOException {
            Date date = (Date) object;
            ((g_2) valueEncoderContext).b(ISO_FORMAT.format(date));
        }
    }
}
