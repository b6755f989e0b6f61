/*
 * Callback with no arguments that toggles this card's fuse selection in the view model by its id.
 */
package com.talvivia.app.ui

import com.talvivia.app.NovaViewModel
import com.talvivia.app.data.OwnedCard

private class CardsTabToggle(
    private val vm: NovaViewModel,
    private val card: OwnedCard,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFuseSelection(card.id)
    }
}
