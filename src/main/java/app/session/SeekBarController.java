package app.session;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.widget.CastSeekBar;

import framework.SessionRequest;

import media.PlaybackClient;

import model.AdBreakEntry;
import model.MediaState;
import model.SeekableRange;

import playback.PositionSource;

import ui.ActionBase;

import util.SeekRange;

import widget.AdBreakMarker;
import widget.SeekBarState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SeekBarController extends ActionBase implements PlaybackClient.ProgressListener {
    public final CastSeekBar seekBar;
    public final long updateIntervalMs;
    public final PositionSource positionSource;
    
    @Override
    public final void onSessionConnected(final SessionRequest sessionRequest) {
        super.onSessionConnected(sessionRequest);
        if (this.client != null) {
            this.client.addProgressListener(this, this.updateIntervalMs);
        }
        this.updateAdBreakMarkers();
    }
    
    @Override
    public final void onSessionEnded() {
        if (this.client != null) {
            this.client.removeProgressListener(this);
        }
        super.client = null;
        this.updateAdBreakMarkers();
    }
    
    @Override
    public final void onMetadataUpdated() {
        this.updateAdBreakMarkers();
    }
    
    @Override
    public final void onStatusUpdated() {
        this.updateSeekBarState();
        this.updateProgressRange();
    }
    
    public final void updateProgressRange() {
        if (super.client == null || !super.client.isLiveStream()) {
            this.seekBar.j = null;
        }
        else {
            final int n = (int)super.client.getRangeStart();
            final MediaState h = super.client.getMediaStatus();
            SeekableRange f;
            if (h != null) {
                f = h.getSeekableRange();
            }
            else {
                f = null;
            }
            int n3;
            if (f != null) {
                final int n2 = (int)f.end;
                n3 = n2;
            }
            else {
                n3 = n;
            }
            final int n4 = (n < 0) ? 0 : n;
            final int n5 = (n3 < 0) ? 1 : n3;
            final SeekRange j;
            this.seekBar.j = (j = new SeekRange(n4, ((n4 > n5) ? n4 : n5)));
        }
        this.seekBar.postInvalidate();
    }
    
    public final void updateSeekBarState() {
        PlaybackClient a = null;
        if (super.client != null)
            a = super.client;
        if (a != null && super.client.hasMediaSession() && !super.client.isLiveStream()) {
            this.seekBar.setEnabled(true);
        }
        else {
            this.seekBar.setEnabled(false);
        }
        final int d = this.positionSource.getProgress();
        final int o = this.positionSource.getMaxProgress();
        final int n = (int)(-this.positionSource.getStartOffset());
        int n2;
        if (super.client != null && super.client.hasMediaSession() && super.client.isPlayingAd()) {
            n2 = this.positionSource.getClipStart();
        }
        else {
            n2 = this.positionSource.getProgress();
        }
        int n3;
        if (super.client != null && super.client.hasMediaSession() && super.client.isPlayingAd()) {
            n3 = this.positionSource.getClipEnd();
        }
        else {
            n3 = this.positionSource.getProgress();
        }
        boolean b = false;
        adState: {
            if (super.client != null) {
                a = super.client;
                if (a.hasMediaSession() && a.isPlayingAd()) {
                    b = true;
                    break adState;
                }
            }
            b = false;
        }
        if (this.seekBar.h) {
            return;
        }
        final SeekBarState state = new SeekBarState();
        state.progress = d;
        state.maxProgress = o;
        state.minProgress = n;
        state.clipStart = n2;
        state.clipEnd = n3;
        state.playingAd = b;
        this.seekBar.g = state;
        this.seekBar.i = null;
        if (this.seekBar.l != null) {
            this.seekBar.l.onProgressChanged(this.seekBar.getProgress(), false);
        }
        this.seekBar.postInvalidate();
    }
    
    public final void updateAdBreakMarkers() {
        List<AdBreakEntry> unmodifiableList = null;
        this.updateSeekBarState();
        markers: {
            if (super.client != null) {
                final MediaInfo g = super.client.getMediaInfo();
                if (!super.client.hasMediaSession() || super.client.isLoadingNextItem() || g == null) {
                    this.seekBar.a(null);
                }
                else {
                    final CastSeekBar seekBar = this.seekBar;
                    final List o = g.o;
                    if (o == null) {
                        unmodifiableList = null;
                    }
                    else {
                        unmodifiableList = Collections.unmodifiableList((List<? extends AdBreakEntry>)o);
                    }
                    if (unmodifiableList != null) {
                        final ArrayList list = new ArrayList<AdBreakMarker>();
                        final Iterator<AdBreakEntry> iterator = unmodifiableList.iterator();
                        while (iterator.hasNext()) {
                            final AdBreakEntry adBreak = iterator.next();
                            if (adBreak == null) {
                                continue;
                            }
                            final long g2 = adBreak.position;
                            int n;
                            // -1000 places the break at the end of the content
                            if (g2 == -1000L) {
                                n = this.positionSource.getMaxProgress();
                            }
                            else {
                                n = Math.min((int)(g2 - this.positionSource.getStartOffset()), this.positionSource.getMaxProgress());
                            }
                            if (n < 0) {
                                continue;
                            }
                            list.add((Object)new AdBreakMarker(n, (int)adBreak.duration, adBreak.watched));
                        }
                        unmodifiableList = (List<AdBreakEntry>)list;
                    }
                    seekBar.a((List)unmodifiableList);
                    break markers;
                }
            }
            else {
                this.seekBar.a(null);
            }
        }
        this.updateProgressRange();
    }
    
    public SeekBarController(final CastSeekBar seekBar, final PositionSource positionSource) {
        super();
        this.seekBar = seekBar;
        this.updateIntervalMs = 1000L;
        this.positionSource = positionSource;
        this.updateAdBreakMarkers();
    }
}
