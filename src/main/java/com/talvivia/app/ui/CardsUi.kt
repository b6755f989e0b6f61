package com.talvivia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvivia.app.NovaViewModel
import com.talvivia.app.data.MarketListingRow
import com.talvivia.app.data.OwnedCard
import java.time.Instant
import java.time.OffsetDateTime

private val artColors = listOf(Color(0xFF3949AB), Color(0xFF00897B), Color(0xFF8E24AA), Color(0xFFD84315))

/** A solid colored square with the name's first letter. */
@Composable
internal fun CardArt(name: String, size: Dp) =
    Box(Modifier.size(size).background(artColors[name.hashCode().mod(artColors.size)]), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.5f).sp)
    }

internal fun rarityColor(rarity: String): Color = when (rarity.lowercase()) {
    "rare" -> Color(0xFF4FC3F7)
    "epic" -> Color(0xFFCE93D8)
    "legendary" -> Color(0xFFFFD54F)
    else -> Color(0xFFCFD8DC)
}

/** Milliseconds until the card's mint cooldown ends; 0 when none, past, or unparseable. */
internal fun cooldownLeftMs(card: OwnedCard, now: Long): Long {
    val s = card.mint_cooldown_until ?: return 0L
    val end = runCatching { Instant.parse(s) }.recoverCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull() ?: return 0L
    return maxOf(0L, end.toEpochMilli() - now)
}

/** e.g. "9m 05s", or "2h 03m" from an hour up. */
internal fun formatMintCooldown(ms: Long): String {
    val s = (ms + 999) / 1000
    return if (s >= 3600) "%dh %02dm".format(s / 3600, s % 3600 / 60) else "%dm %02ds".format(s / 60, s % 60)
}

@Composable
private fun CardRow(name: String, rarity: String, lines: List<String>, label: String, tag: String, enabled: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        CardArt(name, 40.dp)
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(name)
            Text(rarity, color = rarityColor(rarity.substringBefore(' ')), style = MaterialTheme.typography.labelSmall)
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        Button(onClick, Modifier.testTag(tag), enabled) { Text(label) }
    }

private fun OwnedCard.grade() = "${rarity.cap()} • Lvl $level/$max_level"

/** A collection tile; "Sell" (testTag "Sell <card id>") reports the card, disabled while it is listed. */
@Composable
internal fun CardTile(card: OwnedCard, onSell: (OwnedCard) -> Unit) =
    CardRow(card.name, card.grade(), listOfNotNull(card.listed_price?.let { "Listed for $it STACK" }),
        "Sell", "Sell ${card.id}", card.listed_price == null) { onSell(card) }

/** A market listing; the button (testTag "<label> <listing id>") runs [onAction]. */
@Composable
internal fun MarketListingRowView(row: MarketListingRow, mine: Boolean, onAction: () -> Unit, label: String) =
    CardRow(row.card.name, row.card.grade(),
        listOfNotNull("${row.price} STACK", if (mine) null else "Seller: ${row.seller_node_id ?: "?"}"),
        label, "$label ${row.listing_id}", true, onAction)

internal class BuyListingAction(
    private val row: MarketListingRow,
    private val pendingBuy: MutableState<MarketListingRow?>,
) : () -> Unit {
    override fun invoke() { pendingBuy.value = row }
}

internal class CancelListingAction(private val vm: NovaViewModel, private val row: MarketListingRow) : () -> Unit {
    override fun invoke() = vm.cancelListing(row.listing_id)
}
