/*
 * Starts a probe on the view model with this target's id and host when invoked.
 */
package com.talvivia.app.ui

import com.talvivia.app.NovaViewModel
import com.talvivia.app.data.ProbeTarget

internal class ProbeRunAction(
    private val vm: NovaViewModel,
    private val t: ProbeTarget,
) : () -> Unit {
    override fun invoke() {
        vm.runProbe(t.target_id, t.host)
    }
}
