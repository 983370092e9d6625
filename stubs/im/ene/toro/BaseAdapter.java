/*
 * Stand-in for Toro's BaseAdapter (im.ene.toro), which no registry here serves:
 * a ToroAdapter that remembers playback positions per media id and exposes the player
 * Toro is currently driving in the RecyclerView showing this adapter.
 */
package im.ene.toro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseAdapter<VH extends ToroAdapter.ViewHolder> extends ToroAdapter<VH> {

    private final Map<String, PlaybackState> playbackStates = new LinkedHashMap<>();
    ToroPlayer lastPlayer; // kept by Toro, so getPlayer() still answers after Toro.unregister

    /** The player Toro last started for this adapter (possibly paused or released), or null. */
    public ToroPlayer getPlayer() {
        ToroPlayer player = Toro.playerOf(this);
        return player != null ? player : lastPlayer;
    }

    public void savePlaybackState(String mediaId, long position, long duration) {
        if (mediaId != null) {
            playbackStates.put(mediaId, new PlaybackState(mediaId, duration, position));
        }
    }

    public PlaybackState getPlaybackState(String mediaId) {
        return mediaId == null ? null : playbackStates.get(mediaId);
    }

    public ArrayList<PlaybackState> getPlaybackStates() {
        return new ArrayList<>(playbackStates.values());
    }
}
