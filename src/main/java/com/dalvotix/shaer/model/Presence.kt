package com.dalvotix.shaer.model

/** Presence choice; unknown wire values map to OFFLINE. */
enum class Presence(val wire: String, val label: String, val rank: Int) {
    ONLINE("online", "Online", 0),
    HIDDEN("hidden", "Hidden", 1),
    OFFLINE("offline", "Offline", 2);

    companion object {
        /**
         * Wire strings must stay unique; the first matching entry wins.
         */
        fun from(s: String?): Presence = entries.firstOrNull { it.wire == s } ?: OFFLINE
    }
}
