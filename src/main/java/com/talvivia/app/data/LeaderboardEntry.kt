/*
 * Serializable ranked row of node_id and stack; a missing country key decodes to null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    val rank: Int,
    val node_id: String,
    val country: String? = null,
    val stack: Int
)
