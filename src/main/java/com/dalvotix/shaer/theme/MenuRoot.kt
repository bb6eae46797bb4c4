package com.dalvotix.shaer.theme

/**
 * De wortel (deur-chip) van het thuismenu en het punt waar die staat.
 *
 * @property node de wortel (`root`) van het herhaal-knooppunt over `menu`.
 * @property xFraction/yFraction waar die wortel thuishoort (als fractie van de canvas-afmeting).
 *
 * @see menuRoot
 */
data class MenuRoot(val node: Node, val xFraction: Float, val yFraction: Float)
