package app.session;

public final class SessionEventList extends GeneratedMessageLite<SessionEventList, SessionEventBuilder> implements MessageLiteOrBuilder {
    private static final SessionEventList DEFAULT_INSTANCE;
    private int bitField0;
    private int eventTotal;
    private int maxEventId;
    private int minEventId;
    private ProtobufList<AndroidSessionInfo> items;

    @Override
    public final Object dynamicMethod(int i, Object obj) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", AndroidSessionInfo.class});
            case 3:
                return new SessionEventList();
            case 4:
                return new SessionEventBuilder(2);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        SessionEventList sessionEventList = new SessionEventList();
        DEFAULT_INSTANCE = sessionEventList;
        GeneratedMessageLite.registerDefaultInstance(SessionEventList.class, sessionEventList);
    }

    public SessionEventList() {
        this.items = (ProtobufList<AndroidSessionInfo>) (ProtobufList) ProtobufArrayList.EMPTY_LIST;
    }

    public static SessionEventList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
