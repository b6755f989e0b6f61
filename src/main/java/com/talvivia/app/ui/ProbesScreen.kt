/*
 * Shows the probe targets and lets the user run one probe at a time. Probes load when the screen
 * enters composition and again on Refresh. Each row combines the server's readiness for the target
 * with the local result stored under its target_id. A run button is enabled only when its target
 * can submit now and probeRunning is null, so a probe running on any target disables every button.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvivia.app.NovaViewModel
import com.talvivia.app.UiState

@Composable
fun ProbesScreen(vm: NovaViewModel, state: UiState) {
    // Keyed on Unit, so the load runs on first composition only, not on each state change.
    LaunchedEffect(Unit) { vm.loadProbes() }
    val p = state.probes
    Screen(state) {
        item { Btn("Refresh", onClick = vm::loadProbes) }
        if (p != null) {
            item {
                Column {
                    Text("Reward per probe: ${p.reward_per_probe}")
                    Text("Daily cap: ${p.daily_cap}")
                    Text("Cooldown: ${p.cooldown_sec}s")
                }
            }
            items(p.targets.size, key = { p.targets[it].target_id }) { i ->
                val t = p.targets[i]
                val r = state.probeResults[t.target_id]
                Column {
                    Text(t.label, style = MaterialTheme.typography.titleMedium)
                    Text(t.host)
                    Text(if (t.can_submit_now) "Ready" else "Next at ${t.can_submit_at ?: "?"}")
                    Button(
                        onClick = ProbeRunAction(vm, t),
                        modifier = Modifier.testTag("probe ${t.target_id}"),
                        enabled = t.can_submit_now && state.probeRunning == null,
                    ) { ProbeButtonLabel(state, t)(this) }
                    if (r != null) {
                        Text(r.latency?.let { "Latency: ${it.f(0)} ms" } ?: "unreachable")
                        Text(if (r.rewarded) "+${r.reward} STACK" else "no reward")
                    }
                }
            }
        }
    }
}
