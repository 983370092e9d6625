/*
 * Holds the user's blocked bubbles as a non-null list of Edge<BlockedBubble> entries.
 */
package com.ralvabex.mybubblz.models.feed

import com.ralvabex.mybubblz.models.BlockedBubble
import com.ralvabex.mybubblz.models.Edge
import java.util.ArrayList

data class UserBlockedBubbles(
        val edges:ArrayList<Edge<BlockedBubble>>
)
