/*
 * Probes a reachable target and a closed one, expecting a reward and a latency for the first and
 * an unreachable result without reward for the second.
 */
package com.talvivia.app

import org.junit.Test

class ProbesJobTest : AppTest() {
    @Test fun runProbesOnReachableAndClosedTargets() {
        onboard()
        tab("Probes")
        see("Reward per probe: 500")
        see("Daily cap: 3")
        tapTag("probe probe-a")
        see("+500 STACK")
        see("Latency: ")
        tapTag("probe probe-closed")
        see("Probe unreachable or too slow — no reward")
        see("unreachable")
    }
}
