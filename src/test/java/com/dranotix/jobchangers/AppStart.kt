/*
 * Test helpers: they start the provider the app depends on, run a local game server that receives
 * requests, and pump the main looper while background requests finish.
 */
package com.dranotix.jobchangers

import android.os.Looper
import com.gcp.hivecore.Configuration
import com.gcp.hivecore.HiveCoreInitProvider
import gameserver.GameServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does: Robolectric makes the application but leaves the manifest's
 * providers alone, so HiveCoreInitProvider is started here, once per test.
 */
fun startApp() {
    Robolectric.setupContentProvider(HiveCoreInitProvider::class.java, "com.dranotix.jobchangers.hivecoreinitprovider")
}

/** Starts the game's server stand-in on a free port of this machine and points the app at it. */
fun startGameServer(): GameServer {
    val server = GameServer(0, GameServer.DEFAULT_DATA)
    server.start()
    // Port 0 lets the server pick a free port, which is read back here; Protocol trims the
    // trailing slash.
    Configuration.serverUrl = "http://localhost:${server.port}/"
    return server
}

/** Runs the main looper until done() holds, for the answers that other threads post to it. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Runs the tasks posted to the main looper, then sleeps 5 ms so request threads can
        // progress. It fails after 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
