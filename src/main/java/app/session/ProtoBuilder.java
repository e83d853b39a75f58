package app.session;

public final class ProtoBuilder extends GeneratedMessageBuilder {
    // Default instance of the message kind this builder is made for.
    private static GeneratedMessageLite defaultInstance(int i) {
        switch (i) {
            case 2:
                return PlaybackStatusMessage.getDefaultInstance();
            case 3:
                return DeviceMessage.getDefaultInstance();
            case 4:
                return ReceiverMessage.getDefaultInstance();
            case 5:
                return RequestMessage.getDefaultInstance();
            case 6:
                return ResponseMessage.getDefaultInstance();
            case 7:
                return SummaryMessage.getDefaultInstance();
            default:
                return EventMessage.getDefaultInstance();
        }
    }
    
    public ProtoBuilder(int i) {
        super(defaultInstance(i));
    }
    
    public ProtoBuilder() {
        super(ConfigMessage.getDefaultInstance());
    }
}
