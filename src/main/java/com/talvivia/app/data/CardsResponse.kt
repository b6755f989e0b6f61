/*
 * Serializable response carrying a node's card list, with a count field kept alongside it.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CardsResponse(val node_id: String, val count: Int, val cards: List<OwnedCard>)
