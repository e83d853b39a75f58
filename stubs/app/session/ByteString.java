package app.session;

/**
 * Stand-in for protobuf-lite's ByteString, the return type of MessageLite.toByteString(). No
 * member of it is called.
 */
public abstract class ByteString {
}
