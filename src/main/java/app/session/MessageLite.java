package app.session;

public interface MessageLite extends MessageLiteOrBuilder {
    ByteString toByteString();
    MessageBuilder toBuilder();
    int getSerializedSize();
}
