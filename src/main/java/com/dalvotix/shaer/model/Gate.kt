package com.dalvotix.shaer.model

/**
 * A gate the operator may act on, with its current decision and any pending
 * proposal to change it.
 */
data class Gate(
    val feature: String,
    val kind: String,
    val value: Boolean?,
    val decided: Boolean,
    val available: Boolean,
    val reversible: Boolean,
    val adjustable: Boolean,
    val fixed: Boolean,
    val blockedBy: String?,
    val need: Int?,
    val of: Int?,
    val proposalStatus: String?,
    val proposalValue: Boolean?,
    val waiting: Int,
    val requested: Int = 0,
)
