/*
 * Stores per-router login credentials and a preferred URL scheme and port in private
 * SharedPreferences, along with two on/off settings. Each router identifier is first normalized
 * into a key suffix: "cred_"+key holds an encrypted credential and "port_"+key holds a
 * "scheme:port" string. Credentials are written as JSON, encrypted with an AES-GCM key kept in the
 * Android Keystore, and stored as "v1:iv:ciphertext" in Base64. Reading reverses these steps and
 * returns null on any failure. Every public method does nothing, or returns null or false, for a
 * blank router key.
 */
package com.belmebex.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONObject
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class RouterCredentialVault(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class SavedCredential(
        val username: String,
        val password: String,
        val updatedAtMs: Long
    )

    data class SavedPort(
        val scheme: String,
        val port: Int
    )

    /**
     * Both settings default to true until set.
     */
    fun isAutoSaveEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_SAVE, true)
    fun isSyncToCustomerEnabled(): Boolean = prefs.getBoolean(KEY_SYNC_TO_CUSTOMER, true)

    fun setAutoSaveEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SAVE, enabled).apply()
    }

    fun setSyncToCustomerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SYNC_TO_CUSTOMER, enabled).apply()
    }

    /**
     * Returns false when the key is blank, the password is empty or encryption fails, and leaves
     * any stored credential as it was. The username is trimmed, but the password is stored exactly
     * as given.
     */
    fun save(routerKey: String, username: String, password: String): Boolean {
        val key = normalizeKey(routerKey) ?: return false
        if (password.isEmpty()) return false
        val payload = JSONObject()
            .put("u", username.trim())
            .put("p", password)
            .put("ts", System.currentTimeMillis())
            .toString()
        val encrypted = encrypt(payload) ?: return false
        // apply() writes asynchronously, so true means the value is in memory, not necessarily on
        // disk.
        prefs.edit().putString("cred_" + key, encrypted).apply()
        return true
    }

    fun get(routerKey: String): SavedCredential? {
        val key = normalizeKey(routerKey) ?: return null
        val blob = prefs.getString("cred_" + key, null) ?: return null
        val plain = decrypt(blob) ?: return null
        return try {
            val obj = JSONObject(plain)
            val password = obj.optString("p", "")
            // An empty or missing password counts as no saved credential, which matches save's
            // refusal of empty passwords; this return exits get itself.
            if (password.isEmpty()) return null
            SavedCredential(
                username = obj.optString("u", ""),
                password = password,
                updatedAtMs = obj.optLong("ts", 0L)
            )
        } catch (_: Exception) {
            // JSON that fails to parse after a successful decrypt also gives null rather than
            // throwing.
            null
        }
    }

    fun delete(routerKey: String) {
        val key = normalizeKey(routerKey) ?: return
        prefs.edit().remove("cred_" + key).apply()
    }

    fun savePort(routerKey: String, scheme: String, port: Int) {
        val key = normalizeKey(routerKey) ?: return
        // Any scheme other than a case-insensitive "https" becomes "http", and the port is
        // clamped, so 0 is stored as 1 and 70000 as 65535.
        val safeScheme = if (scheme.equals("https", ignoreCase = true)) "https" else "http"
        val safePort = port.coerceIn(1, 65535)
        prefs.edit().putString("port_" + key, "$safeScheme:$safePort").apply()
    }

    fun getPort(routerKey: String): SavedPort? {
        val key = normalizeKey(routerKey) ?: return null
        val raw = prefs.getString("port_" + key, null) ?: return null
        // A stored value such as "https:8443" splits into two parts. Any other part count, or a
        // port that is not numeric, gives null, and the scheme is normalized again on read.
        val parts = raw.split(":")
        if (parts.size != 2) return null
        val port = parts[1].toIntOrNull() ?: return null
        val scheme = if (parts[0].equals("https", ignoreCase = true)) "https" else "http"
        return SavedPort(scheme, port)
    }

    /**
     * Lowercases with the root locale so the key does not depend on device language, then turns
     * every character outside a-z, 0-9, dot, underscore and hyphen into an underscore. For
     * example, " Router A1:FF " becomes "router_a1_ff", and "a:b" and "a/b" both map to "a_b".
     */
    private fun normalizeKey(routerKey: String): String? {
        val cleaned = routerKey.trim().lowercase(Locale.ROOT)
        if (cleaned.isEmpty()) return null
        return cleaned.replace(Regex("[^a-z0-9._-]"), "_")
    }

    /**
     * Returns the Keystore key under KEY_ALIAS, or generates a 256-bit AES key limited to GCM, no
     * padding, and encrypt/decrypt use. With forceRecreate the old entry is deleted first, so
     * every blob encrypted under it can no longer be decrypted. Any keystore exception returns
     * null.
     */
    private fun getOrCreateSecretKey(forceRecreate: Boolean = false): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (forceRecreate && keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS)
            }
            val existing = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
            existing?.secretKey ?: run {
                val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                val spec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                keyGen.init(spec)
                keyGen.generateKey()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun encrypt(plainText: String): String? {
        return try {
            val key = getOrCreateSecretKey() ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher creates a fresh one, which is read back and stored
            // beside the ciphertext because decrypt needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // decrypt parses this "v1:<iv>:<ciphertext>" form. NO_WRAP keeps line breaks out, and
            // the Base64 alphabet has no ':', so the three-way split is unambiguous.
            val ivPart = Base64.encodeToString(iv, Base64.NO_WRAP)
            val encPart = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            "v1:$ivPart:$encPart"
        } catch (_: Exception) {
            // Once this path succeeds, credentials saved under the replaced key make get return
            // null.
            try {
                // Retry once with a freshly created key.
                val recreated = getOrCreateSecretKey(forceRecreate = true) ?: return null
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, recreated)
                val iv = cipher.iv
                val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
                val ivPart = Base64.encodeToString(iv, Base64.NO_WRAP)
                val encPart = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                "v1:$ivPart:$encPart"
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun decrypt(blob: String): String? {
        // Blobs without the v1 prefix, or that do not split into exactly three parts, are rejected
        // before the keystore is touched.
        if (!blob.startsWith("v1:")) return null
        val parts = blob.split(":")
        if (parts.size != 3) return null
        return try {
            val key = getOrCreateSecretKey() ?: return null
            val iv = Base64.decode(parts[1], Base64.NO_WRAP)
            val data = Base64.decode(parts[2], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // GCM checks its authentication tag in doFinal, so a different key, altered data or a
            // wrong IV throws, and the method returns null instead of garbage.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(data), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "isptrace_router_vault"
        private const val KEY_ALIAS = "isptrace_router_vault_aes_key"
        private const val KEY_AUTO_SAVE = "auto_save_enabled"
        private const val KEY_SYNC_TO_CUSTOMER = "sync_to_customer_enabled"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * This must agree with the block mode and padding set in the key spec, or cipher init
         * fails.
         */
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }
}
