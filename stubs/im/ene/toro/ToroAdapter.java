/*
 * Stand-in for Toro's ToroAdapter (im.ene.toro), which no registry here serves:
 * a RecyclerView.Adapter whose ViewHolders get bind(adapter, item) and attach/detach calls.
 */
package im.ene.toro;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ToroAdapter<VH extends ToroAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** The item bound to the row at this position (the app's adapters override it). */
    public abstract Object getItem(int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(this, itemAt(position));
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetachedFromWindow();
    }

    private Object itemAt(int position) {
        try {
            return getItem(position);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // The app's "loading" rows are null placeholders its getItem() does not guard.
            return null;
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(RecyclerView.Adapter adapter, Object item);

        public void setOnItemClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        public void setOnItemLongClickListener(View.OnLongClickListener listener) {
            itemView.setOnLongClickListener(listener);
        }

        public abstract void onAttachedToWindow();

        public abstract void onDetachedFromWindow();
    }
}
