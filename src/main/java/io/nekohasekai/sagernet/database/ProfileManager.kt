/*
 * Stores each profile as a row of group id and the bean as JSON, which is read back through
 * VlessBean.fromJson. Each call opens a fresh helper on the application and closes it when its
 * block ends, so no connection is kept between calls.
 */
package io.nekohasekai.sagernet.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.fmt.v2ray.VlessBean

/** Profiles in an SQLite database, so they outlive the process and the service loads them by id. */
object ProfileManager {

    private class Database(context: Context) : SQLiteOpenHelper(context, "profiles.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE proxy_entities (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "groupId INTEGER NOT NULL, bean TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private fun <T> database(block: (SQLiteDatabase) -> T): T =
        Database(SagerNet.application).use { block(it.writableDatabase) }

    private fun ProxyEntity.values() = ContentValues().apply {
        put("groupId", groupId)
        put("bean", bean.toJson())
    }

    /** The profile with this id, or null when there is none (ids start at 1). */
    fun getProfile(id: Long): ProxyEntity? = database { db ->
        db.rawQuery("SELECT groupId, bean FROM proxy_entities WHERE id = ?", arrayOf(id.toString())).use {
            // The id comes back from the argument; only groupId and bean are read from the row.
            if (it.moveToFirst()) ProxyEntity(id, it.getLong(0), VlessBean.fromJson(it.getString(1))) else null
        }
    }

    fun updateProfile(profile: ProxyEntity) {
        // Rewrites the row with the profile's id. If no row has that id, nothing is written and no
        // error is raised.
        database { it.update("proxy_entities", profile.values(), "id = ?", arrayOf(profile.id.toString())) }
    }

    fun createProfile(groupId: Long, bean: VlessBean): ProxyEntity = database { db ->
        val profile = ProxyEntity(groupId = groupId, bean = bean)
        // The rowid of the insert becomes the profile's id. insertOrThrow throws on failure
        // instead of returning -1.
        profile.id = db.insertOrThrow("proxy_entities", null, profile.values())
        profile
    }
}
