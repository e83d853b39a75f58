package app.media;

import android.widget.TextView;

/**
 * Posted to refresh the controller's labels; text must not be null.
 */
public final class UpdateLabelsTask implements Runnable {
	public final StickyMediaController outer;
	public final String label;
	public final String text;

	public UpdateLabelsTask(StickyMediaController outer, String label, String text) {
		this.outer = outer;
		this.label = label;
		this.text = text;
	}

	@Override
	public void run() {
		TextView mediaName = outer.mediaName;
		if (mediaName != null)
			mediaName.setText(label);
		TextView remoteName = outer.remoteName;
		// The remote name is rewritten only when it differs from what is shown.
		if (remoteName != null && !text.equals(remoteName.getText()))
			remoteName.setText(text);
	}
}
