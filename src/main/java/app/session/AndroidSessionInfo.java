package app.session;

public final class AndroidSessionInfo extends GeneratedMessageLite<AndroidSessionInfo, AndroidSessionBuilder> implements MessageLiteOrBuilder {
    private static final AndroidSessionInfo DEFAULT_INSTANCE;
    private int apiLevel;
    private int bitField0;
    private int densityDpi;
    private int screenHeight;
    private int screenWidth;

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
                return new AndroidSessionInfo();
            case 4:
                return new AndroidSessionBuilder(1);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        AndroidSessionInfo androidSessionInfo = new AndroidSessionInfo();
        DEFAULT_INSTANCE = androidSessionInfo;
        GeneratedMessageLite.registerDefaultInstance(AndroidSessionInfo.class, androidSessionInfo);
    }

    public static AndroidSessionInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
