/*
 * Keeps string values for the Dart side in a single JSON object inside an AtomicFile under the
 * no-backup directory, with a separate marker file whose presence switches storage into fallback
 * mode. The constructor registers a PlatformCallHandler on a method channel, which takes the
 * shared lock and then calls these helpers for each read-modify-write.
 */
package app.platform;

import io.flutter.plugin.common.BinaryMessenger;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.ByteStreamsKt;

/** App-private file storage used as a fallback; all values are kept in one JSON object, read, written and deleted by key. */
public final class FallbackStorage {
    /**
     * Monitor that the channel handler synchronizes on, so each whole read-modify-write of the
     * JSON file runs alone.
     */
    public final Object lock;
    public final AtomicFile modeFile;
    public final AtomicFile fallbackFile;
    /**
     * Sampled once at construction: true when the prefs file named FlutterSecureStorage already
     * holds any entry; later changes to those prefs are not seen.
     */
    public final boolean hasLegacyEncryptedPrefs;

    public FallbackStorage(Context context, BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, "id.roomsense/storage");
        modeFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "rs_storage_mode_v1"));
        fallbackFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "rs_storage_fallback_v1.json"));
        lock = new Object();
        hasLegacyEncryptedPrefs = !context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
                .getAll().isEmpty();
        channel.setMethodCallHandler(new PlatformCallHandler(1, this));
    }

    public final boolean isFallbackEnabled() {
        // AtomicFile keeps a base-path-plus-.bak backup during a write, so a leftover backup also
        // counts as an existing marker.
        return modeFile.getBaseFile().exists() ||
                new File(modeFile.getBaseFile().getPath() + ".bak").exists();
    }

    public final JSONObject readFallbackJson() throws IOException, JSONException {
        if (!fallbackFile.getBaseFile().exists() &&
                !new File(fallbackFile.getBaseFile().getPath() + ".bak").exists()) {
            return new JSONObject();
        }
        byte[] bytes;
        try (FileInputStream inputStream = fallbackFile.openRead()) {
            bytes = ByteStreamsKt.readBytes(inputStream);
        }
        // The limit is 1 MiB (1024 × 1024 bytes), and the whole file has already been read into
        // memory before this check.
        if (bytes.length > 1048576) throw new IllegalStateException("Penyimpanan lokal melebihi batas");
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    public final void writeFallbackJson(JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1048576) throw new IllegalStateException("Penyimpanan lokal melebihi batas");
        FileOutputStream stream = null;
        try {
            stream = fallbackFile.startWrite();
            stream.write(bytes);
            fallbackFile.finishWrite(stream);
        } catch (Exception e) {
            // failWrite discards the partial new file and keeps the previous contents; the
            // original exception is then rethrown to the caller.
            if (stream != null) fallbackFile.failWrite(stream);
            throw e;
        }
    }

}
