package details;

import app.media.MediaUtils;

/**
 * One movie's details from the online movie database: subtitle is the plot, and each actor carries
 * its Actors row id.
 */
public final class DetailsData {
    public String title;
    public String subtitle;
    public String year;
    public MediaUtils.ActorEntry[] actors;
}
