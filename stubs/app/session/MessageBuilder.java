package app.session;

/**
 * Stand-in for protobuf-lite's message builder type (AbstractMessageLite.Builder), which
 * MessageLite and AbstractMessageLite name. No member of it is called.
 */
public interface MessageBuilder<MessageType, BuilderType> {
}
