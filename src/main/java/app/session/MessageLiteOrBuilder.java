/*
 * Lets messages and builders alike return their type's default instance.
 */
package app.session;

public interface MessageLiteOrBuilder {
    MessageLite getDefaultInstanceForType();
}
