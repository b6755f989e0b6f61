/*
 * Serializable request holding only a node id, encoded under the key node_id.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UnlockReferralRequest(val node_id: String)
