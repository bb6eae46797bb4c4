package com.dalvotix.shaer.theme

/**
 * De vier keuzes van het thuismenu, elk met het node-id waaronder ze in een thema staan.
 */
enum class MenuNode(val id: String) {
    /**
     * Declaration order fixes the order in menuItems, whatever order visible has.
     */
    MESSAGES("menu.messages"),
    ORBIT("menu.orbit"),
    FRIENDS("menu.friends"),
    ACCOUNT("menu.account");

    fun label(messagesMode: Boolean, hasWards: Boolean): String = when (this) {
        MESSAGES -> if (messagesMode) "Cards" else "Messages"
        ORBIT -> "Orbit"
        FRIENDS -> "Friends"
        ACCOUNT -> if (hasWards) "Guardian" else "Account"
    }

    companion object {
        /** Vindt een keuze aan de hand van haar node-id — of `null` als er geen bij hoort. */
        fun of(id: String?): MenuNode? = entries.find { it.id == id }
    }
}

/**
 * Het menu klaargemaakt voor wat er nu te zien is.
 *
 * @return de opties uit [visible] als `id` + `label` via [MenuNode.label], in vaste volgorde.
 *
 * @see MenuNode voor de tekst per keuze.
 */
fun menuItems(
    messagesMode: Boolean,
    hasWards: Boolean,
    visible: Set<MenuNode> = MenuNode.entries.toSet(),
): List<Map<String, String>> =
    MenuNode.entries.filter { it in visible }.map { mapOf("id" to it.id, "label" to it.label(messagesMode, hasWards)) }
