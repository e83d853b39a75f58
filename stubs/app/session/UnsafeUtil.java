package app.session;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * Stand-in for protobuf-lite's UnsafeUtil: only the byte reads and writes that
 * UnsafeMemoryAccessor calls. Both byte orders go through Unsafe's own byte access, so the
 * big- and little-endian forms behave alike; IS_BIG_ENDIAN is the platform's order.
 */
public final class UnsafeUtil {
    public static final boolean IS_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    private static final Unsafe UNSAFE = loadUnsafe();

    private static Unsafe loadUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean getBooleanBigEndian(Object target, long offset) {
        return UNSAFE.getByte(target, offset) != 0;
    }

    public static boolean getBooleanLittleEndian(Object target, long offset) {
        return UNSAFE.getByte(target, offset) != 0;
    }

    public static void putByteBigEndian(Object target, long offset, byte value) {
        UNSAFE.putByte(target, offset, value);
    }

    public static void putByteLittleEndian(Object target, long offset, byte value) {
        UNSAFE.putByte(target, offset, value);
    }
}
