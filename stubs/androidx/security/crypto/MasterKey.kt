// Stand-in for androidx.security.crypto's MasterKey (Google's repository is not reachable): an
// AES-256 key kept under its alias in the app's no-backup files, where the Android Keystore would
// hold it, so a later instance finds the same key.
package androidx.security.crypto

import android.content.Context
import java.io.File
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val key: SecretKey) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context, private val alias: String) {
        private var scheme: KeyScheme? = null

        fun setKeyScheme(scheme: KeyScheme) = apply { this.scheme = scheme }

        fun build(): MasterKey = synchronized(MasterKey::class.java) {
            checkNotNull(scheme) { "no key scheme" }
            val file = File(context.noBackupFilesDir, alias)
            if (!file.exists()) {
                file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
            }
            MasterKey(SecretKeySpec(file.readBytes(), "AES"))
        }
    }
}
