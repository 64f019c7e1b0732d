package io.nekohasekai.sagernet.database

import android.content.Context
import androidx.core.content.edit
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService

/** The app's settings, kept in its shared preferences. */
object DataStore {

    private const val DEFAULT_GROUP = 1L

    private val preferences
        get() = SagerNet.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var selectedProxy: Long
        get() = preferences.getLong("selectedProxy", 0L)
        set(value) = preferences.edit { putLong("selectedProxy", value) }

    var currentProfile: Long
        get() = preferences.getLong("currentProfile", 0L)
        set(value) = preferences.edit { putLong("currentProfile", value) }

    /** The service state that the screen last saw; Idle before any. */
    var serviceState: BaseService.State
        get() = BaseService.State.values()[preferences.getInt("serviceState", 0)]
        set(value) = preferences.edit { putInt("serviceState", value.ordinal) }

    /** The app has no group screen, so new profiles go into the default group. */
    fun selectedGroupForImport() = DEFAULT_GROUP
}
