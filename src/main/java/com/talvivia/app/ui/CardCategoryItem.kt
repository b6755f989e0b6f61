/*
 * Draws items[index] as a CardTile, and the tile's callback writes the value it passes into
 * sellingCard, which is shared with whoever built this object.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talvivia.app.data.OwnedCard

internal class CardCategoryItem(
    private val items: List<Any>,
    private val sellingCard: MutableState<OwnedCard?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if that element is not an OwnedCard.
        val card = items[index] as OwnedCard
        CardTile(card) { sellingCard.value = it }
    }
}
