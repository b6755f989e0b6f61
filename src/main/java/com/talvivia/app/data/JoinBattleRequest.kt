/*
 * Serializable pair of node_id and battle_id; the snake_case property names become the serialized
 * keys unchanged.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinBattleRequest(
    val node_id: String,
    val battle_id: String
)
