package com.dalvotix.shaer.net

/** Who a thread is posted to. */
enum class Visibility {
    PARTICIPANTS,

    FRIENDS,

    PUBLIC,
}
