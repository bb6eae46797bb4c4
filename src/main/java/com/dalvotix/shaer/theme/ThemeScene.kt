/*
 * Turns theme-v1 JSON text into a ThemeDoc, then sorts its top-level nodes into a menu layer and a
 * backdrop layer. parseTheme reads the top-level fields and passes the "nodes" array to
 * parseNodes. parseNodes recurses through parseNode into group children, repeat templates and
 * repeat roots, and group "animate" objects go through parseAnimate. Most missing optional fields
 * fall back to fixed defaults. split checks each top-level node with carriesMenu, which looks into
 * group children and repeat templates but not repeat roots.
 */
package com.dalvotix.shaer.theme

import org.json.JSONArray
import org.json.JSONObject

/**
 * Splits the theme's top-level nodes into two layers:
 *  - the MENU projection — the nodes whose subtree carries a [MenuNode] or repeats over "menu";
 *  - the BACKDROP — every other node.
 */
fun ThemeDoc.split(): Pair<List<Node>, List<Node>> {
    val menu = mutableListOf<Node>()
    val back = mutableListOf<Node>()
    // A whole top-level node goes to one side. A group that mixes menu and decorative children
    // lands entirely in the menu list. Both lists keep document order.
    for (n in nodes) if (carriesMenu(n)) menu += n else back += n
    return menu to back
}

/** Does this subtree carry any [MenuNode], or expand over the menu? */
private fun carriesMenu(n: Node): Boolean = when (n) {
    is GroupNode -> MenuNode.of(n.id) != null || n.children.any(::carriesMenu)
    is RepeatNode -> n.over == "menu" || MenuNode.of(n.id) != null || carriesMenu(n.template)
    else -> MenuNode.of(n.id) != null
}

/** Parse a theme-v1 JSON string into a [ThemeDoc]. */
fun parseTheme(jsonStr: String): ThemeDoc {
    // Malformed JSON throws here, and nothing in this parser catches it.
    val o = JSONObject(jsonStr)
    val palette = mutableMapOf<String, String>()
    // A missing or non-object "palette" leaves the map empty.
    o.optJSONObject("palette")?.let { p ->
        p.keys().forEach { k -> palette[k] = p.getString(k) }
    }
    // bg is null when "background" is absent. Then the type falls back to "solid" and the color to
    // "#000000", the same values used when the object exists but lacks those keys.
    val bg = o.optJSONObject("background")
    // The id prefers "shaer:theme", then "id", then an empty string. The version defaults to 1.
    return ThemeDoc(
        id = o.optString("shaer:theme", o.optString("id", "")),
        version = o.optInt("version", 1),
        palette = palette,
        background = Background(
            type = bg?.optString("type", "solid") ?: "solid",
            color = bg?.optString("color", "#000000") ?: "#000000",
        ),
        nodes = parseNodes(o.optJSONArray("nodes")),
    )
}

private fun parseNodes(arr: JSONArray?): List<Node> {
    // A missing array is treated as no nodes, so childless groups and node-less documents parse
    // without error.
    if (arr == null) return emptyList()
    // getJSONObject throws if an element is not an object. Elements with unrecognised types come
    // back null, and mapNotNull drops them.
    return (0 until arr.length()).mapNotNull { parseNode(arr.getJSONObject(it)) }
}

/**
 * Dispatch is on "type". A missing type reads as an empty string and falls to else, so the node is
 * dropped. An empty id becomes null. A repeat needs a "template" object, or getJSONObject throws.
 * If the template's type is unrecognised, `return null` drops the whole repeat. For example,
 * {"type":"rect"} yields a 40×24 black, fully opaque rect with pad 12, anchored top-left at 0,0.
 */
private fun parseNode(o: JSONObject): Node? = when (o.optString("type")) {
    "group" -> GroupNode(
        id = o.optString("id", "").ifEmpty { null },
        dx = o.optDouble("dx", 0.0).toFloat(),
        dy = o.optDouble("dy", 0.0).toFloat(),
        children = parseNodes(o.optJSONArray("children")),
        animate = o.optJSONObject("animate")?.let { parseAnimate(it) },
        anchor = o.optString("anchor", "top-left"),
        x = o.optDouble("x", 0.0).toFloat(),
        y = o.optDouble("y", 0.0).toFloat(),
    )
    "repeat" -> RepeatNode(
        id = o.optString("id", "").ifEmpty { null },
        over = o.optString("over", ""),
        layout = o.optString("layout", "scatter"),
        template = parseNode(o.getJSONObject("template")) ?: return null,
        anchor = o.optString("anchor", "top-left"),
        x = o.optDouble("x", 0.0).toFloat(),
        y = o.optDouble("y", 0.0).toFloat(),
        spacing = o.optDouble("spacing", 0.0).toFloat(),
        radius = o.optDouble("radius", 0.0).toFloat(),
        from = o.optDouble("from", 0.0).toFloat(),
        spread = o.optDouble("spread", 90.0).toFloat(),
        root = o.optJSONObject("root")?.let { parseNode(it) },
        // "" → null
        rotate = o.optString("rotate", "").ifEmpty { null },
    )
    "text" -> TextNode(
        id = o.optString("id", "").ifEmpty { null },
        dx = o.optDouble("dx", 0.0).toFloat(),
        dy = o.optDouble("dy", 0.0).toFloat(),
        text = o.optString("text", ""),
        anchor = o.optString("anchor", "top-left"),
        x = o.optDouble("x", 0.0).toFloat(),
        y = o.optDouble("y", 0.0).toFloat(),
        size = o.optDouble("size", 14.0).toFloat(),
        color = o.optString("color", "#000000"),
        opacity = o.optDouble("opacity", 1.0).toFloat(),
    )
    "rect" -> RectNode(
        id = o.optString("id", "").ifEmpty { null },
        dx = o.optDouble("dx", 0.0).toFloat(),
        dy = o.optDouble("dy", 0.0).toFloat(),
        width = o.optDouble("width", 40.0).toFloat(),
        height = o.optDouble("height", 24.0).toFloat(),
        corner = o.optDouble("corner", 0.0).toFloat(),
        color = o.optString("color", "#000000"),
        opacity = o.optDouble("opacity", 1.0).toFloat(),
        fit = o.optString("fit", "").ifEmpty { null },
        pad = o.optDouble("pad", 12.0).toFloat(),
        anchor = o.optString("anchor", "top-left"),
        x = o.optDouble("x", 0.0).toFloat(),
        y = o.optDouble("y", 0.0).toFloat(),
    )
    "circle" -> CircleNode(
        id = o.optString("id", "").ifEmpty { null },
        dx = o.optDouble("dx", 0.0).toFloat(),
        dy = o.optDouble("dy", 0.0).toFloat(),
        radius = o.optDouble("radius", 20.0).toFloat(),
        color = o.optString("color", "#000000"),
        opacity = o.optDouble("opacity", 1.0).toFloat(),
        anchor = o.optString("anchor", "top-left"),
        x = o.optDouble("x", 0.0).toFloat(),
        y = o.optDouble("y", 0.0).toFloat(),
    )
    "sprite" -> SpriteNode(
        id = o.optString("id", "").ifEmpty { null },
        dx = o.optDouble("dx", 0.0).toFloat(),
        dy = o.optDouble("dy", 0.0).toFloat(),
        src = o.optString("src", ""),
        anchor = o.optString("anchor", "top-left"),
        x = o.optDouble("x", 0.0).toFloat(),
        y = o.optDouble("y", 0.0).toFloat(),
        width = o.optDouble("width", 32.0).toFloat(),
        height = o.optDouble("height", 32.0).toFloat(),
        opacity = o.optDouble("opacity", 1.0).toFloat(),
        shape = o.optString("shape", "").ifEmpty { null },
    )
    else -> null
}

/**
 * Every field is optional. An empty object gives kind "bob", amplitude 10, period 4 and
 * phaseByIndex false.
 */
private fun parseAnimate(o: JSONObject) = Animate(
    kind = o.optString("kind", "bob"),
    amplitude = o.optDouble("amplitude", 10.0).toFloat(),
    period = o.optDouble("period", 4.0).toFloat(),
    phaseByIndex = o.optBoolean("phaseByIndex", false),
)
