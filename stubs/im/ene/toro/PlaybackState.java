/*
 * Stand-in for Toro's PlaybackState (im.ene.toro), which no registry here serves:
 * a parcelable (media id, duration, position) triple the app saves in its Bundles.
 */
package im.ene.toro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an unchangeable media id, duration and position; the parcel writes and reads these three
 * fields in that same order.
 */
public class PlaybackState implements Parcelable {

    private final String mediaId;
    private final long duration;
    private final long position;

    public PlaybackState(String mediaId, long duration, long position) {
        this.mediaId = mediaId;
        this.duration = duration;
        this.position = position;
    }

    public String getMediaId() {
        return mediaId;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeLong(duration);
        dest.writeLong(position);
    }

    public static final Creator<PlaybackState> CREATOR = new Creator<PlaybackState>() {
        @Override
        public PlaybackState createFromParcel(Parcel in) {
            String mediaId = in.readString();
            long duration = in.readLong();
            long position = in.readLong();
            return new PlaybackState(mediaId, duration, position);
        }

        @Override
        public PlaybackState[] newArray(int size) {
            return new PlaybackState[size];
        }
    };

    @Override
    public String toString() {
        return "PlaybackState{" + mediaId + ", position=" + position + ", duration=" + duration + "}";
    }
}
