package app.session;

public final class SessionTimingDetails extends GeneratedMessageLite<SessionTimingDetails, AndroidSessionBuilder> implements MessageLiteOrBuilder {
    private static final SessionTimingDetails DEFAULT_INSTANCE;
    private int bitField0;
    private long endTime;
    private boolean endTimeSet;
    private long startTime;
    private boolean startTimeSet;

    @Override
    public final Object dynamicMethod(int i, Object obj) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new SessionTimingDetails();
            case 4:
                return new AndroidSessionBuilder(6);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        SessionTimingDetails sessionTimingDetails = new SessionTimingDetails();
        DEFAULT_INSTANCE = sessionTimingDetails;
        GeneratedMessageLite.registerDefaultInstance(SessionTimingDetails.class, sessionTimingDetails);
    }

    public static SessionTimingDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
