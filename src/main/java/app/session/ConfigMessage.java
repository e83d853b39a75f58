package app.session;

public final class ConfigMessage extends GeneratedMessageLite<ConfigMessage, ProtoBuilder> implements MessageLiteOrBuilder {
    private int intField1;
    private int intField2;
    private int intField3;
    private int intField4;
    private int intField5;
    private boolean flag;
    private int intField6;
    private int intField7;
    private int intField8;
    private int intField9;
    private int intField10;
    private int intField11;
    private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage();
    private int bitField0;
    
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
                final Object[] objects = { "", "", "", "", checks.ConfigChecks.VERIFIER, "", SettingVerifier.INSTANCE, "", ConfigVerifiers.PRIMARY, "", validation.FieldVerifiers.RANGE, "", ConfigVerifiers.SECONDARY, "", validation.FieldVerifiers.FORMAT, "", "", "", "" };
                final ConfigMessage default_INSTANCE = ConfigMessage.DEFAULT_INSTANCE;
                return new RawMessageInfo(default_INSTANCE,
                                          "",
                                          objects);
            }
            case 3: {
                return new ConfigMessage();
            }
            case 4: {
                return new ProtoBuilder();
            }
            case 5: {
                return ConfigMessage.DEFAULT_INSTANCE;
            }
        }
        return null;
    }
    
    public static ConfigMessage getDefaultInstance() {
        return ConfigMessage.DEFAULT_INSTANCE;
    }
    
    static {
        GeneratedMessageLite.registerDefaultInstance(ConfigMessage.class, ConfigMessage.DEFAULT_INSTANCE);
    }
}
