/*
 * Runs as a one-off test. It saves the in-process backend's URL through the Profile tab and waits
 * for the confirmation, then switches to Home and prints every text node on screen.
 */
package com.talvivia.app

import org.junit.Test

/**
 * The start (mvn -Pstart test; the normal test run leaves it out): launches MainActivity against
 * the backend stand-in, points it there through the Server URL setting and prints the first screen.
 */
class AppStart : AppTest() {
    @Test fun start() {
        println("Backend stand-in at ${backend.url}")
        tab("Profile")
        type("Server URL", backend.url)
        tap("Save")
        see("Server URL saved")
        tab("Home")
        println("The first screen (Home) shows:")
        texts().forEach { println("  $it") }
    }
}
