/*
 * Shows a cancelable dialog for a renderer whose transport already reports PLAYING, built on the
 * owning fragment's activity. It carries the TransportStateCheckTask that found that state, so the
 * browser, row and renderer all come from that task. The seek-mode flag is the one that task
 * derived. The user's choice goes either to the player host or to a new PlayTask.
 */
package upnp.remote;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Posted to the adapter's handler when the renderer is already playing. Asks whether to attach to
 * the current playback or restart it with this item.
 */
public final class AlreadyPlayingRunnable implements Runnable {

    public final TransportStateCheckTask task;
    public final Boolean relTimeSupported;

    public AlreadyPlayingRunnable(TransportStateCheckTask task, Boolean relTimeSupported) {
        this.task = task;
        this.relTimeSupported = relTimeSupported;
    }

    @Override
    public void run() {
        // requireActivity throws if the fragment is not attached to an activity, so the dialog can
        // only be built while it is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(task.browser.owner.parentFragment.requireActivity());
        builder.setMessage(R.string.already_playing);
        builder.setCancelable(true);
       builder.setPositiveButton(R.string.attach, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No transport action is sent on attach; only the controller is started, with an
                // empty title and null URI and metadata.
                dialog.cancel();
                ((ShowController) (task.browser.owner.playerHost)).startPlayback(task.renderer.udn, task.renderer.name, "", relTimeSupported, null, null);

            }
        });
        builder.setNegativeButton(R.string.start_anyway, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restarting goes through PlayTask, which stops the renderer and loads this row's
                // URI before playing.
                dialog.cancel();
                BrowseAdapter.Browser browser = task.browser;
                BrowseAdapter.Row row = task.row;
                BrowseAdapter.Renderer renderer = task.renderer;
                Objects.requireNonNull(browser);
                new PlayTask(browser, row, renderer, relTimeSupported).execute();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
