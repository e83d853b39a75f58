/*
 * Protobuf-style list whose elements are Integer values, adding no members.
 */
package app.session;

public interface IntList extends ProtobufList<Integer>
{
}
