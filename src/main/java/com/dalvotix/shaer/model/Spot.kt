package com.dalvotix.shaer.model

/** Where an avatar rests in the Sky, in avatar cells from the centre ([orbitPlacement]). */
data class Spot(val x: Double, val y: Double)
