/*
 * Groups server, wallet, dashboard, map, card, quest, battle, probe, market and status values into
 * one immutable value; since every property is a val with a default, a bare UiState() gives a
 * starting state with an empty server URL, null objects, empty collections and false flags.
 */
package com.talvivia.app

import com.talvivia.app.data.BattlesResponse
import com.talvivia.app.data.CardSpawnPoint
import com.talvivia.app.data.ClaimPreviewResponse
import com.talvivia.app.data.DashboardResponse
import com.talvivia.app.data.LeaderboardEntry
import com.talvivia.app.data.MarketListingRow
import com.talvivia.app.data.NearbyNode
import com.talvivia.app.data.NftResponse
import com.talvivia.app.data.OwnedCard
import com.talvivia.app.data.ProbesResponse
import com.talvivia.app.data.QuestsResponse
import com.talvivia.app.data.TerritoryCell

/**
 * As a data class it gets copy, which changes only the named properties and keeps the rest, and
 * equals, which compares every property. Nullable properties start as null and collections start
 * empty, so readers must handle null or empty as unset.
 */
data class UiState(
    val serverUrl: String = "",
    val walletAddress: String? = null,
    val nodeId: String? = null,
    val dashboard: DashboardResponse? = null,
    val nft: NftResponse? = null,
    val nftImageUrl: String? = null,
    val claimPreview: ClaimPreviewResponse? = null,
    val leaderboard: List<LeaderboardEntry> = emptyList(),
    val relaySharing: Boolean = false,
    val locationSharing: Boolean = false,
    val globalView: Boolean = false,
    val myLocation: Pair<Double, Double>? = null,
    val nearbyNodes: List<NearbyNode> = emptyList(),
    val territories: List<TerritoryCell> = emptyList(),
    val quests: QuestsResponse? = null,
    val cards: List<OwnedCard> = emptyList(),
    val spawns: List<CardSpawnPoint> = emptyList(),
    val spawnOpening: String? = null,
    val fuseSelection: List<String> = emptyList(),
    val battles: BattlesResponse? = null,
    val probes: ProbesResponse? = null,
    val probeRunning: String? = null,
    val probeResults: Map<String, ProbeResult> = emptyMap(),
    val marketBrowse: List<MarketListingRow> = emptyList(),
    val myListings: List<MarketListingRow> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
