package com.dalvotix.shaer.theme

/**
 * A way a theme can fail to lay out the shaer's menu.
 */
sealed interface ThemeFault {
    /**
     * Options keep MenuNode.entries order; menuFaults never builds this with an empty list.
     */
    data class Missing(val options: List<MenuNode>) : ThemeFault

    data class Duplicated(val option: MenuNode) : ThemeFault

    /** An option drawn inside something animated, so it never comes to rest. */
    data class Restless(val option: MenuNode) : ThemeFault

    /** A loop over the menu that never says which option each copy is. */
    data object Unbound : ThemeFault

    /** The reason, written as it is shown to whoever made the theme. */
    val sentence: String
        get() = when (this) {
            is Missing ->
                "This theme leaves out part of the menu (${options.joinToString(", ") { it.id }}), " +
                    "so those buttons would be gone."
            is Duplicated ->
                "This theme repeats one menu option (${option.id}) instead of laying out the menu."
            is Restless ->
                "This theme never lets one of its menu buttons (${option.id}) come to rest, " +
                    "so it could not be tapped."
            // This when is exhaustive over the sealed interface, so a new fault type does not
            // compile until it gets a sentence here.
            Unbound ->
                "This theme loops over the menu but never says which option each copy is, " +
                    "so none of them would work."
        }
}
