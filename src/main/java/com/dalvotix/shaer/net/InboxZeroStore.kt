package com.dalvotix.shaer.net

import android.content.Context
import org.json.JSONArray

/**
 * Per-identity "Inbox Zero" persistence: an on/off flag and the cleared item ids,
 * kept client-side in a single SharedPreferences file keyed by actor id.
 */
class InboxZeroStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(actorId: String): Boolean = prefs.getBoolean(flagKey(actorId), false)
    fun setEnabled(on: Boolean, actorId: String) { prefs.edit().putBoolean(flagKey(actorId), on).apply() }

    /** The cleared item ids for this identity; empty if none or unreadable. */
    fun loadCleared(actorId: String): Set<String> {
        val raw = prefs.getString(listKey(actorId), null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            // The LinkedHashSet keeps the stored order.
            LinkedHashSet<String>(arr.length()).apply {
                for (i in 0 until arr.length()) add(arr.getString(i))
            }
        } catch (_: Throwable) { emptySet() }
    }

    /** Persist the cleared item ids, keeping at most the first [LIMIT]. */
    fun saveCleared(ids: List<String>, actorId: String) {
        val arr = JSONArray()
        // Ids past the first LIMIT are dropped in list order. For example, 1200 ids persist only
        // the first 1000.
        ids.take(LIMIT).forEach { arr.put(it) }
        prefs.edit().putString(listKey(actorId), arr.toString()).apply()
    }

    /** Drop the cleared-id list. */
    fun clearCleared(actorId: String) { prefs.edit().remove(listKey(actorId)).apply() }

    /** Remove everything for an identity (the flag AND its cleared set). */
    fun clear(actorId: String) {
        // One edit removes both keys together in a single apply.
        prefs.edit().remove(flagKey(actorId)).remove(listKey(actorId)).apply()
    }

    private fun flagKey(actorId: String) = "inboxZero.$actorId"
    /**
     * The list key carries the extra "cleared." segment so it never equals the flag key for the
     * same actor.
     */
    private fun listKey(actorId: String) = "inboxZero.cleared.$actorId"

    companion object {
        /** Maximum number of cleared ids persisted per identity. */
        const val LIMIT = 1000
        private const val PREFS = "shaer.inboxzero"

        /**
         * The ids to clear: every current feed id not already in [new].
         * Pure so the round is verifiable without Android.
         */
        fun roundToClear(feedIds: List<String>, new: Set<String>): List<String> =
            feedIds.filter { it !in new }
    }
}
