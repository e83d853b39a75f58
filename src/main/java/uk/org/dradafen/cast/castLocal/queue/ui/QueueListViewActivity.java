/*
 * Shows one list row for the media the current cast session's receiver has loaded. onCreate sets
 * the layout, and onResume rebuilds the list each time the screen returns, so it shows the
 * receiver as it is at that moment.
 */
package uk.org.dradafen.cast.castLocal.queue.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;

import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Lists what the current cast session's receiver holds; empty without a session or when nothing
 * is loaded.
 */
public class QueueListViewActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> titles = new ArrayList<>();
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        // Each step allows for a missing earlier one, so no session, no client or nothing loaded
        // leaves the list empty.
        RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
        MediaInfo loaded = client == null ? null : client.getMediaInfo();
        if (loaded != null) {
            MediaMetadata metadata = loaded.getMetadata();
            String title = metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE);
            // The title comes from the metadata when it is set; otherwise the content id is shown,
            // so a loaded item always gets a row.
            titles.add(title != null ? title : loaded.getContentId());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
