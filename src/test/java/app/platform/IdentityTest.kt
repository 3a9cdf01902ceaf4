/*
 * Drives the identity and keystore channels through the launched activity, checking when an
 * identity key is created, how the hardware and software paths differ, and which destructive or
 * malformed calls are refused. Each test starts from an empty keystore provider, while a second
 * launch within one test sees the files the first left. Several checks look only at an error
 * code's prefix.
 */
package app.platform

import android.content.Context
import android.util.Base64
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val identityFile get() = File(context.noBackupFilesDir, "rs_identity_p256_v07.dat")

    /**
     * Runs before every test; a new provider object means a new, empty key map, so no key carries
     * over between tests.
     */
    @Before
    fun installDeviceKeystore() = installKeystore(AndroidKeyStoreProvider())

    private fun installKeystore(provider: AndroidKeyStoreProvider) {
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // installed, so the old one must go first.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(provider)
    }

    private fun securePrefs() = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

    private fun publicKey(pem: String): PublicKey {
        // Needs the exact header and footer lines, newlines included; otherwise the leftover
        // dashes make decoding or key parsing fail.
        val body = pem.removePrefix("-----BEGIN PUBLIC KEY-----\n").removeSuffix("\n-----END PUBLIC KEY-----\n")
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)))
    }

    /**
     * Two lowercase hex digits per byte, negative ones included: -1 gives ff, 10 gives 0a, so a
     * 32-byte SHA-256 digest yields 64 characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun publicKeyIsCreatedOnFirstUseAndStays() {
        val app = launch()
        // The first getPublicKey creates the key, and its map reply must carry the same PEM the
        // keystore channel returns.
        val pem = (app.send(IDENTITY, "getPublicKey").value as Map<*, *>)["publicKeyPem"] as String
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n"))
        assertEquals(pem, app.send(KEYSTORE, "publicKey").value)
        assertEquals("HARDWARE", app.send(KEYSTORE, "identityMode").value)
        assertFalse(identityFile.exists())
    }

    @Test
    fun softwarePairWhenTheKeystoreCannotGenerate() {
        installKeystore(object : AndroidKeyStoreProvider() {
            // With the provider's EC generator removed, the app must fall back to a software pair
            // kept in the identity file.
            init { removeService(getService("KeyPairGenerator", "EC")) }
        })
        val app = launch()
        val pem = app.send(KEYSTORE, "publicKey").value as String
        assertEquals("SOFTWARE", app.send(KEYSTORE, "identityMode").value)
        assertTrue(identityFile.exists())
        // A second launch must read that file back and give the same key, not create another.
        assertEquals(pem, launch().send(KEYSTORE, "publicKey").value)
    }

    @Test
    fun statusBeforeAndAfter() {
        val app = launch()
        assertEquals(mapOf("exists" to false, "hardwareBacked" to false, "fingerprint" to null), app.send(IDENTITY, "getStatus").value)
        assertEquals(false, app.send(KEYSTORE, "hasKey").value)
        assertEquals("NONE", app.send(KEYSTORE, "identityMode").value)
        app.send(KEYSTORE, "publicKey")
        val status = app.send(IDENTITY, "getStatus").value as Map<*, *>
        assertEquals(true, status["exists"])
        assertEquals(true, status["hardwareBacked"])
        assertEquals(true, app.send(KEYSTORE, "hasKey").value)
    }

    @Test
    fun fingerprintIsTheSha256OfThePublicKey() {
        val app = launch()
        // Asking for the fingerprint before a key exists is an error, not a reason to create one.
        assertEquals("ANDROID_KEYSTORE", app.send(KEYSTORE, "existingPublicFingerprint").code)
        val key = publicKey(app.send(KEYSTORE, "publicKey").value as String)
        val fingerprint = app.send(KEYSTORE, "existingPublicFingerprint").value as String
        // Lowercase hex SHA-256 over encoded, which for an EC public key is its X.509
        // SubjectPublicKeyInfo bytes.
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(key.encoded)), fingerprint)
        assertEquals(64, fingerprint.length)
        assertEquals(fingerprint, (app.send(IDENTITY, "getStatus").value as Map<*, *>)["fingerprint"])
    }

    @Test
    fun signVerifiesWithThePublicKey() {
        val app = launch()
        assertEquals("ANDROID_KEYSTORE", app.send(KEYSTORE, "sign", mapOf("message" to "halo")).code)
        val key = publicKey(app.send(KEYSTORE, "publicKey").value as String)
        val message = "Ruang 3 – suhu 21°"
        val signature = app.send(KEYSTORE, "sign", mapOf("message" to message)).value as String
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(message.toByteArray()) }
        // The reply is Base64 without line breaks, holding the DER signature form that Java's
        // SHA256withECDSA verifies.
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)))
        assertEquals("BAD_MESSAGE", app.send(KEYSTORE, "sign").code)
        assertEquals("BAD_MESSAGE", app.send(KEYSTORE, "sign", mapOf("message" to "x".repeat(1025))).code)
    }

    @Test
    fun deleteKeyIsRefused() {
        val app = launch()
        val key = app.send(KEYSTORE, "publicKey").value
        assertEquals("IDENTITY_PROTECTED", app.send(KEYSTORE, "deleteKey").code)
        assertEquals(key, app.send(KEYSTORE, "publicKey").value)
    }

    @Test
    fun diagnostics() {
        val app = launch()
        assertEquals("BELUM DIBUAT", (app.send(IDENTITY, "getIdentityDiagnostics").value as Map<*, *>)["identityMode"])
        app.send(KEYSTORE, "publicKey")
        val report = app.send(KEYSTORE, "keystoreDiagnostics").value as Map<*, *>
        assertEquals("HARDWARE", report["identityMode"])
        assertEquals("ADA", report["identityAliasExists"])
        assertEquals("BELUM ADA", report["softwareIdentityExists"])
    }

    @Test
    fun restoreClearsSecurePrefsAndKeepsTheKey() {
        val app = launch()
        app.send(KEYSTORE, "publicKey")
        val fingerprint = app.send(KEYSTORE, "existingPublicFingerprint").value
        // The keystore channel's repair call is refused even with the phrase; only the identity
        // channel's restore below clears the preferences.
        assertTrue(app.send(KEYSTORE, "repairDeviceCSecurePrefs", mapOf("confirmation" to "PULIHKAN-C")).code!!.startsWith("ANDROID_KEYSTORE"))
        securePrefs().edit().putString("binding", "b").commit()
        assertTrue(app.send(IDENTITY, "restoreClinicalSession", mapOf("confirm" to "salah")).code!!.startsWith("E_IDENTITAS"))
        // The right phrase keeps the key, returns its unchanged fingerprint and empties every
        // secure preference.
        assertEquals(mapOf("fingerprint" to fingerprint), app.send(IDENTITY, "restoreClinicalSession", mapOf("confirm" to "PULIHKAN-C")).value)
        assertTrue(securePrefs().all.isEmpty())
    }

    @Test
    fun reenrollOnlyWithoutAnIdentity() {
        val app = launch()
        assertTrue(app.send(IDENTITY, "renewClinicalSession", mapOf("confirm" to "DAFTAR-ULANG-C")).code!!.startsWith("E_IDENTITAS"))
        securePrefs().edit().putString("binding", "b").commit()
        assertEquals("ANDROID_KEYSTORE", app.send(KEYSTORE, "startFreshDeviceCIdentity", mapOf("confirmation" to "salah")).code)
        // The right phrase creates a key when none exists, returns its fingerprint and clears the
        // preferences.
        val fingerprint = app.send(KEYSTORE, "startFreshDeviceCIdentity", mapOf("confirmation" to "DAFTAR-ULANG-C")).value
        assertEquals(fingerprint, app.send(KEYSTORE, "existingPublicFingerprint").value)
        assertTrue(securePrefs().all.isEmpty())
        securePrefs().edit().putString("binding", "b").commit()
        // Once a key exists, renewal is refused even with a binding present, and the key stays the
        // same.
        assertNotEquals("success", app.send(IDENTITY, "renewClinicalSession", mapOf("confirm" to "DAFTAR-ULANG-C")).kind)
        assertEquals(fingerprint, app.send(KEYSTORE, "existingPublicFingerprint").value)
    }

    @Test
    fun aDamagedIdentityFileIsRefusedNotReplaced() {
        val damaged = byteArrayOf(1, 2, 3, 4)
        // Written before launch, so the damaged file is present while the EC generator is still
        // available.
        identityFile.writeBytes(damaged)
        val app = launch()
        assertEquals("error", app.send(IDENTITY, "getPublicKey").kind)
        assertEquals("ANDROID_KEYSTORE", app.send(KEYSTORE, "sign", mapOf("message" to "halo")).code)
        // The file is left as written and no fresh key takes its place; diagnostics report
        // TIDAK_VALID with the exception's class name.
        assertArrayEquals(damaged, identityFile.readBytes())
        assertEquals("TIDAK_VALID: IllegalStateException", (app.send(KEYSTORE, "keystoreDiagnostics").value as Map<*, *>)["softwareIdentityExists"])
    }
}
