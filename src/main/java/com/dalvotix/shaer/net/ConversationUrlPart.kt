/*
 * Formats one participant as a UTF-8 URL-encoded "with" query parameter with a trailing ampersand.
 */
package com.dalvotix.shaer.net

import java.net.URLEncoder

internal object ConversationUrlPart : (String) -> CharSequence {
    override fun invoke(participant: String): CharSequence = "with=${URLEncoder.encode(participant,"UTF-8")}&"
}
