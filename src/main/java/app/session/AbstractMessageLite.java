package app.session;

import java.io.IOException;
import java.util.logging.Logger;

public abstract class AbstractMessageLite<MessageType extends AbstractMessageLite<MessageType, BuilderType>, BuilderType extends MessageBuilder<MessageType, BuilderType>> implements MessageLite {
    public int getMemoizedSerializedSize() {
        throw null;
    }
    
    public int memoizedHash;
    
    public void setMemoizedSize(int size) {
        throw null;
    }
    
    public AbstractMessageLite() {
        super();
        this.memoizedHash = 0;
    }
    
    @Override
    public final ByteString toByteString() {
        try {
            final GeneratedMessageLite message = (GeneratedMessageLite)this;
            final int serializedSize = message.getSerializedSize();
            final LiteralByteString h = ByteString.EMPTY;
            final byte[] array = new byte[serializedSize];
            final Logger logger = CodedOutputStream.logger;
            final ArrayEncoder output = new ArrayEncoder(array, serializedSize);
            message.writeTo(output);
            if (serializedSize - output.position != 0) {
                throw new IllegalStateException("Did not write as much data as expected.");
            }
            return new LiteralByteString(array);
        }
        catch (IOException ex) {
            final String name = this.getClass().getName();
            throw new RuntimeException(new StringBuilder(name.length() + 72).append("Serializing ").append(name).append(" to a ByteString threw an IOException (should never happen).").toString(),
                                       ex);
        }
    }
}
