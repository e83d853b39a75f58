// Stand-in for the Google Cast SDK's MediaMetadata (a device SDK no registry serves): strings and images, parcelable.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the media type, strings and images and parcels all three, but putString here stores any
 * key with no check, while the Cast SDK rejects a null or empty key and a predefined key whose
 * field is not a string.
 */
public class MediaMetadata implements Parcelable {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final int mediaType;
    private final Bundle strings;
    private final List<WebImage> images;

    public MediaMetadata(int mediaType) {
        this(mediaType, new Bundle(), new ArrayList<WebImage>());
    }

    private MediaMetadata(int mediaType, Bundle strings, List<WebImage> images) {
        this.mediaType = mediaType;
        this.strings = strings;
        this.images = images;
    }

    public void putString(String key, String value) {
        strings.putString(key, value);
    }

    public String getString(String key) {
        return strings.getString(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    public void clearImages() {
        images.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mediaType);
        out.writeBundle(strings);
        out.writeTypedList(images);
    }

    public static final Creator<MediaMetadata> CREATOR = new Creator<MediaMetadata>() {
        @Override
        public MediaMetadata createFromParcel(Parcel in) {
            return new MediaMetadata(in.readInt(), in.readBundle(MediaMetadata.class.getClassLoader()),
                    in.createTypedArrayList(WebImage.CREATOR));
        }

        @Override
        public MediaMetadata[] newArray(int size) {
            return new MediaMetadata[size];
        }
    };
}
