package com.ralvabex.mybubblz.fragment.blockedbubblz

import android.content.Context

import com.ralvabex.mybubblz.models.BlockedBubble
import com.ralvabex.mybubblz.models.Edge

import java.util.ArrayList

/**
 * The [BlockedBubblesContract] class. Through this interface the presenter commands what the view must do
 */
interface BlockedBubblesContract {

    interface View {

        /**
         * Command to delete an element from recyclerview
         */
        fun removeElementFromList(bubble: Edge<BlockedBubble>, isNeedToRemove: Boolean)

        /**
         *Shows a Snack bar message
         */
        fun showMessageInSnackBar(message: String)

        /**
         * Shows or hides the ProgressBar
         */
        fun showProgressBar(state: Boolean)

        /**
         * Shows a "No blocked bubbles" message
         */
        fun showNoBubblesMessage()

        /**
         * Shows the given list of blocked bubbles in a list view
         */
        fun showBlockedBubbles(blockedBubbles: ArrayList<Edge<BlockedBubble>>)

    }

    interface Presenter {

        /**
         * method to set the context used by the presenter
         */
        fun setContext(context: Context)

        /**
         * Method to initialize the needed view actions once the view is ready
         */
        fun viewIsReady()

        /**
         * method to unlock the bubble from which the unlock button has been pressed
         */
        fun unlockBubble(bubble: Edge<BlockedBubble>, position: Int)

        /**
         * Called when the view is destroyed. As reference with [BlockedBubblesPresenter] class
         */
        fun destroy()

    }
}
