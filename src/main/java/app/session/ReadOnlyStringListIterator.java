/*
 * Two-way read-only iterator over an UnmodifiableLazyStringList's strings: movement and index
 * queries go to the inner list iterator, while remove, set and add each throw
 * UnsupportedOperationException.
 */
package app.session;

import java.util.ListIterator;

public final class ReadOnlyStringListIterator implements ListIterator<String> {
    public final ListIterator<String> items;

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(String obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(String obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.items.hasNext();
    }

    @Override
    public final boolean hasPrevious() {
        return this.items.hasPrevious();
    }

    @Override
    public final String next() {
        return this.items.next();
    }

    @Override
    public final String previous() {
        return this.items.previous();
    }

    @Override
    public final int nextIndex() {
        return this.items.nextIndex();
    }

    @Override
    public final int previousIndex() {
        return this.items.previousIndex();
    }

    public ReadOnlyStringListIterator(UnmodifiableLazyStringList list, int i) {
        // Starts at position i, so the first next() returns element i and previous() returns
        // element i-1; an i outside zero to size makes listIterator throw
        // IndexOutOfBoundsException.
        this.items = list.list.listIterator(i);
    }
}
