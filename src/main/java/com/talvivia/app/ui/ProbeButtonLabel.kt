package com.talvivia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvivia.app.UiState
import com.talvivia.app.data.ProbeTarget

// Button label that shows progress while this target's probe is running.
internal class ProbeButtonLabel(
    private val state: UiState,
    private val t: ProbeTarget,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Compares with this target's id, so the other targets' buttons keep showing "Run probe"
        // while one probe runs.
        Text(if (state.probeRunning == t.target_id) "Running…" else "Run probe")
    }
}
