package app.session;

public final class PlaybackStatusMessage extends GeneratedMessageLite<PlaybackStatusMessage, ProtoBuilder> implements MessageLiteOrBuilder {
    private int valueType = 0;
    private long timestamp;
    private Object value;
    private int bitField0;
    private static final PlaybackStatusMessage DEFAULT_INSTANCE = new PlaybackStatusMessage();
    
    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg) {
        switch (methodToInvoke - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                final Object[] objects = { "", "", "", "" };
                final PlaybackStatusMessage default_INSTANCE = PlaybackStatusMessage.DEFAULT_INSTANCE;
                return new RawMessageInfo(default_INSTANCE,
                                          "",
                                          objects);
            }
            case 3: {
                return new PlaybackStatusMessage();
            }
            case 4: {
                return new ProtoBuilder(2);
            }
            case 5: {
                return PlaybackStatusMessage.DEFAULT_INSTANCE;
            }
        }
        return null;
    }
    
    public static PlaybackStatusMessage getDefaultInstance() {
        return PlaybackStatusMessage.DEFAULT_INSTANCE;
    }
    
    static {
        GeneratedMessageLite.registerDefaultInstance(PlaybackStatusMessage.class, PlaybackStatusMessage.DEFAULT_INSTANCE);
    }
}
