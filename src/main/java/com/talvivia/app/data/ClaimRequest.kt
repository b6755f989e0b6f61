/*
 * Serializable claim request that names one node under the node_id key.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimRequest(
    val node_id: String
)
