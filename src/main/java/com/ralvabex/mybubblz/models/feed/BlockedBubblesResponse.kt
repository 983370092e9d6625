/*
 * Pairs the blocked-bubbles payload with an optional error list that defaults to null.
 */
package com.ralvabex.mybubblz.models.feed

import com.ralvabex.mybubblz.models.Error

data class BlockedBubblesResponse (
        val data: Data,
        val errors: List<Error>? = null
)
