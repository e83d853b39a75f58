package app.session;

public final class MediaStatusMessage extends GeneratedMessageLite<MediaStatusMessage, AndroidSessionBuilder> implements MessageLiteOrBuilder {
    private SessionEventDetails header;
    private ProtobufList<MediaEntry> entries;
    private ProtobufList<TrackEntry> tracks;
    private int bitField0;
    private static final MediaStatusMessage DEFAULT_INSTANCE = new MediaStatusMessage();
    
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
                final Object[] objects = { "", "", MediaEntry.class, "", TrackEntry.class, "" };
                final MediaStatusMessage default_INSTANCE = MediaStatusMessage.DEFAULT_INSTANCE;
                return new RawMessageInfo(default_INSTANCE,
                                          "",
                                          objects);
            }
            case 3: {
                return new MediaStatusMessage();
            }
            case 4: {
                return new AndroidSessionBuilder(5);
            }
            case 5: {
                return MediaStatusMessage.DEFAULT_INSTANCE;
            }
        }
        return null;
    }
    
    public MediaStatusMessage() {
        super();
        final ProtobufList<MediaEntry> entries = (ProtobufList<MediaEntry>) (ProtobufList) ProtobufArrayList.EMPTY_LIST;
        this.tracks = (ProtobufList<TrackEntry>) (ProtobufList) (this.entries = entries);
    }
    
    public static MediaStatusMessage getDefaultInstance() {
        return MediaStatusMessage.DEFAULT_INSTANCE;
    }
    
    static {
        GeneratedMessageLite.registerDefaultInstance(MediaStatusMessage.class, MediaStatusMessage.DEFAULT_INSTANCE);
    }
}
