package com.dalvotix.shaer.theme

/**
 * What is wrong with how a theme lays out its menu — empty when it is fine.
 */
fun menuFaults(doc: ThemeDoc): List<ThemeFault> {
    val declared = mutableSetOf<MenuNode>()
    val duplicated = mutableSetOf<MenuNode>()
    val restless = mutableSetOf<MenuNode>()
    var restlessLoop = false
    var boundByLoop = false
    var loopsOverMenu = false
    var loopBindsSomething = false

    fun consider(id: String?, over: String?, animated: Boolean) {
        // A node without an id cannot name a menu option, so it is ignored.
        if (id == null) return
        val option = MenuNode.of(id)
        if (option != null) {
            declared += option
            if (animated) restless += option
            if (over != null) {
                duplicated += option
                // An option id under any repeat counts as binding, even if that repeat is not over
                // the menu.
                loopBindsSomething = true
            }
        } else if (over == "menu" && id.contains("{id}")) {
            boundByLoop = true
            loopBindsSomething = true
            if (animated) restlessLoop = true
        }
    }

    fun walk(node: Node, underOverField: String?, animated: Boolean) {
        when (node) {
            is TextNode -> consider(node.id, underOverField, animated)
            is CircleNode -> consider(node.id, underOverField, animated)
            is RectNode -> consider(node.id, underOverField, animated)
            is SpriteNode -> consider(node.id, underOverField, animated)
            is GroupNode -> {
                // Motion is inherited: every descendant of an animated group counts as animated,
                // even with no animation of its own.
                val inMotion = animated || node.animate != null
                consider(node.id, underOverField, inMotion)
                node.children.forEach { walk(it, underOverField, inMotion) }
            }
            is RepeatNode -> {
                consider(node.id, underOverField, animated)
                // The template is walked with the name of the collection this repeat runs over.
                if (node.over == "menu") loopsOverMenu = true
                // The template sees only this repeat's collection; in nested repeats the inner
                // name replaces the outer one.
                walk(node.template, node.over, animated)
            }
        }
    }

    doc.nodes.forEach { walk(it, null, false) }

    val faults = mutableListOf<ThemeFault>()
    // An animated repeat over the menu makes every option restless.
    faults += MenuNode.entries.filter { it in restless || restlessLoop }.map(ThemeFault::Restless)
    // An option named by its own id inside any repeat is drawn once per copy.
    MenuNode.entries.filter { it in duplicated }.forEach { faults += ThemeFault.Duplicated(it) }
    // A repeat over the menu that binds nothing replaces the report of missing options.
    if (loopsOverMenu && !loopBindsSomething) {
        faults += ThemeFault.Unbound
    } else if (!boundByLoop) {
        // Only reached when no templated menu loop stands in for the options; missing ones keep
        // MenuNode.entries order.
        val missing = MenuNode.entries.filterNot { it in declared }
        if (missing.isNotEmpty()) faults += ThemeFault.Missing(missing)
    }
    return faults
}
