// Stand-in for the Flutter engine: it holds the messenger that the app's channels use.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /**
     * Ignores context; Flutter's engine starts its native runtime with it.
     */
    public FlutterEngine(Context context) {
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }
}
