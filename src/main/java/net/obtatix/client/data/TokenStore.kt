/*
 * Keeps one token, its lifetime and its save time in encrypted shared preferences, falling back to
 * a plain private file if the encrypted store cannot be created. save records the wall-clock time
 * so expiresIn can count down, and needsRefresh uses that count to flag tokens nearing expiry.
 */
package net.obtatix.client.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class TokenStore(ctx: Context) {
    private companion object {
        const val KEY = "token"
        const val EXPIRES = "expires_in"
        const val SAVED_AT = "saved_at"
        /**
         * Seven days in seconds, 604800.
         */
        const val REFRESH_UNDER_SECONDS = 7 * 24 * 3600
    }
    /**
     * Any exception while getting the master key or opening the encrypted file switches to
     * token_fallback, whose entries are separate from the encrypted store.
     */
    private val prefs: SharedPreferences = try {
        val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "token", key, ctx,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        ctx.getSharedPreferences("token_fallback", Context.MODE_PRIVATE)
    }

    fun get(): String = prefs.getString(KEY, "") ?: ""
    /**
     * An empty string counts as no token.
     */
    fun hasToken(): Boolean = get().isNotEmpty()
    /** Seconds left: the saved lifetime less the time since it was saved. */
    fun expiresIn(): Int =
        (prefs.getInt(EXPIRES, 0) - (System.currentTimeMillis() - prefs.getLong(SAVED_AT, 0L)) / 1000).toInt()
    /**
     * A zero lifetime makes expiresIn zero or negative right away, so needsRefresh stays false.
     */
    fun save(token: String, expiresIn: Int = 0) =
        prefs.edit().putString(KEY, token).putInt(EXPIRES, expiresIn).putLong(SAVED_AT, System.currentTimeMillis()).apply()
    /**
     * Removes every key in the chosen store at once.
     */
    fun clear() = prefs.edit().clear().apply()
    fun needsRefresh(): Boolean {
        // With nothing saved, SAVED_AT reads 0, so elapsed spans the whole epoch time and left is
        // negative.
        val left = expiresIn()
        // True only while valid with under seven days left: a 2592000-second lifetime after 25
        // days leaves 432000, true; zero or less gives false.
        return left in 1 until REFRESH_UNDER_SECONDS
    }
}
