/*
 * Draws the user's own listing at a lazy-list index as a cancel row that calls into the view
 * model.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvivia.app.NovaViewModel
import com.talvivia.app.data.MarketListingRow

// Row for one of the user's own listings, with a cancel action.
class MarketScreenCancelItem(
    private val items: List<Any?>,
    private val vm: NovaViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index] as MarketListingRow
        // Keyed on vm and row, so the callback is rebuilt only when either one changes.
        val onCancel = remember(vm, row) { CancelListingAction(vm, row) }
        MarketListingRowView(row, true, onCancel, "Cancel")
    }
}
