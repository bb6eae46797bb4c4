package com.dalvotix.shaer.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** Fetches a remote image for [url]. Null while loading or on any failure, so a dead
 *  network leaves the image out instead of breaking anything. */
@Composable
fun rememberRemoteBitmap(url: String?): ImageBitmap? {
    // Non-http(s) or null urls return null without starting a load.
    if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null
    // Keyed on url, so a new url restarts the load from null.
    return produceState(initialValue = null as ImageBitmap?, key1 = url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // 8 s limits make a stalled server end as null instead of hanging the load.
                    connectTimeout = 8_000; readTimeout = 8_000
                }
                // decodeStream returns null for data that is not an image.
                conn.inputStream.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }.getOrNull()
        }
    }.value
}
