/*
 * Defines a file-private lambda that returns any Int argument unchanged.
 */
package com.dalvotix.shaer.ui

private val IntIdentity = { it: Int -> it }
