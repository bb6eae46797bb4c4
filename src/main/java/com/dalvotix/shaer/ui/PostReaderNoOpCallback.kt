package com.dalvotix.shaer.ui

/**
 * `(Boolean) -> Unit` callback that ignores its argument.
 */
internal object PostReaderNoOpCallback : (Boolean) -> Unit {
    /**
     * A single shared instance for callers that need a `(Boolean) -> Unit` but ignore the value.
     */
    override fun invoke(value: Boolean) { /* intentional no-op */ }
}
