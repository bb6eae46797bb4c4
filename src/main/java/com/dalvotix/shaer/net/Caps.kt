package com.dalvotix.shaer.net

/**
 * What the connected instance accepts. Every capability defaults to on.
 */
data class Caps(val embeds: Boolean = true,
                val playback: Boolean = true,
                val links: Boolean = true,
                val compose: Boolean = true,
                val replies: Boolean = true,
                val following: Boolean = true,
                val images: Boolean = true,
                val music: Boolean = true,
                val video: Boolean = true)
