package financial.atomic.events

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import financial.atomic.transact.Transact

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A secure storage implementation based on
 * EncryptedSharedPreferences.
 *
 * Depends on the Jetpack Security library.
 *
 * @param transact the Transact object
 */
internal class SecureStorage(val transact: Transact) {

    /**
     * Completed once in the background; every get and set suspends until the encrypted store
     * exists, or throws if it could not be created.
     */
    private val preferencesDeferred = CompletableDeferred<SharedPreferences>()

    init {
        // Key and file setup does disk and keystore work, so it runs off the main thread.
        transact._scope.launch(Dispatchers.IO) {
            try {
                val context = transact.context.applicationContext
                val masterKey = MasterKey.Builder(
                    context, "_financial_atomic_transact_storage_mk_"
                )
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    context,
                    "financial.atomic.transact.storage",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme
                        .AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme
                        .AES256_GCM
                )
                preferencesDeferred.complete(prefs)
            } catch (e: Exception) {
                // Fails the deferred, so every get and set throws this error instead of waiting
                // forever.
                preferencesDeferred.completeExceptionally(e)
            }
        }
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    suspend fun get(key: String, defaultValue: String? = null): String? {
        return preferencesDeferred.await().getString(key, defaultValue)
    }

    suspend fun set(key: String, value: String?) {
        val preferences = preferencesDeferred.await()
        // Serialises concurrent edits against the same preferences instance.
        synchronized(preferences) {
            with(preferences.edit()) {
                // A null value deletes the key rather than storing null.
                if (value != null) {
                    putString(key, value)
                } else {
                    remove(key)
                }
                // apply writes asynchronously; the change is visible in memory at once.
                apply()
            }
        }
    }
}
