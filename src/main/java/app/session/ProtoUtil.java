package app.session;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Objects;

public final class ProtoUtil {
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  /** The value of an empty {@code byte} array. */
  public static final byte[] EMPTY_BYTES = new byte[0];

  static {
    Charset.forName("US-ASCII");
    Charset.forName("ISO-8859-1");
    ByteBuffer.wrap(EMPTY_BYTES);
  }

  @SuppressWarnings("unchecked")
  public static Object mergeFrom2(Object dest, Object src) {
    MessageBuilder builder = ((MessageLite) dest).toBuilder();
    MessageLite messageSrc = (MessageLite) src;
    Objects.requireNonNull(builder);
    AbstractBuilder abstractBuilder = (AbstractBuilder) builder;
    if (!abstractBuilder.defaultInstance.getClass().isInstance(messageSrc)) {
      throw new IllegalArgumentException("mergeFrom(MessageLite) can only merge messages of the same type.");
    }
    abstractBuilder.mergeFrom((GeneratedMessageLite) (AbstractMessageLite) messageSrc);
    return abstractBuilder.build();
  }

  public static int hashLong(long n) {
    return (int) (n ^ n >>> 32);
  }
}
