package com.dalvotix.shaer.net

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/**
 * The local "seen" set (the ids of posts marked read), persisted per account so marks survive a
 * restart.
 *
 * Bounded to [LIMIT] ids; the rest are dropped on save.
 */
class SeenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(actorId: String): List<String>? {
        // Null means nothing was ever saved; unparseable saved data yields an empty list instead.
        val raw = prefs.getString(key(actorId), null) ?: return null
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    fun save(ids: List<String>, actorId: String) {
        val arr = JSONArray()
        // Only the first LIMIT ids are kept, so the caller's order decides which marks survive.
        ids.take(LIMIT).forEach { arr.put(it) }
        prefs.edit().putString(key(actorId), arr.toString()).apply()
    }

    fun clear(actorId: String) { prefs.edit().remove(key(actorId)).apply() }

    private fun key(actorId: String) = "seen.$actorId"

    companion object {
        private const val PREFS = "shaer.seen"
        const val LIMIT = 1000
    }
}
