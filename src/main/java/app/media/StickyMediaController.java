/*
 * Wires a control strip (play/pause, seek bar, scrub bar, time labels and close button) to a
 * MediaPlayerControl. bind must run first: it finds the views, fills them once and starts a
 * one-second timer whose task posts refreshes to the main thread through handler. release drops
 * the player and stops that timer, after which every callback that reads player returns early.
 * While the separate scrub bar is held, a 200 ms timer seeks the player by a step that grows with
 * the thumb's distance from the centre.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.openhome.net.controlpoint.ProxyError;

import uk.org.dradafen.cast.castLocal.ScrubberView.ScrubberView;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Draws a view for {@link MediaController.MediaPlayerControl}
 */
public final class StickyMediaController implements StickyController {
	public final CloseListener listener;
	public TextView endText;
	public TextView startText;
	public SeekBar seekBar;
	public TextView remoteName;
	public TextView mediaName;
	/**
	 * Null before bind and after release; each listener and task checks it, or a local copy of it,
	 * before use.
	 */
	public MediaController.MediaPlayerControl player;
	public ImageButton playPauseButton;
	/**
	 * Created by bind and cancelled and cleared by release.
	 */
	public Timer updateTimer;
	/**
	 * Main-thread handler. The timer tasks run on Timer threads and use it to touch views.
	 */
	public Handler handler;
	/**
	 * Boxed; bind unboxes it in the seek bar check, so it must be non-null when passed in.
	 */
	public Boolean canSeek;
	public ImageButton closeButton;
	public ScrubberView scrubBar;

	public StickyMediaController(CloseListener listener) {
		this.listener = listener;
	}

	public interface CloseListener {
		void onClose(StickyMediaController controller);
	}

	/**
	 * A StickyControllerHost player is told to let go of its connection before the reference is
	 * cleared. Once player is null, pending refreshes and later clicks do nothing.
	 */
	@Override
	public void release() {
		if (player instanceof StickyControllerHost)
			((StickyControllerHost) player).release();
		player = null;
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	@Override
	public void bind(final MediaController.MediaPlayerControl player, View fragmentView, String name, String label, Boolean canSeek) {
		this.player = player;
		this.canSeek = canSeek;

		playPauseButton = (ImageButton) fragmentView.findViewById(R.id.play_pause);
		startText = (TextView) fragmentView.findViewById(R.id.startText);
		endText = (TextView) fragmentView.findViewById(R.id.endText);
		seekBar = (SeekBar) fragmentView.findViewById(R.id.seekBar);
		remoteName = (TextView) fragmentView.findViewById(R.id.remoteName);
		mediaName = (TextView) fragmentView.findViewById(R.id.media_name);
		handler = new Handler(Looper.getMainLooper());
		scrubBar = (ScrubberView) fragmentView.findViewById(R.id.scrubBar);

		// Only host players register this controller as their listener and let a tap on the remote
		// name call attachView with this controller.
		if (this.player instanceof StickyControllerHost) {
			final StickyControllerHost host = (StickyControllerHost) this.player;
			host.setListener(this);
			remoteName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host.attachView(v, StickyMediaController.this);
				}
			});
		}

		// Show the controls
		fragmentView.setVisibility(View.VISIBLE);
		if (remoteName != null)
			remoteName.setText(name);

		// Both values are in milliseconds. The labels divide by 1000 for formatElapsedTime, so a
		// duration of 185000 shows 03:05. The seek bar's range is the raw duration, so its
		// progress can go straight to seekTo.
		final int duration = this.player.getDuration();
		final int current = this.player.getCurrentPosition();
		// Drag-seeking is wired only when canSeek is true.
		if (seekBar != null && canSeek) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeks once, when the finger lifts, to the bar's final position; moves made
					// during the drag send nothing.
					int progress = StickyMediaController.this.seekBar.getProgress();
					if (StickyMediaController.this.player != null) {
						StickyMediaController.this.player.seekTo(progress);
					}
				}
			});
		}
		if (startText != null)
			startText.setText(DateUtils.formatElapsedTime(current / 1000));
		if (endText != null)
			endText.setText(DateUtils.formatElapsedTime(duration / 1000));
		if (seekBar != null) {
			seekBar.setMax(duration);
			seekBar.setProgress(current);
		}

		if (mediaName != null)
			mediaName.setText(label);

		updateTimer = new Timer();
		// The first refresh comes after 100 ms, then one every second.
		updateTimer.scheduleAtFixedRate(new ProgressTimerTask(), 100, 1000);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field on each click, so a click after release does nothing.
				if (StickyMediaController.this.player == null)
					return;
				if (StickyMediaController.this.player.isPlaying())
					StickyMediaController.this.player.pause();
				else
					StickyMediaController.this.player.start();
			}
		});

		closeButton = (ImageButton) fragmentView.findViewById(R.id.button_close);
		if (closeButton != null) {
			// With no listener the close button is hidden and gets no click handler.
			closeButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);

			if (listener != null)
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// release runs before onClose, so the listener receives a controller
						// already detached from its player and timer.
						release();
						listener.onClose(StickyMediaController.this);
					}
				});
		}
		if (scrubBar != null) {
			scrubBar.setOnSeekBarChangeListener(new ScrubListener());
		}
	}

	/**
	 * Pauses the player while the scrub bar is held. On release it restarts playback only if the
	 * player was playing when the touch began.
	 */
	public final class ScrubListener implements SeekBar.OnSeekBarChangeListener {
		public boolean wasPlaying = false;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			MediaController.MediaPlayerControl player = StickyMediaController.this.player;
			if (player == null)
				return;
			wasPlaying = player.isPlaying();

			// Stop player from advancing
			player.pause();
			// Any timer left from an earlier touch is cancelled, so at most one scrub timer runs
			// per listener.
			if (scrubTimer != null) {
				scrubTimer.cancel();
				scrubTimer = null;
			}
			scrubTimer = new Timer();
			scrubTimer.scheduleAtFixedRate(new ScrubTimerTask(), 200, 200);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (scrubTimer != null) {
				scrubTimer.cancel();
				scrubTimer = null;
			}
			// If release cleared player during the scrub, playback is not restarted.
			if (wasPlaying) {
				MediaController.MediaPlayerControl player = StickyMediaController.this.player;
				if (player == null)
					return;
				player.start();
			}
		}

		public Timer scrubTimer;
	}

	public final class ScrubTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread. Progress 100 gives offset 0, and every 100 of progress
			// away from it adds 1 to the offset.
			double value = scrubBar.getProgress();
			// Calculate positive and negative value around 0
			double offset = (value - 100.0) / 100.0;
			MediaController.MediaPlayerControl player = StickyMediaController.this.player;
			if (player == null)
				return;
			// With no positive duration there is nothing to seek within. A centred thumb is also
			// skipped, since it would move by 0.
			if (player.getDuration() <= 0)
				return;
			if (offset == 0)
				return;

			// Step grows exponentially with the distance from the centre
			double factor = Math.exp(Math.abs(offset) * 2.2) - 1;
			double current = player.getCurrentPosition();
			// Kept within the media: 0 at the start, the duration at the end.
			final int target = (int) Math.max(0, Math.min(player.getDuration(), current + factor * 500 * Math.signum(offset)));
			Log.d("StickyMediaController", "Moving by " + String.valueOf(factor * 500) +
					" to " + String.valueOf(target));

			player.seekTo(target);
			// The seek bar is moved on the main thread so it shows the new target at once, before
			// the next one-second refresh.
			handler.post(new Runnable() {
				@Override
				public void run() {
					seekBar.setProgress(target);
				}
			});
		}
	}

	/**
	 * Each tick posts the whole refresh to the main thread. There, player is read once into a
	 * local, and every step uses that one reference.
	 */
	public final class ProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						MediaController.MediaPlayerControl controller = player;
						if (controller == null)
							return;
						int duration = controller.getDuration();
						int current = controller.getCurrentPosition();

						if (startText != null)
							startText.setText(DateUtils.formatElapsedTime(current / 1000));
						if (endText != null)
							endText.setText(DateUtils.formatElapsedTime(duration / 1000));
						if (seekBar != null) {
							seekBar.setMax(duration);
							seekBar.setProgress(current);
						}
						// The button shows pause while playing and play otherwise, so it follows
						// state changes from any source within about a second.
						if (controller.isPlaying()) {
							playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
						} else {
							playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
						}
					} catch (ProxyError e) {
						// A ProxyError only skips this refresh; the timer keeps running and the
						// next tick tries again.
						Log.d("StickyMediaController", "Skip due to error");
					}
				}
			});
		}
	}
}
