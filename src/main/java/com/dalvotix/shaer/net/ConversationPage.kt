package com.dalvotix.shaer.net

/**
 * A page of a conversation thread. [next] is the opaque cursor for the next page
 * (null when exhausted).
 */
data class ConversationPage(val notes: List<C2SNote>, val next: String?)
