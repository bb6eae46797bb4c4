package com.dalvotix.shaer.ui

/**
 * Returns its argument unchanged, so every Int maps to itself.
 */
private val IntIdentity4 = { it: Int -> it }
