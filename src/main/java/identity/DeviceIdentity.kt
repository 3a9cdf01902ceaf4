/*
 * Keeps one P-256 signing identity per install. It is either a keystore key under a fixed alias
 * or, when hardware generation fails, a software pair kept in an app-private no-backup file.
 * Flutter reaches it through a MethodChannel whose handler runs each request under `lock` and
 * turns exceptions into error codes built by describeException. A second channel is given to
 * PlatformCallHandler together with this instance. A stored file wins over the keystore alias in
 * both ensureIdentity and currentMode, and each read re-parses the file and re-checks the pair
 * with verifyKeyPair.
 */
package identity

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import app.platform.PlatformCallHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

internal class DeviceIdentity(private val context: Context, messenger: BinaryMessenger) {
    /**
     * Written first in the identity file, then the version int 1; a file whose header differs in
     * either value is rejected on read.
     */
    private val formatMagic = 0x52534944 // RSID
    /**
     * The alias and the file name below share a suffix; renaming either hides the existing
     * identity, so currentMode reports none and ensureIdentity(true) creates a fresh one.
     */
    private val keyAlias = "roomsense.device.p256.v07"
    /**
     * AtomicFile commits a write only on finishWrite, and noBackupFilesDir keeps the file out of
     * automatic backups.
     */
    private val identityFile = AtomicFile(File(context.noBackupFilesDir, "rs_identity_p256_v07.dat"))
    /**
     * Monitor held by the identity channel handler for every call; as a plain Java field, code
     * outside this class can synchronize on the same object.
     */
    @JvmField val lock = Any()

    init {
        MethodChannel(messenger, "id.roomsense/device_identity").setMethodCallHandler { call, result ->
            try {
                synchronized(lock) {
                    // getStatus reports a null fingerprint instead of failing when no identity
                    // exists, while getPublicKey creates one if needed; a missing confirm argument
                    // becomes an empty string, which restore and reenroll reject.
                    when (call.method) {
                        "getStatus" -> result.success(
                            mapOf(
                                "exists" to (currentMode() != null),
                                "hardwareBacked" to (currentMode() == IdentityMode.HARDWARE),
                                "fingerprint" to runCatching { fingerprint() }.getOrNull()
                            )
                        )

                        "getPublicKey" -> result.success(
                            mapOf("publicKeyPem" to publicKeyPem())
                        )

                        "restoreClinicalSession" -> result.success(mapOf("fingerprint" to restore(call.argument<String>("confirm") ?: "")))
                        "renewClinicalSession" -> result.success(mapOf("fingerprint" to reenroll(call.argument<String>("confirm") ?: "")))
                        "getIdentityDiagnostics" -> result.success(diagnostics())
                        else -> result.notImplemented()
                    }
                }
            } catch (error: Exception) {
                // Every exception, including failed require and check calls, becomes an error
                // whose code carries the cause chain text, for example
                // "E_IDENTITAS:IllegalStateException: ... | penyebab: ProviderException: ...".
                result.error(
                    "E_IDENTITAS:${describeException(error)}",
                    null,
                    null)
            }
        }
        // The handler receives this instance, so it can reach lock and the public methods.
        MethodChannel(messenger, "id.roomsense/keystore").setMethodCallHandler(PlatformCallHandler(0, this))
    }

    /**
     * HARDWARE means a key under keyAlias in AndroidKeyStore; SOFTWARE means the pair parsed from
     * identityFile.
     */
    enum class IdentityMode {
        HARDWARE,
        SOFTWARE
    }

    fun ensureIdentity(allowCreate: Boolean): IdentityMode {
        if (hasStoredIdentity()) {
            // Parsing and verifying here makes a corrupt file throw instead of being passed over
            // for a keystore key or a new pair.
            readStoredIdentity()
            return IdentityMode.SOFTWARE
        }
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(keyAlias)) return IdentityMode.HARDWARE
        if (!allowCreate) throw IllegalStateException("Identitas tidak ditemukan; diperlukan aktivasi/pairing baru")

        try {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            )
            // Signing-only EC key restricted to SHA-256 digests, usable without user
            // authentication, which matches the SHA256withECDSA checks elsewhere.
            val spec = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
            generator.initialize(spec)
            // The returned pair is dropped; later calls find the key again by alias.
            generator.generateKeyPair()
            return IdentityMode.HARDWARE
        } catch (cause: Exception) {
            // If generation failed after the alias appeared, falling back would leave two
            // identities; throwing keeps the alias, so currentMode then reports HARDWARE.
            val partialKeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (partialKeyStore.containsAlias(keyAlias)) {
                throw IllegalStateException("Keystore membuat alias namun gagal menyelesaikan operasi; identitas dipertahankan", cause)
            }
            Log.w(
                "NimbusKeystore",
                "EC hardware key generation failed; using app-private software P-256 (NEW DEVICE ONLY): ${cause.javaClass.simpleName}"
            )
            // Try every non-keystore provider until one yields a working P-256 pair
            var lastFailure: Exception? = null
            for (softwareProvider in Security.getProviders()) {
                if (softwareProvider.name.indexOf("AndroidKeyStore", ignoreCase = true) >= 0) continue
                // A provider that lacks EC, rejects the curve or fails the sign/verify self-test
                // is skipped, and only the last such failure becomes the cause if none succeeds.
                val pair = try {
                    KeyPairGenerator.getInstance("EC", softwareProvider).apply {
                        initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
                    }.generateKeyPair().also { verifyKeyPair(it) }
                } catch (failure: Exception) {
                    lastFailure = failure
                    continue
                }
                // File layout is big-endian ints: magic, version, private length, PKCS#8 bytes,
                // public length, X.509 bytes, so the size is 16 plus both encodings. A null
                // encoding throws outside the per-provider catch and ends the method.
                val memory = ByteArrayOutputStream()
                DataOutputStream(memory).use { data ->
                    val privateEncoded = pair.private.encoded ?: throw IllegalStateException("Private key tidak dapat disimpan")
                    val publicEncoded = pair.public.encoded ?: throw IllegalStateException("Public key tidak dapat disimpan")
                    data.writeInt(formatMagic)
                    data.writeInt(1)
                    data.writeInt(privateEncoded.size)
                    data.write(privateEncoded)
                    data.writeInt(publicEncoded.size)
                    data.write(publicEncoded)
                }
                val bytes = memory.toByteArray()
                var stream: FileOutputStream? = null
                // failWrite discards the unfinished write so any earlier committed content stays,
                // then the error propagates without trying further providers.
                try {
                    stream = identityFile.startWrite()
                    stream.write(bytes)
                    identityFile.finishWrite(stream)
                } catch (failure: Exception) {
                    if (stream != null) {
                        identityFile.failWrite(stream)
                    }
                    throw failure
                }
                // Reads the committed file back through the same parser, so a pair that cannot
                // round-trip fails now rather than at first use.
                if (!MessageDigest.isEqual(pair.public.encoded, readStoredIdentity().public.encoded)) {
                    throw IllegalStateException("Verifikasi penyimpanan identitas gagal")
                }
                return IdentityMode.SOFTWARE
            }
            throw IllegalStateException("Provider EC P-256 software tidak tersedia", lastFailure)
        }
    }

    /**
     * Same precedence as ensureIdentity but never creates anything; null means neither a file nor
     * the alias exists, and a corrupt file throws.
     */
    fun currentMode(): IdentityMode? {
        if (hasStoredIdentity()) {
            readStoredIdentity()
            return IdentityMode.SOFTWARE
        }
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return if (keyStore.containsAlias(keyAlias)) IdentityMode.HARDWARE else null
    }

    fun fingerprint(): String {
        val mode = currentMode() ?: throw IllegalStateException("Identitas perangkat belum ada")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(publicKeyFor(mode).encoded)
        // SHA-256 of the X.509 public key as 64 lowercase hex characters; masking maps byte -1 to
        // 255, formatted "ff".
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * A leftover ".bak" sibling also counts, since AtomicFile.openRead falls back to it when
     * present.
     */
    private fun hasStoredIdentity(): Boolean {
        val base = identityFile.baseFile
        val backup = File(base.path + ".bak")
        return base.exists() || backup.exists()
    }

    /**
     * Each probe has its own try, so one failure shows up as text in the map instead of failing
     * the whole call; the note keys off the mode string "SOFTWARE".
     */
    fun diagnostics(): Map<String, Any> {
        val alias = try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(keyAlias)) "ADA" else "BELUM ADA"
        } catch (error: Exception) {
            "GAGAL_DIPERIKSA: ${error.javaClass.simpleName}"
        }
        val software = try {
            if (hasStoredIdentity()) {
                readStoredIdentity()
                "ADA"
            } else "BELUM ADA"
        } catch (error: Exception) {
            "TIDAK_VALID: ${error.javaClass.simpleName}"
        }
        val mode = try {
            currentMode()?.name ?: "BELUM DIBUAT"
        } catch (error: Exception) {
            "GAGAL_DIPERIKSA"
        }

        return mapOf(
            "androidApi" to Build.VERSION.SDK_INT,
            "androidRelease" to Build.VERSION.RELEASE,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "identityAliasExists" to alias,
            "softwareIdentityExists" to software,
            "identityMode" to mode,
            "securityNote" to if (mode == "SOFTWARE") "App-private, TIDAK hardware-backed" else "AndroidKeyStore bila tersedia"
        )
    }

    /**
     * The HARDWARE branch returns a keystore handle, and throws if the alias holds no private key;
     * the SOFTWARE branch re-reads and re-verifies the file on every call.
     */
    fun privateKeyFor(mode: IdentityMode): PrivateKey = when (mode) {
        IdentityMode.HARDWARE -> KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .getKey(keyAlias, null) as? PrivateKey
            ?: throw IllegalStateException("Private key AndroidKeyStore tidak tersedia")
        IdentityMode.SOFTWARE -> readStoredIdentity().private
    }

    /**
     * The keystore stores a certificate for the generated key, and the public key is taken from
     * it.
     */
    fun publicKeyFor(mode: IdentityMode): PublicKey = when (mode) {
        IdentityMode.HARDWARE -> KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .getCertificate(keyAlias)
            ?.publicKey
            ?: throw IllegalStateException("Public key AndroidKeyStore tidak tersedia")
        IdentityMode.SOFTWARE -> readStoredIdentity().public
    }

    /**
     * Creates an identity if none exists. The Base64 text stays on one line (NO_WRAP) between the
     * PEM markers rather than being split into 64-character lines.
     */
    fun publicKeyPem(): String {
        val mode = ensureIdentity(true)
        val encoded = Base64.encodeToString(publicKeyFor(mode).encoded, Base64.NO_WRAP)
        return "-----BEGIN PUBLIC KEY-----\n$encoded\n-----END PUBLIC KEY-----\n"
    }


    /**
     * Order: exact confirm literal, fingerprint (throws without an identity), a non-empty
     * preferences file, a synchronous commit of the clear, then a second fingerprint that must
     * equal the first, which is returned.
     */
    fun restore(confirm: String): String {
        require(confirm == "PULIHKAN-C") { "Konfirmasi Device C tidak cocok" }
        val fingerprint = fingerprint()
        val storage = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
        if (storage.all.isEmpty()) {
            throw IllegalStateException(
                "FlutterSecureStorage kosong; tidak ada yang dihapus")
        }
        check(storage.edit().clear().commit()) {
            "Gagal memperbaiki FlutterSecureStorage"
        }
        check(fingerprint == fingerprint()) {
            "Fingerprint berubah; hentikan pemulihan"
        }
        return fingerprint
    }

    /**
     * Loads the whole file into memory before parsing; a header mismatch on the magic skips
     * reading the version.
     */
    private fun readStoredIdentity(): KeyPair {
        identityFile.openRead().use { raw ->
            DataInputStream(ByteArrayInputStream(raw.readBytes())).use { stream ->
                if (stream.readInt() != formatMagic || stream.readInt() != 1) {
                    throw IllegalStateException("Format identitas lokal tidak dikenal")
                }
                val privateLength = stream.readInt()
                // Bounds each length to 1..8192 so a corrupt value cannot force a huge allocation;
                // readFully throws EOFException on a truncated file.
                check(privateLength in 1..1024 * 8) { "Panjang private key tidak valid" }
                val privateBytes = ByteArray(privateLength).also(stream::readFully)
                val publicLength = stream.readInt()
                check(publicLength in 1..1024 * 8) { "Panjang public key tidak valid" }
                val publicBytes = ByteArray(publicLength).also(stream::readFully)
                // ByteArrayInputStream.available() is the exact remaining count, so any trailing
                // bytes are rejected.
                if (stream.available() != 0) throw IllegalStateException("Data identitas tambahan tidak dikenal")

                val factory = KeyFactory.getInstance("EC")
                val pair = KeyPair(
                    factory.generatePublic(X509EncodedKeySpec(publicBytes)),
                    factory.generatePrivate(PKCS8EncodedKeySpec(privateBytes))
                )
                verifyKeyPair(pair)
                return pair
            }
        }
    }


    /**
     * Allowed only when no identity exists; it needs a non-empty preferences file, clears it with
     * commit, creates an identity (keystore first, software fallback) and returns its new
     * fingerprint.
     */
    fun reenroll(confirm: String): String {
        require(confirm == "DAFTAR-ULANG-C") { "Konfirmasi Device C tidak cocok" }
        check(currentMode() == null) {
            "Identitas lama masih ada; jangan membuat identitas pengganti"
        }
        val storage = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
        if (storage.all.isEmpty()) {
            throw IllegalStateException(
                "FlutterSecureStorage kosong; tidak ada yang dipulihkan")
        }
        check(storage.edit().clear().commit()) {
            "Gagal menyimpan pemulihan Device C"
        }
        ensureIdentity(true)
        return fingerprint()
    }

    companion object {
        /**
         * Walks at most 5 causes, ending early at a null cause; each message has newlines replaced
         * and is cut to 200 characters, so a 7-level chain yields 5 segments.
         */
        @JvmStatic fun describeException(error: Exception): String =
            generateSequence(error as Throwable?) { it.cause }
                .take(5)
                .joinToString(" | penyebab: ") { item ->
                    val message = item.message?.replace('\n', ' ')?.take(200) ?: "tanpa detail"
                    "${item.javaClass.simpleName}: $message"
                }

        /**
         * Signs a fixed sample with the private key and verifies it with the public key; a
         * mismatch throws IllegalStateException, and JCA errors propagate unchanged.
         */
        fun verifyKeyPair(pair: KeyPair) {
            val sample = "Nimbus-identity-v07-test".toByteArray()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(pair.private)
                update(sample)
                sign()
            }
            val valid = Signature.getInstance("SHA256withECDSA").run {
                initVerify(pair.public)
                update(sample)
                verify(signature)
            }
            check(valid) { "Pasangan kunci EC tidak cocok" }
        }
    }
}
