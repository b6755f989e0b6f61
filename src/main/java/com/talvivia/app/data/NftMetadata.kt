package com.talvivia.app.data

import kotlinx.serialization.Serializable

// ──────────────────────────────────────────────────────────────
// Models
// ──────────────────────────────────────────────────────────────
@Serializable
data class NftMetadata(
    val image: String,
)
