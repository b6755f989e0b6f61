/*
 * Serializable quest payload: node id, completed count and a Quest list; property names serve as
 * keys.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestsResponse(
    val node_id: String,
    val quests_completed: Int,
    val quests: List<Quest>
)
