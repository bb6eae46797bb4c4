package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState

/** Starts composing a new text post. */
internal fun startTextCompose(
    composeKind: MutableState<PostKind>,
    composingNew: MutableState<Boolean>
): () -> Unit = { composeKind.value = PostKind.TEXT; composingNew.value = true }
