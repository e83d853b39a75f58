package app.session;

public final class SessionEventDetails extends GeneratedMessageLite<SessionEventDetails, SessionEventBuilder> implements MessageLiteOrBuilder {
    private static final SessionEventDetails DEFAULT_INSTANCE;
    private int bitField0;
    private DataCollectionStatus dataCollectionStatus;

    @Override
    public final Object dynamicMethod(int i, Object obj) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", ""});
            case 3:
                return new SessionEventDetails();
            case 4:
                return new SessionEventBuilder(7);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        SessionEventDetails sessionEventDetails = new SessionEventDetails();
        DEFAULT_INSTANCE = sessionEventDetails;
        GeneratedMessageLite.registerDefaultInstance(SessionEventDetails.class, sessionEventDetails);
    }

    public static SessionEventDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
