/*
 * Draws one row of a fuse-selection card list, picked from items by the index the lazy list passes
 * in. The row is selected when the card's id is in state.fuseSelection. It is muted when the card
 * is still cooling down, or when it does not match the rarity and level of firstPick. A muted row
 * cannot be clicked, its checkbox is disabled and its text is dimmed. Each toggle goes to
 * vm.toggleFuseSelection, and the row shows the new selection once a later composition reads the
 * updated state.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talvivia.app.NovaViewModel
import com.talvivia.app.R
import com.talvivia.app.UiState
import com.talvivia.app.data.OwnedCard

import java.util.Locale

internal class CardsTabItemContent(
    private val items: List<OwnedCard>,
    private val state: UiState,
    private val firstPick: OwnedCard?,
    private val nowTick: MutableState<Long>,
    private val vm: NovaViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val card: OwnedCard = items[index]
        val selected: Boolean = card.id in state.fuseSelection
        // Reading nowTick.value inside the composable makes the row recompose each time the tick
        // changes, so the remaining time stays current.
        val coolingLeft: Long = cooldownLeftMs(
            card,
            nowTick.value
        )
        val cooling: Boolean = coolingLeft > 0L
        // A card that is already selected is never counted as mismatched, so it can still be
        // deselected; with no firstPick nothing is mismatched. Example: a first pick of rare level
        // 2 makes a rare level 3 card mismatched.
        val mismatched: Boolean = !selected && firstPick != null && (card.rarity != firstPick.rarity || card.level != firstPick.level)
        // Cards on cooldown or not matching the first pick can't be selected
        val muted: Boolean = cooling || mismatched
        // When muted, no clickable is added, so tapping the row does nothing.
        val rowClick: Modifier = Modifier.fillMaxWidth().then(
            if (muted) {
                Modifier
            } else {
                Modifier.clickable(onClick = { vm.toggleFuseSelection(card.id) })
            }
        )
        Row(
            rowClick.padding(vertical = 6.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // The checkbox and the row both call the same toggle, so either one flips the
            // selection.
            Checkbox(
                checked = selected,
                onCheckedChange = { _ -> vm.toggleFuseSelection(card.id) },
                enabled = !muted
            )
            Box(Modifier.padding(horizontal = 4.dp)) {
                // The lock image takes the art's place at the same 34dp size, so the row layout
                // does not shift.
                if (cooling) {
                    Image(
                        painterResource(R.drawable.card_locked_box),
                        "Cooling down",
                        Modifier.size(34.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    CardArt(card.name, 34.dp)
                }
            }
            Column(Modifier, Arrangement.Top, Alignment.Start) {
                Text(
                    card.name,
                    color = if (muted) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
                // Cooling is tested first, so a card that is both cooling and mismatched shows
                // only its cooldown text.
                val detail: String = when {
                    cooling -> "\uD83D\uDD12 Cooling down \u2014 " + formatMintCooldown(coolingLeft)
                    mismatched -> {
                        // mismatched is only true when firstPick is non-null; for example "rare"
                        // becomes "Rare".
                        val rarity: String = firstPick!!.rarity.replaceFirstChar { it.uppercase(Locale.ROOT) }
                        "Needs " + rarity + " Lvl " + firstPick.level + " to match"
                    }
                    else -> {
                        val rarity: String = card.rarity.replaceFirstChar { it.uppercase(Locale.ROOT) }
                        // Example: rarity "epic", level 3, max_level 5 gives "Epic • Lvl 3/5".
                        rarity + " \u2022 Lvl " + card.level + "/" + card.max_level
                    }
                }
                Text(
                    detail,
                    color = if (muted) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        // Only rows that are not muted get a colour by rarity.
                        rarityColor(card.rarity)
                    },
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

}
