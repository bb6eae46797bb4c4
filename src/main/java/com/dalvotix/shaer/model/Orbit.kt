package com.dalvotix.shaer.model

import com.dalvotix.shaer.net.C2SNote

/**
 * Drops every note whose author is in [orbit].
 *
 * An empty [orbit] passes the list through unchanged; notes without an author are
 * always kept.
 */
fun List<C2SNote>.withoutOrbit(orbit: Set<String>): List<C2SNote> =
    if (orbit.isEmpty()) this
    else filter { note -> note.author == null || note.author !in orbit }
