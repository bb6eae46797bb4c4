/*
 * Shows MessagesPanel for the thread currentThread derives from lastThread, and shows nothing when
 * that is null.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.Composable

internal class HomeMessagesContent(val lastThread: androidx.compose.runtime.MutableState<String?>, val dalvotix: com.dalvotix.shaer.DalvotixViewModel, val hazeState: dev.chrisbanes.haze.HazeState, val player: com.dalvotix.shaer.media.AudioPlayer, val openThread: androidx.compose.runtime.MutableState<String?>) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        val cp = currentThread(lastThread)
        // onClose resets openThread, not lastThread, which cp comes from.
        if (cp != null) MessagesPanel(dalvotix, cp, hazeState, player, onClose = { setOpenThread(openThread, null) })
    }
}
