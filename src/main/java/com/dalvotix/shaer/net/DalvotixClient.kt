package com.dalvotix.shaer.net

import org.json.JSONObject

/**
 * Null when the key is missing, holds a non-string value, or is an empty string.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
	(opt(key) as? String)?.takeIf { it.isNotEmpty() }
