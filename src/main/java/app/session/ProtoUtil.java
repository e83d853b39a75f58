package app.session;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Shared UTF-8 charset, empty byte array and long-hash helper.
 */
public final class ProtoUtil {
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  /** The value of an empty {@code byte} array. */
  public static final byte[] EMPTY_BYTES = new byte[0];

  static {
    Charset.forName("US-ASCII");
    Charset.forName("ISO-8859-1");
    ByteBuffer.wrap(EMPTY_BYTES);
  }

  /**
   * Folds the high word into the low one by XOR before truncating, so 0x100000001 hashes to 0
   * because both words are 1.
   */
  public static int hashLong(long n) {
    return (int) (n ^ n >>> 32);
  }
}
