/*
 * Dispatches Flutter method-channel calls and a key-event reply to native code, choosing behavior
 * by the variant it was built with. For identity calls it holds the DeviceIdentity lock, maps each
 * method name to a DeviceIdentity operation or an ECDSA signature, and reports any exception as an
 * ANDROID_KEYSTORE error. For storage calls it holds the FallbackStorage lock, checks the mode
 * marker and argument limits, then reads, changes and rewrites the whole JSON file, reporting
 * failures as UNIVERSAL_STORAGE. As a reply handler it only forwards a handled flag to a
 * KeyEventCallback.
 */
package app.platform;

import io.flutter.plugin.common.MethodCall;

import android.util.Base64;
import android.util.Log;

import ui.KeyEventCallback;

import identity.DeviceIdentity;
import identity.DeviceIdentity.IdentityMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.LinkedHashMap;

import io.flutter.plugin.common.MethodChannel.Result;

import channels.MessageHandler;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import org.json.JSONException;
import org.json.JSONObject;

// `variant` 0 wraps a DeviceIdentity, any other value a FallbackStorage; as a reply handler the target is another handler.
public final class PlatformCallHandler implements MessageHandler, MethodCallHandler {
    /**
     * Selects the branch in onMethodCall; FallbackStorage's constructor passes 1, so its handler
     * takes the storage branch.
     */
    public final int variant;
    /**
     * Cast to a concrete type per branch; a mismatched pair of variant and target fails with
     * ClassCastException at call time, outside the error reporting.
     */
    public final Object target;

    public PlatformCallHandler(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public void onMessage(Object message) {
        // Two hops: this handler's target is another PlatformCallHandler, whose own target is the
        // KeyEventCallback that receives the result.
        final PlatformCallHandler keyEventHandler = (PlatformCallHandler) target;
        boolean handled = false;

        // A null reply, or a JSONObject whose handled field is missing or unreadable as a boolean,
        // leaves handled false, so the callback is still invoked once.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        ((KeyEventCallback) keyEventHandler.target).onKeyEventHandled(handled);
    }
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (variant) {
            case 0: {
                DeviceIdentity identity = (DeviceIdentity) target;
                // All identity calls through this handler are serialized on identity.lock, so a
                // sign cannot overlap a reenroll or restore issued here.
                synchronized (identity.lock) {
                    try {
                        // Switching on a null String throws NullPointerException, so a null method
                        // name is mapped to a placeholder that falls through to notImplemented.
                        switch (call.method == null ? "__null__" : call.method) {
                            case "keystoreDiagnostics":
                                result.success(identity.diagnostics());
                                break;
                            case "publicKey":
                                result.success(identity.publicKeyPem());
                                break;
                            case "existingPublicFingerprint":
                                result.success(identity.fingerprint());
                                break;
                            case "identityMode": {
                                IdentityMode mode = identity.currentMode();
                                // A null mode is reported as the string NONE, matching hasKey
                                // returning false for the same state.
                                result.success(mode == null ? "NONE" : mode.name());
                                break;
                            }
                            case "hasKey":
                                result.success(identity.currentMode() != null);
                                break;
                            case "startFreshDeviceCIdentity": {
                                String confirmation = call.argument("confirmation");
                                // A missing confirmation argument is passed on as an empty string,
                                // leaving DeviceIdentity to accept or reject it.
                                result.success(identity.reenroll(confirmation == null ? "" : confirmation));
                                break;
                            }
                            case "repairDeviceCSecurePrefs": {
                                String confirmation = call.argument("confirmation");
                                result.success(identity.restore(confirmation == null ? "" : confirmation));
                                break;
                            }
                            case "deleteKey":
                                // Key deletion is refused here regardless of arguments; no
                                // DeviceIdentity method is called.
                                result.error(
                                        "IDENTITY_PROTECTED",
                                        "Penghapusan identitas memerlukan alur reset lisensi resmi dari Owner",
                                        null);
                                break;
                            case "sign": {
                                String message = call.argument("message");
                                if (message == null) message = "";
                                // Length is counted in UTF-16 chars, not bytes: an empty message
                                // or one over 1024 chars is rejected before any key is touched.
                                if (message.length() == 0 || message.length() > 1024) {
                                    result.error("BAD_MESSAGE", "Invalid signing message", null);
                                    break;
                                }
                                // The mode returned by ensureIdentity(false) selects the private
                                // key, and the UTF-8 bytes of the message are signed with SHA-256
                                // ECDSA.
                                IdentityMode mode = identity.ensureIdentity(false);
                                Signature sig = Signature.getInstance("SHA256withECDSA");
                                sig.initSign(identity.privateKeyFor(mode));
                                sig.update(message.getBytes(StandardCharsets.UTF_8));
                                // NO_WRAP keeps the Base64 signature on one line with no trailing
                                // newline.
                                result.success(Base64.encodeToString(sig.sign(), Base64.NO_WRAP));
                                break;
                            }
                            default:
                                result.notImplemented();
                        }
                    } catch (Exception e) {
                        // Any failure, including keystore and signature errors, becomes one
                        // ANDROID_KEYSTORE error whose text comes from describeException.
                        Log.e("RoomSenseKeystore", "Identity " + call.method + " failed", e);
                        result.error(
                                "ANDROID_KEYSTORE",
                                "Identitas perangkat: " + DeviceIdentity.describeException(e),
                                null);
                    }
                }
                return;
            }
            default: {
                FallbackStorage storage = (FallbackStorage) target;
                // Holding storage.lock across read, modify and write keeps two channel calls from
                // each reading the same old JSON and losing one update.
                synchronized (storage.lock) {
                    try {
                        switch (call.method == null ? "__null__" : call.method) {
                            case "status": {
                                LinkedHashMap<String, Object> status = new LinkedHashMap<>();
                                // Mode comes from the marker file alone; the LinkedHashMap keeps
                                // the reply keys in the order mode, then hasLegacyEncryptedPrefs.
                                status.put("mode", storage.isFallbackEnabled() ? "software" : "encrypted");
                                status.put("hasLegacyEncryptedPrefs", storage.hasLegacyEncryptedPrefs);
                                result.success(status);
                                break;
                            }
                            case "enableFallback": {
                                    Object fresh = call.argument("fresh");
                                    // Only an actual Boolean true passes; a missing argument,
                                    // false, or a string such as "true" throws.
                                    if (!Boolean.TRUE.equals(fresh)) {
                                        throw new IllegalStateException(
                                            "Hanya instalasi baru boleh menggunakan fallback");
                                    }
                                    // Refuses to switch when the secure prefs held data at
                                    // startup, but once the marker exists this check is skipped,
                                    // so repeated enableFallback calls succeed.
                                    if (storage.hasLegacyEncryptedPrefs &&
                                        !storage.isFallbackEnabled()) {
                                        throw new IllegalStateException(
                                            "Ada data FlutterSecureStorage sebelum aplikasi mulai; fallback ditolak agar binding/token lama tidak tertimpa");
                                    }
                                    // The marker is written only when absent; isFallbackEnabled
                                    // checks file existence, never the marker bytes.
                                    if (!storage.isFallbackEnabled()) {
                                        byte[] marker = "software-v1".getBytes(StandardCharsets.UTF_8);
                                        FileOutputStream stream = null;
                                        try {
                                            stream = storage.modeFile.startWrite();
                                            stream.write(marker);
                                            storage.modeFile.finishWrite(stream);
                                        } catch (Exception e) {
                                            // failWrite drops the partial marker, so a failed
                                            // write leaves fallback disabled and the exception
                                            // becomes a UNIVERSAL_STORAGE error.
                                            if (stream != null) storage.modeFile.failWrite(stream);
                                            throw e;
                                        }
                                        Log.w(
                                            "RoomSenseKeystore",
                                            "Storage fallback enabled: app-private storage, reduced security");
                                    }
                                    result.success(true);
                                    break;
                                }
                            case "write": {
                                    if (!storage.isFallbackEnabled()) {
                                        throw new IllegalStateException("Fallback belum diaktifkan");
                                    }
                                    String key = call.argument("key");
                                    if (key == null) throw new IllegalArgumentException("key missing");
                                    String value = call.argument("value");
                                    if (value == null) throw new IllegalArgumentException("value missing");
                                    // Limits are in chars: key up to 128, value up to 200,000;
                                    // writeFallbackJson separately caps the whole serialized file
                                    // at 1 MiB, so several large values can still be rejected.
                                    if (key.length() > 128 || value.length() > 200_000) {
                                        throw new IllegalArgumentException("Invalid storage size");
                                    }
                                    JSONObject json = storage.readFallbackJson();
                                    // put replaces any existing value for the key; the full object
                                    // is then rewritten atomically.
                                    json.put(key, value);
                                    storage.writeFallbackJson(json);
                                    result.success(true);
                                    break;
                                }
                            case "read": {
                                    if (!storage.isFallbackEnabled()) {
                                        throw new IllegalStateException("Fallback belum diaktifkan");
                                    }
                                    String key = call.argument("key");
                                    if (key == null) throw new IllegalArgumentException("key missing");
                                    JSONObject json = storage.readFallbackJson();
                                    // A missing key replies null rather than an error.
                                    result.success(json.has(key) ? json.getString(key) : null);
                                    break;
                                }
                            case "delete": {
                                    if (!storage.isFallbackEnabled()) {
                                        throw new IllegalStateException("Fallback belum diaktifkan");
                                    }
                                    String key = call.argument("key");
                                    if (key == null) throw new IllegalArgumentException("key missing");
                                    JSONObject json = storage.readFallbackJson();
                                    // Removing an absent key changes nothing, yet the file is
                                    // still rewritten and true returned.
                                    json.remove(key);
                                    storage.writeFallbackJson(json);
                                    result.success(true);
                                    break;
                                }
                            default:
                                result.notImplemented();
                        }
                    } catch (Exception e) {
                        Log.e("RoomSenseKeystore", "Storage operation " + call.method + " failed", e);
                        // The message carries the exception's simple class name and text, for
                        // example IllegalArgumentException: key missing.
                        result.error(
                            "UNIVERSAL_STORAGE",
                            "Penyimpanan lokal gagal: " + e.getClass().getSimpleName() + ": " + e.getMessage(),
                            null);
                    }
                }
                return;
            }
        }
    }

}
