/*
 * Shows the user's blocked bubbles and lets them be unlocked, acting as the passive view that
 * BlockedBubblesPresenter drives through BlockedBubblesContract.View. The presenter is built in
 * onViewCreated and then calls back into the show and remove methods. Unlock taps go from
 * BlockedBubblesAdapter to the presenter, and the presenter answers through removeElementFromList.
 * If that last call asked for removal, onDestroy posts EventBubbleUnlocked on the default
 * EventBus.
 */
package com.ralvabex.mybubblz.fragment.blockedbubblz

import android.app.Fragment
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.ralvabex.mybubblz.R
import com.ralvabex.mybubblz.event.EventBubbleUnlocked
import com.ralvabex.mybubblz.models.BlockedBubble
import com.ralvabex.mybubblz.models.Edge

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

/**
 * Fragment to show the user the blocked bubbles. To unlock a bubble the user must unlock it using
 * the provided button.
 */
class BlockedBubblesFragment : Fragment(), BlockedBubblesContract.View {

    private lateinit var presenter: BlockedBubblesContract.Presenter
    /**
     * Assigned only inside showBlockedBubbles when the RecyclerView is found, so
     * removeElementFromList must not run before that or it throws.
     */
    private lateinit var mAdapter: BlockedBubblesAdapter

    /**
     * Kept as the Snackbar anchor, so messages can be shown without looking up the view again.
     */
    private lateinit var blockedBubblesView: View

    /**
     * Holds the flag from the most recent removeElementFromList call, and onDestroy reads it to
     * decide on posting the event.
     */
    private var isElementRemoved = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! makes a null inflater fail here rather than return a null view.
        blockedBubblesView = inflater?.inflate(R.layout.fragment_blocked_bubbles, container, false)!!
        return blockedBubblesView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = BlockedBubblesPresenter(this)
        // The context is handed over before viewIsReady, which may start loading and call back
        // into this fragment.
        presenter.setContext(activity.applicationContext)
        presenter.viewIsReady()
    }

    override fun showProgressBar(state: Boolean) {
        if (state) {
            view.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        } else {
            view.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    override fun showNoBubblesMessage() {
        view.findViewById<RecyclerView>(R.id.blockedBubblesList)?.visibility = View.GONE
        view.findViewById<AppCompatTextView>(R.id.tvNoBlockedBubbles)?.visibility = View.VISIBLE
    }

    override fun showBlockedBubbles(blockedBubbles: ArrayList<Edge<BlockedBubble>>) {
        // INVISIBLE keeps the message's layout space, unlike the GONE used for the list in
        // showNoBubblesMessage.
        view.findViewById<AppCompatTextView>(R.id.tvNoBlockedBubbles)?.visibility = View.INVISIBLE

        val bubblesList = view.findViewById<RecyclerView>(R.id.blockedBubblesList)
        if(bubblesList != null) {
            bubblesList.visibility = View.VISIBLE
            bubblesList.layoutManager = LinearLayoutManager(activity?.applicationContext)
            // A new adapter replaces the old one on each call, so mAdapter always points at the
            // adapter currently shown.
            bubblesList.adapter = BlockedBubblesAdapter(object : BlockedBubblesAdapter.OnUnlockBubbleClicked {

                override fun unlockBubble(bubble: Edge<BlockedBubble>, position: Int) {

                    presenter.unlockBubble(bubble, position)
                }
            })

            mAdapter = (bubblesList.adapter as BlockedBubblesAdapter)
            mAdapter.setBlockedBubbles(blockedBubbles)
        }
    }

    override fun showMessageInSnackBar(message: String) {
        Snackbar.make(blockedBubblesView, message, Snackbar.LENGTH_LONG).show()
    }

    override fun removeElementFromList(bubble: Edge<BlockedBubble>, isNeedToRemove: Boolean) {
        isElementRemoved = isNeedToRemove
        mAdapter.removeElement(bubble)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
        if(isElementRemoved) {
            // Only posted when the most recent removal was flagged as needed.
            EventBus.getDefault().post(EventBubbleUnlocked())
        }
    }
}
