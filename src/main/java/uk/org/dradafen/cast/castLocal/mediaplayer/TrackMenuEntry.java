package uk.org.dradafen.cast.castLocal.mediaplayer;

import androidx.appcompat.view.menu.MenuItemImpl;

/*
 * Used to manage Track selection items
 */
public final class TrackMenuEntry {
    public MenuItemImpl menuItem;
    /**
     * Index into the player's full track array; position indexes activity.audioTracks.
     */
    public int trackIndex;
    public int position;
}
