/*
 * Serializable reward payload pairing a node id with integer stack and reputation values.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RewardsResponse(
    val node_id: String,
    val stack: Int,
    val reputation: Int
)
