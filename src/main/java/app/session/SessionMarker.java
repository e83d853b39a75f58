/*
 * Empty marker interface with no members.
 */
package app.session;

public interface SessionMarker {}
