/*
 * Serializable payload that carries only a node id, encoded under the key node_id.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateBattleRequest(
    val node_id: String
)
