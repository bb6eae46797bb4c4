package com.dalvotix.shaer.theme

/**
 * Eén thuismenu-keuze op haar plek.
 *
 * @property option welke optie.
 * @property xFraction/yFraction waar haar label thuishoort (als fractie van de canvas-afmeting).
 * @property rotationDeg draaiing van de plek in graden; `0` = niet gedraaid.
 *
 * @see menuSpots
 */
data class MenuSpot(
    val option: MenuNode,
    val xFraction: Float,
    val yFraction: Float,
    val rotationDeg: Float = 0f,
)
