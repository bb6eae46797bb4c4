/*
 * An exception carrying expiry, status, reason and byte-limit details alongside its message.
 */
package com.dalvotix.shaer.net

class C2SException(
    message: String,
    val expired: Boolean = false,
    val status: Int = 0,
    val reason: String? = null,
    val limitBytes: Long = 0,
) : Exception(message)
