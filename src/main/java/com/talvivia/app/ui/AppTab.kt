/*
 * Defines five app tabs, each pairing an emoji icon with a label.
 */
package com.talvivia.app.ui

/** The app-level tabs. */
internal enum class AppTab(val icon: String, val label: String) {
    Home("🏠", "Home"),
    Cards("🃏", "Cards"),
    Probes("📡", "Probes"),
    Map("🗺", "Map"),
    Profile("👤", "Profile"),
}
