/*
 * Supplies a fresh input stream over the same bytes on each call.
 */
package com.dalvotix.shaer.net

import java.io.ByteArrayInputStream
import java.io.InputStream

internal class UploadMediaStreamProvider(
	private val bytes: ByteArray,
) : () -> InputStream {
	override fun invoke(): InputStream = ByteArrayInputStream(bytes)
}
