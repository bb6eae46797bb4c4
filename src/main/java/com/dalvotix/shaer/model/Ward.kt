package com.dalvotix.shaer.model

/** A ward I manage, with its gates. */
data class Ward(val uri: String, val username: String, val quorum: String, val gates: List<Gate> = emptyList())
