package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState

internal class SetNewPostPick(
    private val newPostPick: MutableState<NewPostPick>
) : (NewPostPick) -> Unit {
    override fun invoke(pick: NewPostPick): Unit {
        // NONE is stored as given, which clears the current pick.
        newPostPick.value = pick
    }
}
