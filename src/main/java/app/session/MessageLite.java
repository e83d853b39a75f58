/*
 * Message contract: serialize to a ByteString, report serialized size, create a builder.
 */
package app.session;

import com.google.protobuf.ByteString;

public interface MessageLite extends MessageLiteOrBuilder {
    ByteString toByteString();
    MessageBuilder toBuilder();
    int getSerializedSize();
}
