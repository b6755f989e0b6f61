package com.talvivia.app.data

import kotlinx.serialization.Serializable

// ──────────────────────────────────────────────────────────────────────────────
// BATTLES
// ──────────────────────────────────────────────────────────────────────────────

@Serializable
data class CancelBattleRequest(
    val node_id: String,
    val battle_id: String
)
