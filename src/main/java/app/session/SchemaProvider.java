package app.session;

public final class SchemaProvider {
    public static final Schema SCHEMA_FULL;
    public static final Schema SCHEMA_LITE = new Schema();

    static {
        Schema schema = null;
        try {
            schema = (Schema) Class.forName("com.google.protobuf.NewInstanceSchemaFull").getDeclaredConstructor((Class[]) null).newInstance((Object[]) null);
        } catch (Exception e) {
            // The full schema is optional; it stays null when it cannot be loaded.
        }
        SCHEMA_FULL = schema;
    }
}
