/*
 * Receives loaded details and copies the subtitle, title, year and actors into the VideoDetails
 * screen's fields.
 */
package app.dalratec.data;

import details.DetailsData;
import details.DetailsListener;
import uk.org.dradafen.cast.castLocal.VideoDetails;

public final class VideoDetailsBinder implements DetailsListener {
	public VideoDetailsBinder(VideoDetails details) {
		this.details = details;
	}
	
	@Override
	public final void onDetailsLoaded(final DetailsData data) {
		// The copy is posted through uiHandler so the fields are set on that handler's thread
		// rather than the caller's thread.
		details.uiHandler.post(new Runnable() {

			@Override
			public void run() {
				details.subtitleEdit.setText(data.subtitle);
				details.titleEdit.setText(data.title);
				details.yearEdit.setText(data.year);
					
				details.artwork = data.actors;
			}
		});
	}
	
	public final VideoDetails details;
}
