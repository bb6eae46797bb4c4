package com.dalvotix.shaer.ui

/**
 * Maps each Int to itself; applying it never changes a value.
 */
private val IntIdentity5 = { it: Int -> it }
