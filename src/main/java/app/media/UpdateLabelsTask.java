/*
 * Runnable that copies a media label and a remote name into the controller's text views, skipping
 * any view that is null.
 */
package app.media;

import android.widget.TextView;

public final class UpdateLabelsTask implements Runnable {
	public final StickyMediaController controller;
	public final String label;
	public final String text;

	public UpdateLabelsTask(StickyMediaController controller, String label, String text) {
		this.controller = controller;
		this.label = label;
		this.text = text;
	}

	@Override
	public void run() {
		TextView mediaName = controller.mediaName;
		if (mediaName != null)
			mediaName.setText(label);
		TextView remoteName = controller.remoteName;
		// The remote name is set only when it differs from the shown text; text must be non-null.
		if (remoteName != null && !text.equals(remoteName.getText()))
			remoteName.setText(text);
	}
}
