package com.dordeza.rplayer

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Test host helpers: the stand-in server of stubs/server, started once per JVM and set as the app's
 * API and config hosts, and a wait that lets background work post back to the main looper.
 */
object StandIn {
    val dataDir: File = createTempFile("rplayer-server", "").let { it.delete(); it.mkdirs(); it }

    private val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data", dataDir.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    }

    /** Starts the server if needed and points the app at it; call before the application is created. */
    fun start(): String {
        System.setProperty("rplayer.api.host", url)
        System.setProperty("rplayer.config.host", url)
        return url
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
