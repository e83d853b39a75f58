/*
 * Generic base for message types paired with their own builder type, holding a public cached hash
 * that the constructor sets to zero.
 */
package app.session;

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
}
