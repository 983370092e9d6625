/*
 * Holds one blocked bubble's id and name, either of which may be null.
 */
package com.ralvabex.mybubblz.models

data class BlockedBubble (
        val id:Int?,
        val name:String?
)
