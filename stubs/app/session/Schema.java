package app.session;

/**
 * Stand-in for protobuf-lite's message Schema, the type SchemaProvider hands out. No member of it
 * is called.
 */
public class Schema {
}
