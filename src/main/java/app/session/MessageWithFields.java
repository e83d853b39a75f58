package app.session;

public final class MessageWithFields extends GeneratedMessageLite<MessageWithFields, FieldsBuilder> implements MessageLiteOrBuilder {
    private int intField1;
    private int intField2;
    private static final MessageWithFields DEFAULT_INSTANCE = new MessageWithFields();
    private int bitField0;
    
    @Override
    public final Object dynamicMethod(final int n, final Object o) {
        switch (n - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                final Object[] objects = { "", "", validation.FieldVerifiers.DEFAULT, "", validation.FieldVerifiers.DEFAULT };
                final MessageWithFields default_INSTANCE = MessageWithFields.DEFAULT_INSTANCE;
                return new RawMessageInfo(default_INSTANCE,
                                          "",
                                          objects);
            }
            case 3: {
                return new MessageWithFields();
            }
            case 4: {
                return new FieldsBuilder(6);
            }
            case 5: {
                return MessageWithFields.DEFAULT_INSTANCE;
            }
        }
        return null;
    }
    
    public static MessageWithFields getDefaultInstance() {
        return MessageWithFields.DEFAULT_INSTANCE;
    }
    
    static {
        GeneratedMessageLite.registerDefaultInstance(MessageWithFields.class, MessageWithFields.DEFAULT_INSTANCE);
    }
}
