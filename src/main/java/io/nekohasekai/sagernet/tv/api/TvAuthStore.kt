/*
 * Keeps the device token and the managed profile id in the private tv_auth shared preferences. The
 * application context is used, so the store holds no reference to an Activity.
 */
package io.nekohasekai.sagernet.tv.api

import android.content.Context
import androidx.core.content.edit

class TvAuthStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "tv_auth",
        Context.MODE_PRIVATE
    )

    fun getDeviceToken(): String? = preferences.getString(KEY_DEVICE_TOKEN, null)

    fun saveDeviceToken(deviceToken: String) {
        // The androidx edit extension applies rather than commits by default, so in-memory reads
        // see the change at once while the disk write follows later.
        preferences.edit {
            putString(KEY_DEVICE_TOKEN, deviceToken)
        }
    }

    fun clearDeviceToken() {
        preferences.edit {
            remove(KEY_DEVICE_TOKEN)
        }
    }

    /**
     * Returns 0 when no id has been saved.
     */
    fun getManagedProfileId(): Long {
        return preferences.getLong(KEY_MANAGED_PROFILE_ID, 0L)
    }

    fun saveManagedProfileId(profileId: Long) {
        preferences.edit {
            putLong(KEY_MANAGED_PROFILE_ID, profileId)
        }
    }

    private companion object {
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_MANAGED_PROFILE_ID = "managed_profile_id"
    }
}
