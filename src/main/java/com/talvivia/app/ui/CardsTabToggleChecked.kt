/*
 * Callback that ignores the Boolean it receives and toggles this card's fuse selection in the view
 * model by its id.
 */
package com.talvivia.app.ui

import com.talvivia.app.NovaViewModel
import com.talvivia.app.data.OwnedCard

private class CardsTabToggleChecked(
    private val vm: NovaViewModel,
    private val card: OwnedCard,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        vm.toggleFuseSelection(card.id)
    }
}
