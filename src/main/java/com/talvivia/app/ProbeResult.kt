package com.talvivia.app

/** The outcome of one probe run, kept per target in UiState.probeResults. */
data class ProbeResult(
    val latency: Double?,
    val plausible: Boolean,
    val rewarded: Boolean,
    val reward: Int,
)
