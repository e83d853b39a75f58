/*
 * Handles a tap on a browse row. A DIDL container opens a new browse level on the player host; any
 * other item is played through BrowseAdapter.play.
 */
package upnp.remote;

import android.view.View;

import java.util.Objects;

import org.openhome.net.controlpoint.CpDevice;

import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class PlayClickListener implements View.OnClickListener {

    public final BrowseAdapter owner;
    public final BrowseAdapter.ItemHolder holder;

    public PlayClickListener(BrowseAdapter adapter, BrowseAdapter.ItemHolder holder) {
        owner = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(final View v) {
        BrowseAdapter.Row info = holder.row;
        if (info.didlObject instanceof UpnpXmlParser.DidlContainer) {
            PlayerHost host = owner.playerHost;
            CpDevice server = info.device;
            // The player host is cast to ShowController, which holds the level stack and list view
            // that the new level is pushed onto.
            ShowController controller = (ShowController) host;
            Objects.requireNonNull(controller);
            // Without a server device, no level is added and the tap does nothing.
            if (server != null) {
                ShowController.BrowseSource source = controller.new BrowseSource(server.getUdn(), info.id);
                ShowController.BrowseLevel level = new ShowController.BrowseLevel(info.title, server.getUdn(), info.id, source);
                controller.levels.add(level);
                controller.listView.setAdapter(level.source.getAdapter());
            }

        } else {
            BrowseAdapter.play(owner, info);
        }
    }

}
