package com.ralvabex.mybubblz.utils.asymetric;

import android.os.Parcel;
import android.os.Parcelable;

import im.ene.toro.PlaybackState;

// The video a list was playing when its screen saved its state: the item (as JSON), how far it had
// played and its position in the list
public class SavedPlayback implements Parcelable {

    public final String item;
    public final PlaybackState playbackState;
    public final int order;

    public SavedPlayback(String item, PlaybackState playbackState, int order) {
        this.item = item;
        this.playbackState = playbackState;
        this.order = order;
    }

    protected SavedPlayback(Parcel in) {
        item = in.readString();
        playbackState = in.readParcelable(PlaybackState.class.getClassLoader());
        order = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(item);
        dest.writeParcelable(playbackState, flags);
        dest.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SavedPlayback> CREATOR = new Creator<SavedPlayback>() {
        @Override
        public SavedPlayback createFromParcel(Parcel in) {
            return new SavedPlayback(in);
        }

        @Override
        public SavedPlayback[] newArray(int size) {
            return new SavedPlayback[size];
        }
    };
}
