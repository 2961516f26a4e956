// Stand-in for androidx.security.crypto's EncryptedSharedPreferences (Google's repository is not
// reachable): string preferences whose names and values are stored AES-256-GCM encrypted under keys
// derived from the MasterKey. A name is encrypted with an IV taken from its HMAC (as SIV does), so
// it is found again; a value with a random IV, bound to its name.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    master: SecretKey
) : SharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val nameIvKey = derive(master, "name-iv")
    private val nameKey = derive(master, "name")
    private val valueKey = derive(master, "value")

    private fun name(key: String): String {
        val plain = key.toByteArray()
        val iv = hmac(nameIvKey, plain).copyOf(IV)
        return encode(iv, cipher(Cipher.ENCRYPT_MODE, nameKey, iv, null).doFinal(plain))
    }

    override fun getString(key: String, defValue: String?): String? {
        val name = name(key)
        val stored = Base64.getDecoder().decode(prefs.getString(name, null) ?: return defValue)
        val cipher = cipher(Cipher.DECRYPT_MODE, valueKey, stored.copyOf(IV), name.toByteArray())
        return String(cipher.doFinal(stored, IV, stored.size - IV))
    }

    override fun contains(key: String) = prefs.contains(name(key))

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    /**
     * Every getter other than getString, getAll and both listener calls throw
     * UnsupportedOperationException here, unlike the library, which supports all SharedPreferences
     * types and change listeners.
     */
    override fun getAll(): Map<String, *> = unused()
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = unused()
    override fun getInt(key: String, defValue: Int): Int = unused()
    override fun getLong(key: String, defValue: Long): Long = unused()
    override fun getFloat(key: String, defValue: Float): Float = unused()
    override fun getBoolean(key: String, defValue: Boolean): Boolean = unused()
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = unused()
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = unused()

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            if (value == null) return remove(key)
            val name = name(key)
            val iv = ByteArray(IV).also { random.nextBytes(it) }
            val sealed = cipher(Cipher.ENCRYPT_MODE, valueKey, iv, name.toByteArray()).doFinal(value.toByteArray())
            editor.putString(name, encode(iv, sealed))
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            editor.remove(name(key))
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        override fun commit() = editor.commit()
        override fun apply() = editor.apply()

        // Only putString, remove and clear work in this editor; the other puts throw, while the
        // library's editor stores every SharedPreferences type.
        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor = unused()
        override fun putInt(key: String, value: Int): SharedPreferences.Editor = unused()
        override fun putLong(key: String, value: Long): SharedPreferences.Editor = unused()
        override fun putFloat(key: String, value: Float): SharedPreferences.Editor = unused()
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = unused()
    }

    companion object {
        private const val IV = 12
        private val random = SecureRandom()

        /**
         * The two scheme arguments are ignored here, while the library uses them to choose its
         * Tink key templates.
         */
        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey.key)

        private fun unused(): Nothing = throw UnsupportedOperationException("only string preferences are stood in for")

        private fun hmac(key: SecretKey, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(key); doFinal(data) }

        private fun derive(master: SecretKey, label: String): SecretKey =
            SecretKeySpec(hmac(master, label.toByteArray()), "AES")

        private fun cipher(mode: Int, key: SecretKey, iv: ByteArray, aad: ByteArray?): Cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, key, GCMParameterSpec(128, iv))
                aad?.let { updateAAD(it) }
            }

        private fun encode(iv: ByteArray, sealed: ByteArray) = Base64.getEncoder().encodeToString(iv + sealed)
    }
}
