/*
 * Keeps the device's activation token and uid in encrypted shared preferences, trimming each on
 * save and on read so a blank value reads as null; clearActivation removes both together.
 */
package com.taltevel.display.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class DeviceCredentialsStore(context: Context) {

    /**
     * Key names are encrypted deterministically with AES256-SIV so a name always maps to the same
     * stored entry; values use AES256-GCM under the master key built here.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun getDeviceToken(): String? {
        // A stored token that trims to empty counts as absent.
        val stored = prefs.getString(KEY_DEVICE_TOKEN, null)?.trim()
        if (!stored.isNullOrEmpty()) return stored
        // No build-time fallback token is configured.
        return null
    }

    fun saveDeviceToken(token: String) {
        // apply writes in the background; a blank token is stored as an empty string, which
        // getDeviceToken then reads as null.
        prefs.edit().putString(KEY_DEVICE_TOKEN, token.trim()).apply()
    }

    fun getDeviceUid(): String? =
        prefs.getString(KEY_DEVICE_UID, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun saveDeviceUid(uid: String) {
        prefs.edit().putString(KEY_DEVICE_UID, uid.trim()).apply()
    }

    fun clearActivation() {
        prefs.edit()
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_DEVICE_UID)
            .apply()
    }

    fun hasToken(): Boolean = !getDeviceToken().isNullOrEmpty()

    companion object {
        private const val PREFS_NAME = "taltevel_device_credentials"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_DEVICE_UID = "device_uid"
    }
}
