/*
 * Holds a node id and two card ids, serializable with kotlinx.serialization.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FuseCardsRequest(val node_id: String, val card_id_a: String, val card_id_b: String)
