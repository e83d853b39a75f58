package app.session;

import java.util.Objects;

public final class SessionInfo extends GeneratedMessageLite<SessionInfo, SessionInfoBuilder> implements MessageLiteOrBuilder {
    private static final SessionInfo DEFAULT_INSTANCE;
    private int bitField0;
    private String sessionId = "";
    private String firebaseInstallationId = "";

    @Override
    public final Object dynamicMethod(int i, Object obj) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new SessionInfo();
            case 4:
                return new SessionInfoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        SessionInfo sessionInfo = new SessionInfo();
        DEFAULT_INSTANCE = sessionInfo;
        GeneratedMessageLite.registerDefaultInstance(SessionInfo.class, sessionInfo);
    }

    public static SessionInfoBuilder newBuilder() {
        return (SessionInfoBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static SessionInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setSessionId(SessionInfo sessionInfo, String str) {
        Objects.requireNonNull(str);
        sessionInfo.bitField0 |= 1;
        sessionInfo.sessionId = str;
    }
}
