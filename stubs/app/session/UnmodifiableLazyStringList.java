package app.session;

import java.util.List;

/**
 * Stand-in for protobuf-lite's UnmodifiableLazyStringList: the read-only view whose backing list
 * ReadOnlyStringIterator and ReadOnlyStringListIterator walk. Only that list is read.
 */
public final class UnmodifiableLazyStringList {
    public final List<String> list;

    public UnmodifiableLazyStringList(List<String> list) {
        this.list = list;
    }
}
