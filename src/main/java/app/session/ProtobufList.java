/*
 * Random-access list that can be frozen or copied into a mutable list of a chosen capacity.
 */
package app.session;

import java.util.List;
import java.util.RandomAccess;

public interface ProtobufList<E> extends List<E>, RandomAccess {
    boolean isMutable();

    ProtobufList<E> mutableCopyWithCapacity(int i);

    void makeImmutable();
}
