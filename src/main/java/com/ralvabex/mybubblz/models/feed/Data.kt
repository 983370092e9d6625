/*
 * Carries the non-null userBlockedBubbles field as the payload of a blocked-bubbles response.
 */
package com.ralvabex.mybubblz.models.feed

data class Data (
        val userBlockedBubbles: UserBlockedBubbles
)
