package com.dalvotix.shaer.theme

import kotlin.math.cos
import kotlin.math.sin

/**
 * Vindt het herhaal-knooppunt over `menu` en de plek van zijn wortel: bij een ring het anker-punt zelf, anders de plek
 * van de eerste optie in [order].
 *
 * @see MenuRoot
 */
fun menuRoot(doc: ThemeDoc, order: List<MenuNode>, heightPx: Float, widthPx: Float = heightPx): MenuRoot? {
    // Only the first top-level repeat node over menu counts, and a repeat without a root gives
    // null.
    val herhaal = doc.nodes.filterIsInstance<RepeatNode>().firstOrNull { it.over == "menu" } ?: return null
    val wortel = herhaal.root ?: return null
    return if (herhaal.layout == "ring") {
        // De ring draait om het anker-punt plus de eigen positie van het herhaal-knooppunt.
        val (ax, ay) = anchorFractions(herhaal.anchor)
        MenuRoot(wortel, ax + herhaal.x, ay + herhaal.y)
    } else {
        // Anders staat de wortel op de plek van de eerste optie.
        val wortelPlek = menuSpots(doc, order.take(1), heightPx, widthPx).firstOrNull() ?: return null
        MenuRoot(wortel, wortelPlek.xFraction, wortelPlek.yFraction)
    }
}

/** Het sjabloon waarmee elke keuze als chip getekend wordt: de template van het eerste herhaal-knooppunt over `menu`, of `null` zonder. */
fun menuTemplate(doc: ThemeDoc): Node? =
    doc.nodes.filterIsInstance<RepeatNode>().firstOrNull { it.over == "menu" }?.template

/** Waar elke keuze staat; per optie telt alleen de eerste gevonden plek. */
fun menuSpots(doc: ThemeDoc, order: List<MenuNode>, heightPx: Float, widthPx: Float = heightPx): List<MenuSpot> {
    val spots = mutableListOf<MenuSpot>()
    for (node in doc.nodes) walkMenu(node, order, heightPx, widthPx, spots)
    // The first spot wins, so traversal order of doc.nodes decides between a repeat slot and a
    // standalone node with the same menu id.
    return spots.distinctBy { it.option }
}

/** Zet een anker-naam (bv. `bottom-right`) om in fracties van de canvas-afmeting. */
private fun anchorFractions(anchor: String): Pair<Float, Float> {
    val x = when {
        // An unmatched anchor falls back to 0 on that axis, which means the left or top edge.
        anchor.endsWith("right") -> 1f
        anchor.endsWith("center") -> 0.5f
        else -> 0f
    }
    val y = when {
        anchor.startsWith("bottom") -> 1f
        anchor.startsWith("middle") -> 0.5f
        else -> 0f
    }
    return x to y
}

/** Loopt de knooppunten langs: herhaal-knooppunten over `menu` worden als ring of kolom verdeeld, losse knooppunten met een menu-id krijgen hun eigen plek. */
private fun walkMenu(node: Node, order: List<MenuNode>, heightPx: Float, widthPx: Float, spots: MutableList<MenuSpot>) {
    when (node) {
        is RepeatNode -> if (node.over == "menu" && node.layout == "ring") {
            // Opties gelijk verdeeld over de boog van `from` tot `from + spread`.
            val (ax, ay) = anchorFractions(node.anchor)
            val n = order.size
            order.forEachIndexed { index, option ->
                val t = if (n > 1) index / (n - 1f) else 0f
                val hoek = Math.toRadians((node.from + node.spread * t).toDouble())
                // 0° ligt recht boven het middelpunt, met de wijzers mee.
                val dx = node.radius * sin(hoek).toFloat()
                // Negated because screen y grows downward, so 0° points up.
                val dy = -node.radius * cos(hoek).toFloat()
                // Pixel offsets become canvas fractions. A zero size adds no offset, and radial
                // rotation is 0 at 90°.
                spots += MenuSpot(option, ax + node.x + (if (widthPx > 0f) dx / widthPx else 0f), ay + node.y + (if (heightPx > 0f) dy / heightPx else 0f), rotationDeg = if (node.rotate == "radial") (Math.toDegrees(hoek).toFloat() - 90f) else 0f)
            }
        } else if (node.over == "menu" && node.layout == "column") {
            val (ax, ay) = anchorFractions(node.anchor)
            // Stapelt weg van het anker: omhoog bij een bodem-anker, anders omlaag.
            val weg = if (node.anchor.startsWith("bottom")) -1f else 1f
            // Spacing of 40 px on an 800 px canvas moves each step 0.05.
            val stap = if (heightPx > 0f) node.spacing / heightPx else 0f
            order.forEachIndexed { index, option -> spots += MenuSpot(option, ax + node.x, ay + node.y + weg * stap * index, rotationDeg = 0f) }
        } else {
            // Other repeats are searched through their template, so menu ids inside still get
            // spots.
            walkMenu(node.template, order, heightPx, widthPx, spots)
        }

        is GroupNode -> {
            MenuNode.of(node.id)?.let { spots += MenuSpot(it, 0f, 0f, rotationDeg = 0f) }
            node.children.forEach { walkMenu(it, order, heightPx, widthPx, spots) }
        }

        is TextNode -> MenuNode.of(node.id)?.let { spots += MenuSpot(it, node.x, node.y, rotationDeg = 0f) }

        is SpriteNode -> MenuNode.of(node.id)?.let { spots += MenuSpot(it, node.x, node.y, rotationDeg = 0f) }

        is CircleNode -> MenuNode.of(node.id)?.let { spots += MenuSpot(it, node.x, node.y, rotationDeg = 0f) }

        is RectNode -> MenuNode.of(node.id)?.let { spots += MenuSpot(it, node.x, node.y, rotationDeg = 0f) }
    }
}
