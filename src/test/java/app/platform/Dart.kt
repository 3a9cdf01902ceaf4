/*
 * Test helpers: launch runs MainActivity through Robolectric's full setup, and send pushes a
 * method call through the engine's messenger and records whichever result callback fires as a
 * Reply. The constants name the app's three channels.
 */
package app.platform

import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.robolectric.Robolectric

/** One reply to a method call, as the Dart side gets it. */
class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
    /**
     * Values go through JSONObject.wrap first, so null prints as success null and the string v as
     * success "v", quoted.
     */
    override fun toString() = when (kind) {
        "success" -> "success " + JSONObject.wrap(value).let { if (it is String) JSONObject.quote(it) else it.toString() }
        "error" -> "error $code: $message"
        else -> kind
    }
}

/** Starts the app the way the Android host does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The Dart side's part: sends a method call on one of the app's channels. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
    var reply: Reply? = null
    flutterEngine.dartExecutor.send(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply("success", result) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = Reply("error", code = errorCode, message = errorMessage) }
        override fun notImplemented() { reply = Reply("notImplemented") }
    })
    // Assumes the messenger answers before send returns; a reply delivered later would leave reply
    // null and throw here.
    return reply!!
}

const val STORAGE = "id.roomsense/storage"
const val IDENTITY = "id.roomsense/device_identity"
const val KEYSTORE = "id.roomsense/keystore"
