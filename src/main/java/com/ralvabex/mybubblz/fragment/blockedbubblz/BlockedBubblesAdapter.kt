package com.ralvabex.mybubblz.fragment.blockedbubblz

import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralvabex.mybubblz.R
import com.ralvabex.mybubblz.models.BlockedBubble
import com.ralvabex.mybubblz.models.Edge

import java.util.ArrayList

/**
 * Adapter for Blocked bubbles view.
 * It holds a list of [Edge] of [BlockedBubble] and uses the
 * [BlockedBubblesAdapter.OnUnlockBubbleClicked] interface to manage the onClick event of the unlock buttons
 */
class BlockedBubblesAdapter(
        private val listener: OnUnlockBubbleClicked) : RecyclerView.Adapter<BlockedBubblesAdapter.BlockedBubblesViewHolder>() {

    private val bubblesList: ArrayList<Edge<BlockedBubble>> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedBubblesViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_blocked_bubbles, parent, false)

        return BlockedBubblesViewHolder(view)
    }

    override fun onBindViewHolder(holder: BlockedBubblesViewHolder, position: Int) {
        holder.bind(bubblesList[position], listener)
    }

    fun setBlockedBubbles(blockedBubbles: ArrayList<Edge<BlockedBubble>>) {
        this.bubblesList.clear()
        this.bubblesList.addAll(blockedBubbles)
        this.notifyDataSetChanged()
    }

    override fun getItemCount() = bubblesList.size

    fun removeElement(bubble: Edge<BlockedBubble>) {
        val position = bubblesList.indexOf(bubble)
        bubblesList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, bubblesList.size)
    }

    /**
     * Adapter holder which needs a [View] to inflate and manage the list item view
     */
    class BlockedBubblesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(bubble: Edge<BlockedBubble>, listener: OnUnlockBubbleClicked): Unit? {

            // Get views and set listener or text
            itemView.findViewById<AppCompatTextView>(R.id.tvBubbleTitle)?.text = bubble.response.name
            return itemView.findViewById<AppCompatTextView>(R.id.tvBubbleUnlock)
                    ?.setOnClickListener {it.isClickable = false; listener.unlockBubble(bubble, adapterPosition)}
        }
    }

    /**
     * Interface to manage the onClick on Unlock button
     */
    interface OnUnlockBubbleClicked {

        fun unlockBubble(bubble: Edge<BlockedBubble>, position: Int)
    }
}
