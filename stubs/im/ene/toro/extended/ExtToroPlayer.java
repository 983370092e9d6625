/*
 * Stand-in for Toro's ExtToroPlayer (im.ene.toro.extended), which no registry here serves:
 * a ToroPlayer that says where playback goes once its video completes.
 */
package im.ene.toro.extended;

import im.ene.toro.ToroPlayer;

public interface ExtToroPlayer extends ToroPlayer {

    /** The only target the app asks for: stay on the completed player (no auto-advance). */
    enum Target {
        THIS_PLAYER
    }

    Target getNextTarget();
}
