package com.ralvabex.mybubblz.event

/**
 * Event posted by [com.ralvabex.mybubblz.fragment.blockedbubblz.BlockedBubblesFragment] class
 * when it is destroyed after at least one bubble has been unlocked
 */
class EventBubbleUnlocked
