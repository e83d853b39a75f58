/*
 * Iterator base for primitive bytes: subclasses supply hasNext and nextByte, next boxes the byte,
 * and removal is unsupported.
 */
package app.session;

import java.util.Iterator;

public abstract class ByteIterator implements Iterator {
  public abstract byte nextByte();

  @Override
  public final Object next() {
    return nextByte();
  }

  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
