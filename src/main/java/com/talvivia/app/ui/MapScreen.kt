/*
 * Builds the Map tab as one lazy list inside Screen. A control block comes first, and its switches
 * and buttons call the view model directly. Rows for nearby nodes, territories, card spawns and
 * battles follow, read straight from UiState. Every list is re-read from state on each
 * recomposition, so the screen shows whatever the last refresh or load stored. The row tags "open
 * <id>", "join <id>" and "cancel <id>" are what the UI tests tap.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talvivia.app.NovaViewModel
import com.talvivia.app.UiState

/**
 * Lays out the text lines in a column that takes all the width left by weight(1f), with the button
 * pinned at the right. [tag] is passed to Btn, and the UI tests find the button by it.
 */
@Composable
private fun ActionRow(text: List<String>, label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { text.forEach { Text(it) } }
        Btn(label, tag, enabled, onClick)
    }

@Composable
private fun Header(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/** [onShareNow] asks for the location permission when needed, then calls vm.shareLocationNow(). */
@Composable
fun MapScreen(vm: NovaViewModel, state: UiState, onShareNow: () -> Unit) {
    val b = state.battles
    Screen(state) {
        item {
            Column {
                SwitchRow("Location sharing", state.locationSharing, vm::setLocationSharing)
                Btn("Share location now", onClick = onShareNow)
                // myLocation is destructured as a pair, and this line is absent until a location
                // has been shared. With f(4) the tests expect text such as 60.1699.
                state.myLocation?.let { (lat, lon) -> Text("My location: ${lat.f(4)}, ${lon.f(4)}") }
                SwitchRow("Global view", state.globalView, vm::setGlobalView)
                Btns("Nearby" to vm::refreshNearby, "Territories" to vm::refreshTerritories)
            }
        }
        items(state.nearbyNodes.size) { i ->
            val n = state.nearbyNodes[i]
            Text("${n.node_id} — ${n.distance_km.f(2)} km, ${n.tier}, ${if (n.online) "online" else "offline"}")
        }
        items(state.territories.size) { i ->
            val c = state.territories[i]
            Text("${c.cell_id} — owner ${c.owner_node_id}, ${c.distance_km.f(2)} km")
        }
        item { Btn("Card spawns", onClick = vm::loadCardSpawns) }
        items(state.spawns.size) { i ->
            val s = state.spawns[i]
            // Open is enabled only while the spawn is in range and spawnOpening is not this
            // spawn's id. A second tap therefore cannot start another open of the same spawn while
            // one is pending.
            ActionRow(
                listOf("${s.rarity} — ${s.distance_km.f(2)} km, ${s.open_cost} STACK", if (s.in_range) "in range" else "out of range"),
                "Open", "open ${s.id}", s.in_range && state.spawnOpening != s.id,
            ) { vm.openCard(s.id) }
        }
        item { Btns("Battles" to vm::loadBattles, "Create battle" to vm::createBattle) }
        // Both battle sections appear only after battles have been loaded once; until then b is
        // null and neither header is shown.
        if (b != null) {
            item { Header("Nearby battles (${b.nearby.size})") }
            items(b.nearby.size) { i ->
                val n = b.nearby[i]
                ActionRow(
                    listOf("Battle ${n.id}", "Stake ${n.stake_amount} — ${n.participant_count} players, ${n.distance_km.f(2)} km"),
                    "Join", "join ${n.id}",
                ) { vm.joinBattle(n.id) }
            }
            item { Header("My battles (${b.my_battles.size})") }
            items(b.my_battles.size) { i ->
                val m = b.my_battles[i]
                val lines = listOfNotNull(
                    "Battle ${m.id}: ${m.status}", "Stake ${m.stake_amount} — ${m.participants.size} players",
                    m.winner_node_id?.let { "Winner: $it" },
                )
                // Only a battle whose status is "open" gets a Cancel button; other statuses show
                // the same lines without one. The winner line is dropped by listOfNotNull while
                // winner_node_id is null.
                if (m.status == "open") ActionRow(lines, "Cancel", "cancel ${m.id}") { vm.cancelBattle(m.id) }
                else Column { lines.forEach { Text(it) } }
            }
        }
    }
}
