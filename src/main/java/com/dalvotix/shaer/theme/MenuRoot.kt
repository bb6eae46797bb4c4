package com.dalvotix.shaer.theme

/**
 * Het herhaal-sjabloon van het thuismenu en het punt waar het staat.
 *
 * @property node het sjabloon-knooppunt van het herhaal-knooppunt over `menu`.
 * @property xFraction/yFraction waar die wortel thuishoort (als fractie van de canvas-afmeting).
 *
 * @see menuRoot
 */
data class MenuRoot(val node: Node, val xFraction: Float, val yFraction: Float)
