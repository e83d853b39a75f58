/*
 * Streams values as JSON through an Android JsonWriter and is itself the context that both object
 * encoders and value encoders write into. encodeValue picks the output by the value's runtime
 * type: null, numbers, arrays with byte arrays as Base64, collections, String-keyed maps, then
 * table-registered encoders, enums by name and the fallback encoder. Contexts returned by nested()
 * share the parent's writer and tables; ensureOpen, run by the writing methods, closes an
 * outstanding child's object before writing, so only the newest context in a chain may write.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Cleared by the parent when it retires this context; from then on ensureOpen throws, so
     * writes through a stale context fail with IllegalStateException.
     */
    public boolean open = true;
    public final JsonWriter writer;
    /**
     * Both tables are looked up by the value's exact runtime class, so a subclass of a registered
     * type finds no entry.
     */
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;
    /**
     * When true, addField drops a null field entirely, its name included.
     */
    public final boolean ignoreNullValues;
    /**
     * The context that nested() handed out last, or null. Its object is closed, and the context
     * itself retired, the next time this context writes.
     */
    public JsonValueWriter child;

    @Override
    public ObjectEncoderContext add(FieldDescriptor fieldDescriptor, Object object) throws IOException {
        return this.addField(fieldDescriptor.getName(), object);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor fieldDescriptor, long l) throws IOException {
        String name = fieldDescriptor.getName();
        this.ensureOpen();
        this.writer.name(name);
        this.ensureOpen();
        this.writer.value(l);
        return this;
    }

    @Override
    public ValueEncoderContext add(String string) throws IOException {
        this.ensureOpen();
        this.writer.value(string);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean bl) throws IOException {
        this.ensureOpen();
        this.writer.value(bl);
        return this;
    }

    /**
     * Retirement runs innermost first: with parent P, child C and grandchild G, P's call recurses
     * into C, which closes G's object and retires G, then P closes C's object and retires C, so
     * each endObject matches the latest beginObject. A retired context throws before touching the
     * writer.
     */
    public void ensureOpen() throws IOException {
        if (!this.open) {
            throw new IllegalStateException(
                    "Parent context used since this context was created. Cannot use this context anymore."
            );
        }
        if (this.child != null) {
            this.child.ensureOpen();
            this.child.open = false;
            this.child = null;
            this.writer.endObject();
        }
    }

    @Override
    public ObjectEncoderContext add(String name, Object object) throws IOException {
        return this.addField(name, object);
    }

    @Override
    public ObjectEncoderContext add(String name, double d) throws IOException {
        this.ensureOpen();
        this.writer.name(name);
        this.writer.value(d);
        return this;
    }

    /**
     * Ints are widened and written by the long overload, as are the FieldDescriptor int variants;
     * floats likewise go through the double overloads.
     */
    @Override
    public ObjectEncoderContext add(String name, int i) throws IOException {
        return this.add(name, (long) i);
    }

    @Override
    public ObjectEncoderContext add(String name, long l) throws IOException {
        this.ensureOpen();
        this.writer.name(name);
        this.writer.value(l);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, boolean bl) throws IOException {
        this.ensureOpen();
        this.writer.name(name);
        this.writer.value(bl);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor fieldDescriptor, float f) throws IOException {
        return this.add(fieldDescriptor.getName(), (double) f);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor fieldDescriptor, double d) throws IOException {
        return this.add(fieldDescriptor.getName(), d);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor fieldDescriptor, int i) throws IOException {
        return this.add(fieldDescriptor.getName(), (long) i);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor fieldDescriptor, boolean bl) throws IOException {
        return this.add(fieldDescriptor.getName(), bl);
    }

    /**
     * Writes the value's fields into the object being written, with no object of their own.
     */
    @Override
    public ObjectEncoderContext inline(Object value) throws IOException {
        // Only the object-encoder table is consulted and no object is begun, so the encoder's
        // fields land among this object's own; a class with just a value encoder goes to the
        // fallback.
        this.ensureOpen();
        ObjectEncoder encoder = this.objectEncoders.get(value.getClass());
        (encoder != null ? encoder : this.fallbackEncoder).encode(value, this);
        return this;
    }

    /**
     * Opens an object under name and returns the context that writes into it. Using this context
     * again closes that object and retires the returned context.
     */
    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        // This first closes any earlier child, so two nested calls in a row give sibling objects.
        // Example: an encoder calls nested("a") to get c, then c.add("x", 1), then add("y", 2)
        // here; the output is {"a":{"x":1},"y":2} and any later call on c throws.
        this.ensureOpen();
        this.writer.name(name);
        this.writer.beginObject();
        this.child = new JsonValueWriter(this);
        return this.child;
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor fieldDescriptor) throws IOException {
        return this.nested(fieldDescriptor.getName());
    }

    @Override
    public ValueEncoderContext add(float f) throws IOException {
        return this.add((double) f);
    }

    @Override
    public ValueEncoderContext add(double d) throws IOException {
        this.ensureOpen();
        this.writer.value(d);
        return this;
    }

    @Override
    public ValueEncoderContext add(int i) throws IOException {
        return this.add((long) i);
    }

    @Override
    public ValueEncoderContext add(long l) throws IOException {
        this.ensureOpen();
        this.writer.value(l);
        return this;
    }

    @Override
    public ValueEncoderContext add(byte[] bytes) throws IOException {
        // The bytes go through encodeValue, which writes them as one Base64 string rather than as
        // an array.
        this.ensureOpen();
        return this.encodeValue(bytes);
    }

    public JsonValueWriter(
            Writer out,
            Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders,
            ObjectEncoder<Object> fallbackEncoder,
            boolean ignoreNullValues
    ) {
        // A top-level context owns a fresh JsonWriter over out; open starts true and child null.
        this.writer = new JsonWriter(out);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * A context for a nested object: it shares the parent's writer and encoders.
     */
    public JsonValueWriter(JsonValueWriter parent) {
        // open starts true here as well, so the child stays usable until the parent next runs
        // ensureOpen.
        this.writer = parent.writer;
        this.objectEncoders = parent.objectEncoders;
        this.valueEncoders = parent.valueEncoders;
        this.fallbackEncoder = parent.fallbackEncoder;
        this.ignoreNullValues = parent.ignoreNullValues;
    }

    /**
     * Numbers are written before any table lookup, so an Integer stays a bare number even with an
     * encoder registered for Integer; null becomes a JSON null.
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
                if (value instanceof byte[]) {
                    // Base64 string encoding
                    ensureOpen();
                    // NO_WRAP leaves out line breaks, so the whole array is one string value; the
                    // bytes 1, 2, 3 become "AQID".
                    writer.value(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
                    return this;
                }
                // Every other array becomes a JSON array; primitive elements are written directly,
                // ints widened to long, so int[]{1, 2} gives [1,2].
                writer.beginArray();
                if (value instanceof int[]) {
                    int[] items = (int[]) value;
                    int count = items.length;
                    for (int i = 0; i < count; ++i) {
                        int intItem = items[i];
                        writer.value((long) intItem);
                    }
                } else if (value instanceof long[]) {
                    long[] items = (long[]) value;
                    int count = items.length;
                    for (int i = 0; i < count; ++i) {
                        long longItem = items[i];
                        ensureOpen();
                        writer.value(longItem);
                    }
                } else if (value instanceof double[]) {
                    double[] items = (double[]) value;
                    int count = items.length;
                    for (int i = 0; i < count; ++i) {
                        double doubleItem = items[i];
                        writer.value(doubleItem);
                    }
                } else if (value instanceof boolean[]) {
                    boolean[] items = (boolean[]) value;
                    int count = items.length;
                    for (int i = 0; i < count; ++i) {
                        boolean boolItem = items[i];
                        writer.value(boolItem);
                    }
                } else if (value instanceof Number[]) {
                    // Number and Object elements go back through encodeValue, so a null element
                    // becomes null and nested arrays, collections or maps nest; new Object[]{1,
                    // null} gives [1,null].
                    Number[] items = (Number[]) value;
                    int count = items.length;
                    for (int i = 0; i < count; ++i) {
                        Number item = items[i];
                        this.encodeValue(item);
                    }
                } else {
                    Object[] items = (Object[]) value;
                    int count = items.length;
                    for (int i = 0; i < count; ++i) {
                        Object objItem = items[i];
                        this.encodeValue(objItem);
                    }
                }
                writer.endArray();
                return this;
            } else if (value instanceof Collection) {
                // Elements are written in the collection's iteration order.
                writer.beginArray();
                Collection list = (Collection) value;
                for (Object item : list) {
                    this.encodeValue(item);
                }
                writer.endArray();
                return this;
            } else if (value instanceof Map) {
                // Each entry is written through addField, so with ignoreNullValues set,
                // null-valued entries are left out too.
                writer.beginObject();
                Map map = (Map) value;
                // Keys must be Strings. The cast inside the try turns a non-String key into an
                // EncodingException that carries the key and its type.
                for (Object o : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    Object key = entry.getKey();

                    try {
                        this.addField((String) key, entry.getValue());
                    } catch (ClassCastException ex) {
                        throw new EncodingException(
                                String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), ex
                        );
                    }
                }
                writer.endObject();
                return this;
            } else {
                ObjectEncoder objectEncoder = objectEncoders.get(value.getClass());
                if (objectEncoder != null) {
                    // The encoder's fields are wrapped in an object of their own, unlike inline.
                    writer.beginObject();
                    objectEncoder.encode(value, this);
                    // Closes any nested object the encoder left open, so the endObject below
                    // closes this value's object rather than that child's.
                    ensureOpen();
                    writer.endObject();
                    return this;
                } else {
                    ValueEncoder valueEncoder = valueEncoders.get(value.getClass());
                    if (valueEncoder != null) {
                        // A value encoder writes a bare value with no surrounding object;
                        // JsonEncoderRegistry.StringEncoder, for one, writes the text as a JSON
                        // string.
                        valueEncoder.encode(value, this);
                        return this;
                    } else if (value instanceof Enum) {
                        // An enum with no encoder is written as its constant name, so a constant
                        // RED becomes "RED".
                        String name = ((Enum) value).name();
                        ensureOpen();
                        writer.value(name);
                        return this;
                    } else {
                        // The fallback gets an object begun around it before it runs.
                        writer.beginObject();
                        fallbackEncoder.encode(value, this);
                        writer.endObject();
                        return this;
                    }
                }
            }
        }
    }

    /**
     * Example: addField("a", null) writes "a":null normally but nothing at all when
     * ignoreNullValues is true; a non-null value is written after its name the same way in both
     * modes.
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
