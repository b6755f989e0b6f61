/*
 * Holds one NFT record decoded with kotlinx.serialization; when the JSON omits the mint fields,
 * they default to unminted and null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NftResponse(
    val name: String,
    val device: String,
    val created: Int,
    val tier: String,
    val node_id: String,
    val minted: Boolean = false,
    val mint_status: String? = null,
    val mint_address: String? = null,
    val explorer_url: String? = null,
    val metadata_url: String? = null
)
