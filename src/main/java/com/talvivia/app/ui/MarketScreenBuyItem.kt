/*
 * Draws the listing at a lazy-list index as a buy row wired to the shared pendingBuy state.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talvivia.app.data.MarketListingRow

// Row for another seller's listing, with a buy action.
class MarketScreenBuyItem(
    private val items: List<Any?>,
    private val pendingBuy: MutableState<MarketListingRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Fails with ClassCastException when the item at this index is not a MarketListingRow.
        val row = items[index] as MarketListingRow
        val onBuy = remember(row) { BuyListingAction(row, pendingBuy) }
        MarketListingRowView(row, false, onBuy, "Buy")
    }
}
