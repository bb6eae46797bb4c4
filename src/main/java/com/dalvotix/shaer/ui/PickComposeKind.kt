/*
 * A callback taking a post kind: it stores the kind first, then flags that a new post is being
 * composed.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState

internal class PickComposeKind(
    private val composeKind: MutableState<PostKind>,
    private val composingNew: MutableState<Boolean>
) : (PostKind) -> Unit {
    override fun invoke(kind: PostKind): Unit {
        composeKind.value = kind
        composingNew.value = true
    }
}
