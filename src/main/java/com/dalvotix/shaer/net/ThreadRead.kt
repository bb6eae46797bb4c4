package com.dalvotix.shaer.net

/**
 * A thread's read: its [notes], the number of [hidden] notes, and whether it
 * is [shared].
 */
data class ThreadRead(
    val notes: List<C2SNote>,
    val hidden: Int,
    /** Whether the thread is shared; defaults to true. */
    val shared: Boolean = true,
)
