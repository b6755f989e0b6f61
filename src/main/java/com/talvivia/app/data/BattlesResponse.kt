/*
 * Serializable holder of two lists, NearbyBattle entries and MyBattle entries, keyed by property
 * name.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BattlesResponse(
    val nearby: List<NearbyBattle>,
    val my_battles: List<MyBattle>,
)
