package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.view.MenuItem;

/*
 * Used to manage Track selection items
 */
public final class TrackMenuEntry {
    public MenuItem menuItem;
    /**
     * Index into the player's full track array; position indexes activity.audioTracks.
     */
    public int trackIndex;
    public int position;
}
