/*
 * Exercises the fallback storage channel through the launched activity: it stays encrypted and
 * refuses reads and writes until enableFallback gets a Boolean fresh flag, after which values
 * survive a second launch. Also checks that all three channels answer at once and treat unknown
 * methods as not implemented.
 */
package app.platform

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun everyChannelAnswersFromTheStart() {
        val app = launch()
        assertEquals("success", app.send(STORAGE, "status").kind)
        assertEquals("success", app.send(IDENTITY, "getIdentityDiagnostics").kind)
        assertEquals("success", app.send(KEYSTORE, "keystoreDiagnostics").kind)
        for (channel in listOf(STORAGE, IDENTITY, KEYSTORE)) {
            assertEquals("notImplemented", app.send(channel, "noSuchMethod").kind)
        }
    }

    @Test
    fun statusAndEnableFallback() {
        val app = launch()
        assertEquals(mapOf("mode" to "encrypted", "hasLegacyEncryptedPrefs" to false), app.send(STORAGE, "status").value)
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "enableFallback").code)
        // A string "true" is refused; only a Boolean true enables the fallback, and refusals leave
        // the mode encrypted.
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "enableFallback", mapOf("fresh" to "true")).code)
        assertEquals("encrypted", (app.send(STORAGE, "status").value as Map<*, *>)["mode"])
        assertEquals(true, app.send(STORAGE, "enableFallback", mapOf("fresh" to true)).value)
        // Enabling again still succeeds.
        assertEquals(true, app.send(STORAGE, "enableFallback", mapOf("fresh" to true)).value)
        assertEquals("software", (app.send(STORAGE, "status").value as Map<*, *>)["mode"])
    }

    @Test
    fun legacySecurePrefsBlockTheFirstEnable() {
        // Leftover FlutterSecureStorage entries written before launch show in status and block
        // enabling, even with fresh true.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
            .edit().putString("token", "old").commit()
        val app = launch()
        assertEquals(true, (app.send(STORAGE, "status").value as Map<*, *>)["hasLegacyEncryptedPrefs"])
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "enableFallback", mapOf("fresh" to true)).code)
    }

    @Test
    fun writeReadAndDelete() {
        val app = launch()
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "write", mapOf("key" to "k", "value" to "v")).code)
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "read", mapOf("key" to "k")).code)
        app.send(STORAGE, "enableFallback", mapOf("fresh" to true))
        assertEquals(true, app.send(STORAGE, "write", mapOf("key" to "k", "value" to "v")).value)
        assertEquals("v", app.send(STORAGE, "read", mapOf("key" to "k")).value)
        // A second launch reads the value back, so it outlives the first activity.
        assertEquals("v", launch().send(STORAGE, "read", mapOf("key" to "k")).value)
        assertEquals(true, app.send(STORAGE, "delete", mapOf("key" to "k")).value)
        // Reading a deleted key succeeds with null, printed as success null; only a missing key
        // argument is an error.
        assertEquals("success null", app.send(STORAGE, "read", mapOf("key" to "k")).toString())
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "read").code)
        // The store is empty after the delete, so 200,001 characters is refused on its own, while
        // the next test stores 200,000.
        assertEquals("UNIVERSAL_STORAGE", app.send(STORAGE, "write", mapOf("key" to "k", "value" to "v".repeat(200_001))).code)
    }

    @Test
    fun theStoreFileIsCappedAtOneMebibyte() {
        val app = launch()
        app.send(STORAGE, "enableFallback", mapOf("fresh" to true))
        // Five 200,000-character values, 1,000,000 in all, fit; a sixth would make 1,200,000, past
        // 1,048,576, and is refused while the first five stay readable.
        for (i in 1..5) assertEquals(true, app.send(STORAGE, "write", mapOf("key" to "k$i", "value" to "v".repeat(200_000))).value)
        val refused = app.send(STORAGE, "write", mapOf("key" to "k6", "value" to "v".repeat(200_000)))
        assertEquals("UNIVERSAL_STORAGE", refused.code)
        assertEquals(200_000, (app.send(STORAGE, "read", mapOf("key" to "k5")).value as String).length)
    }
}
