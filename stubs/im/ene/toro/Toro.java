/*
 * Stand-in for Toro's Toro (im.ene.toro), which no registry here serves:
 * register/unregister RecyclerViews; after layouts and when scrolling settles, the first
 * visible ToroPlayer (by adapter position) that wants to play is started and the
 * previously playing one paused.
 */
package im.ene.toro;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Registration per RecyclerView in a static map. Each registration posts itself after a
 * layout change or an idle scroll. It then starts the holder with the lowest play order that wants
 * to play (negative orders rank after all others), pauses the previous player, and copies the
 * result to a BaseAdapter's lastPlayer. Scrolling pauses a player that stops wanting to play.
 * unregister releases the current player and every attached player holder.
 */
public final class Toro {

    private static final Map<RecyclerView, Registration> REGISTRATIONS = new HashMap<>();

    private Toro() {
    }

    public static void register(RecyclerView view) {
        if (view == null || REGISTRATIONS.containsKey(view)) {
            return;
        }
        Registration registration = new Registration(view);
        REGISTRATIONS.put(view, registration);
        view.addOnScrollListener(registration);
        view.addOnLayoutChangeListener(registration);
        registration.schedule();
    }

    public static void unregister(RecyclerView view) {
        if (view == null) {
            return;
        }
        Registration registration = REGISTRATIONS.remove(view);
        if (registration == null) {
            return;
        }
        view.removeOnScrollListener(registration);
        view.removeOnLayoutChangeListener(registration);
        view.removeCallbacks(registration);
        for (int i = 0; i < view.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
            if (holder instanceof ToroPlayer) {
                ((ToroPlayer) holder).release();
            }
        }
        if (registration.current != null) {
            registration.current.release();
            registration.current = null;
        }
    }

    /** Used by BaseAdapter.getPlayer(). */
    static ToroPlayer playerOf(RecyclerView.Adapter adapter) {
        for (Registration registration : REGISTRATIONS.values()) {
            if (registration.view.getAdapter() == adapter && registration.current != null) {
                return registration.current;
            }
        }
        return null;
    }

    private static final class Registration extends RecyclerView.OnScrollListener
            implements View.OnLayoutChangeListener, Runnable {

        final RecyclerView view;
        ToroPlayer current;

        Registration(RecyclerView view) {
            this.view = view;
        }

        void schedule() {
            view.removeCallbacks(this);
            view.post(this);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                schedule();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Stop a player as soon as it scrolls out of sight; the next one starts when idle.
            if (current != null && current.isPlaying() && !current.wantsToPlay()) {
                current.pause();
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            schedule();
        }

        @Override
        public void run() {
            if (REGISTRATIONS.get(view) != this) {
                return;
            }
            ToroPlayer chosen = null;
            int chosenOrder = Integer.MAX_VALUE;
            for (int i = 0; i < view.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
                if (!(holder instanceof ToroPlayer)) {
                    continue;
                }
                ToroPlayer player = (ToroPlayer) holder;
                int order = player.getPlayOrder();
                if (order < 0) {
                    order = Integer.MAX_VALUE - 1;
                }
                if (order < chosenOrder && player.wantsToPlay()) {
                    chosen = player;
                    chosenOrder = order;
                }
            }
            if (current != null && current != chosen) {
                current.pause();
                if (current instanceof RecyclerView.ViewHolder
                        && ((RecyclerView.ViewHolder) current).itemView.getParent() != view) {
                    current = null;
                }
            }
            if (chosen != null) {
                current = chosen;
                chosen.start();
            }
            if (view.getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) view.getAdapter()).lastPlayer = current;
            }
        }
    }
}
