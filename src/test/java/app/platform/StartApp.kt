/*
 * Reads the calls file on the test thread and sends each line through one launched activity, so
 * replies print in file order.
 */
package app.platform

import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.Security

/**
 * The start: runs MainActivity under Robolectric (the Android host, which installs the device
 * keystore) and plays the Dart side. Each line of the calls file (-Dcalls=PATH, else calls.txt) is
 * "channel method [JSON arguments]"; each reply is printed. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // If an AndroidKeyStore provider is already installed, addProvider leaves that one in
        // place.
        Security.addProvider(AndroidKeyStoreProvider())
        val app = launch()
        File(System.getProperty("calls") ?: "calls.txt").forEachLine { line ->
            if (line.isBlank() || line.startsWith("#")) return@forEachLine
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { JSONObject(it) }
                ?.let { json -> json.keys().asSequence().associateWith { if (json.isNull(it)) null else json.get(it) } }
            println("$line\n  -> ${app.send(parts[0], parts[1], arguments)}")
        }
    }
}
