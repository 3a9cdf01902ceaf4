/*
 * Checks, without launching the activity, that a key-event reply passes through two nested
 * PlatformCallHandlers to the callback, and that PlatformCompat gives an sRGB color space, a
 * lowercased language range and a view marked important for autofill.
 */
package app.platform

import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.KeyEventCallback

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @Test
    fun keyEventReplyReachesTheCallback() {
        val seen = mutableListOf<Boolean>()
        val reply = PlatformCallHandler(0, PlatformCallHandler(0, KeyEventCallback { seen.add(it) }))
        reply.onMessage(JSONObject("""{"handled": true}"""))
        reply.onMessage(null)
        reply.onMessage(JSONObject("""{"other": true}"""))
        // A null message or one lacking handled both reach the callback as false.
        assertEquals(listOf(true, false, false), seen)
    }

    @Test
    fun platformHelpers() {
        assertTrue(PlatformCompat.getSrgbColorSpace().isSrgb)
        assertEquals("de-de", PlatformCompat.createLanguageRange("de-DE").range)
        val view = View(RuntimeEnvironment.getApplication())
        PlatformCompat.makeImportantForAutofill(view)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.importantForAutofill)
    }
}
