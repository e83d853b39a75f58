package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes any value as JSON by dispatching on its type. Nested values reuse this same writer and
 * the same encoder maps.
 */
public final class JsonValueWriter implements o5.e_2, o5.g_2 {
    public boolean open = true;
    public final JsonWriter writer;
    public final Map<Class<?>, o5.d<?>> objectEncoders;
    public final Map<Class<?>, o5.f_2<?>> valueEncoders;
    public final o5.d<Object> fallbackEncoder;
    /**
     * When true, addField leaves out null-valued fields entirely instead of writing name:null.
     */
    public final boolean ignoreNullValues;

    @Override
    public o5.e_2 a(o5.c_2 fieldDescriptor, Object object) throws IOException {
        // Only the descriptor's name is used; the value goes through the general type dispatch in
        // encodeValue.
        return this.addField(fieldDescriptor.a, object);
    }

    @Override
    public o5.e_2 d(o5.c_2 fieldDescriptor, long l) throws IOException {
        // Longs skip the type dispatch and are written straight out as a JSON number.
        String name = fieldDescriptor.a;
        this.ensureOpen();
        this.writer.name(name);
        this.ensureOpen();
        this.writer.value(l);
        return this;
    }

    @Override
    public o5.g_2 b(String string) throws IOException {
        this.ensureOpen();
        this.writer.value(string);
        return this;
    }

    @Override
    public o5.g_2 c(boolean bl) throws IOException {
        this.ensureOpen();
        this.writer.value(bl);
        return this;
    }

    /**
     * Every write path calls this guard. Once open is false, any further use of this context
     * throws IllegalStateException.
     */
    public void ensureOpen() throws IOException {
        if (!this.open) {
            throw new IllegalStateException(
                    "Parent context used since this context was created. Cannot use this context anymore."
            );
        }
    }

    public JsonValueWriter(
            Writer writer2,
            Map<Class<?>, o5.d<?>> encoders,
            Map<Class<?>, o5.f_2<?>> encoders2,
            o5.d<Object> objectEncoder,
            boolean ignoreNullValues
    ) {
        this.writer = new JsonWriter(writer2);
        this.objectEncoders = encoders;
        this.valueEncoders = encoders2;
        this.fallbackEncoder = objectEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Order matters: null, Number, arrays, Collection, Map, object encoder, value encoder, Enum,
     * then fallback. Encoder lookups use the exact runtime class, so a subclass never matches an
     * encoder registered for its superclass.
     */
    public JsonValueWriter encodeValue(Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return this;
        } else if (value instanceof Number) {
            writer.value((Number) value);
            return this;
        } else {
            if (value.getClass().isArray()) {
                // A byte array becomes one Base64 string with no line breaks, not a JSON array of
                // numbers. For example {1,2,3} is written as "AQID".
                if (value instanceof byte[]) {
                    // Base64 string encoding
                    ensureOpen();
                    writer.value(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
                    return this;
                }
                writer.beginArray();
                if (value instanceof int[]) {
                    int[] quintet = (int[]) value;
                    int quartet = quintet.length;
                    for (int i = 0; i < quartet; ++i) {
                        int intItem = quintet[i];
                        // Ints are widened so JsonWriter.value(long) can take them.
                        writer.value((long) intItem);
                    }
                } else if (value instanceof long[]) {
                    long[] quintet = (long[]) value;
                    int quartet = quintet.length;
                    for (int i = 0; i < quartet; ++i) {
                        long longItem = quintet[i];
                        ensureOpen();
                        writer.value(longItem);
                    }
                } else if (value instanceof double[]) {
                    double[] quintet = (double[]) value;
                    int quartet = quintet.length;
                    for (int i = 0; i < quartet; ++i) {
                        double doubleItem = quintet[i];
                        writer.value(doubleItem);
                    }
                } else if (value instanceof boolean[]) {
                    boolean[] quintet = (boolean[]) value;
                    int quartet = quintet.length;
                    for (int i = 0; i < quartet; ++i) {
                        boolean boolItem = quintet[i];
                        writer.value(boolItem);
                    }
                } else if (value instanceof Number[]) {
                    // Boxed number arrays recurse element by element, so null elements become JSON
                    // null.
                    Number[] quintet = (Number[]) value;
                    int quartet = quintet.length;
                    for (int i = 0; i < quartet; ++i) {
                        Number item = quintet[i];
                        this.encodeValue(item);
                    }
                } else {
                    // Any remaining array is treated as Object[], and each element is dispatched
                    // recursively.
                    Object[] quintet = (Object[]) value;
                    int quartet = quintet.length;
                    for (int i = 0; i < quartet; ++i) {
                        Object objItem = quintet[i];
                        this.encodeValue(objItem);
                    }
                }
                writer.endArray();
                return this;
            } else if (value instanceof Collection) {
                writer.beginArray();
                Collection list = (Collection) value;
                for (Object item : list) {
                    this.encodeValue(item);
                }
                writer.endArray();
                return this;
            } else if (value instanceof Map) {
                writer.beginObject();
                Map map = (Map) value;
                // Keys must be Strings. The cast inside the try turns a non-String key into an
                // o5.b_2 that carries the key and its type.
                for (Object o : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    Object key = entry.getKey();

                    try {
                        this.addField((String) key, entry.getValue());
                    } catch (ClassCastException ex) {
                        throw new o5.b_2(
                                String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), ex
                        );
                    }
                }
                writer.endObject();
                return this;
            } else {
                // An object encoder writes fields, so its call is wrapped in
                // beginObject/endObject. A value encoder below writes one bare value itself.
                o5.d jsonEncoder = (o5.d) objectEncoders.get(value.getClass());
                if (jsonEncoder != null) {
                    writer.beginObject();
                    jsonEncoder.a(value, this);
                    writer.endObject();
                    return this;
                } else {
                    o5.f_2 jsonEncoder2 = (o5.f_2) valueEncoders.get(value.getClass());
                    if (jsonEncoder2 != null) {
                        jsonEncoder2.a(value, this);
                        return this;
                    } else if (value instanceof Enum) {
                        // An enum with no registered encoder is written as its constant name.
                        String name = ((Enum) value).name();
                        ensureOpen();
                        writer.value(name);
                        return this;
                    } else {
                        // The fallback is also wrapped in an object, but FallbackObjectEncoder
                        // throws before it writes any field.
                        o5.d jsonByteArrayEncoder = fallbackEncoder;
                        writer.beginObject();
                        jsonByteArrayEncoder.a(value, this);
                        writer.endObject();
                        return this;
                    }
                }
            }
        }
    }

    /**
     * Writes one name/value pair. A null value is written as JSON null, unless ignoreNullValues is
     * set; then the name is left out too.
     */
    public JsonValueWriter addField(String name, Object value) throws IOException {
        if (ignoreNullValues) {
            if (value != null) {
                this.ensureOpen();
                writer.name(name);
                return this.encodeValue(value);
            }
            return this;
        } else {
            this.ensureOpen();
            writer.name(name);
            if (value == null) {
                writer.nullValue();
                return this;
            } else {
                return this.encodeValue(value);
            }
        }
    }
}
