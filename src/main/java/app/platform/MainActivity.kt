/*
 * Builds DeviceIdentity and FallbackStorage from this activity and the engine's messenger once the
 * superclass has configured the engine; neither object is kept here.
 */
package app.platform

import identity.DeviceIdentity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The activity that the Android host launches; each platform part registers its own channels. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        DeviceIdentity(this, flutterEngine.dartExecutor)
        FallbackStorage(this, flutterEngine.dartExecutor)
    }
}
