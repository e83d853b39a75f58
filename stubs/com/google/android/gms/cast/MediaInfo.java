// Stand-in for the Google Cast SDK's MediaInfo (a device SDK no registry serves): what the app sets, parcelable as the "media" extra.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MediaInfo implements Parcelable {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private String contentId;
    private int streamType = -1;
    private String contentType;
    private MediaMetadata metadata;
    private long streamDuration = -1L;
    private JSONObject customData;

    private MediaInfo() {
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Tracks are not written: no MediaTrack carries data here. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contentId);
        out.writeInt(streamType);
        out.writeString(contentType);
        out.writeParcelable(metadata, flags);
        out.writeLong(streamDuration);
        out.writeString(customData == null ? null : customData.toString());
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            MediaInfo info = new MediaInfo();
            info.contentId = in.readString();
            info.streamType = in.readInt();
            info.contentType = in.readString();
            info.metadata = in.readParcelable(MediaMetadata.class.getClassLoader());
            info.streamDuration = in.readLong();
            String json = in.readString();
            try {
                info.customData = json == null ? null : new JSONObject(json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return info;
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public static class Builder {
        private final MediaInfo info = new MediaInfo();

        public Builder(String contentId) {
            if (contentId == null) {
                throw new IllegalArgumentException("contentID cannot be null");
            }
            info.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        /** -1 is the only negative duration accepted (an unknown or live length). */
        public Builder setStreamDuration(long duration) {
            if (duration < 0L && duration != -1L) {
                throw new IllegalArgumentException("Invalid stream duration");
            }
            info.streamDuration = duration;
            return this;
        }

        /**
         * The track list is ignored in this stub, unlike the Cast SDK's MediaInfo, which keeps the
         * tracks and returns them from getMediaTracks.
         */
        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
