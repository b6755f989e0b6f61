/*
 * Serializable request body naming the node to check in, sent under the key node_id.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRequest(val node_id: String)
