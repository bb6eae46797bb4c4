package com.dalvotix.shaer.model

/**
 * One note's help state. [noteUri] identifies the note. [pickedUpBy] lists the
 * helpers with an active pickup; [oldestPickupAt] is the earliest such pickup.
 * [handledBy] is null while not yet handled.
 */
data class HelpState(
    val noteUri: String,
    val ward: String,
    val open: Boolean,
    val pickedUpBy: List<String>,
    val oldestPickupAt: String?,
    val handledBy: String?,
    val handledAt: String?,
    val formerWard: Boolean,
)
