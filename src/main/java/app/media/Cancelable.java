/*
 * Declares a single checkCancelled method, with no arguments and no return value.
 */
package app.media;

public interface Cancelable
{
     void checkCancelled();
}
