/*
 * Returns 1 for a completed tier, otherwise the stored progress.
 */
package com.talvivia.app.ui

import com.talvivia.app.data.QuestTier

internal class TierProgress(private val tier: QuestTier, private val progress: Float) : () -> Float {
    override operator fun invoke(): Float = if (tier.completed) 1f else progress
}
