/*
 * Read-only iterator over the strings of an UnmodifiableLazyStringList, passing traversal to the
 * wrapped list's own iterator.
 */
package app.session;

import java.util.Iterator;

public final class ReadOnlyStringIterator implements Iterator<String> {
    public final Iterator<String> items;
    
    @Override
    public final void remove() {
        // Removal is refused so the wrapped list cannot be changed through this view.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final boolean hasNext() {
        return this.items.hasNext();
    }
    
    @Override
    public final String next() {
        return this.items.next();
    }
    
    public ReadOnlyStringIterator(UnmodifiableLazyStringList list) {
        super();
        this.items = list.list.iterator();
    }
}
