/*
 * No-op Boolean callback for calls whose outcome is not needed.
 */
package com.dalvotix.shaer.ui

internal object IgnoreBooleanChange : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
