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
    // Keyed on url, so a new url restarts the load, from what ImageCache already holds.
    return produceState(initialValue = ImageCache[url], key1 = url) {
        if (value == null) value = ImageCache.load(url)
    }.value
}

/** One blocking fetch of the image at [url]; null on any failure. Call it off the main thread. */
fun fetchRemoteBitmap(url: String): ImageBitmap? = runCatching {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        // 8 s limits make a stalled server end as null instead of hanging the load.
        connectTimeout = 8_000; readTimeout = 8_000
    }
    // decodeStream returns null for data that is not an image.
    conn.inputStream.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
}.getOrNull()

/**
 * Remote images by URL, kept for the life of the process, so a card drawn again, or drawn
 * off-screen for a help capture, finds them at once.
 */
object ImageCache {
    private val bitmaps = java.util.concurrent.ConcurrentHashMap<String, ImageBitmap>()

    operator fun get(url: String): ImageBitmap? = bitmaps[url]

    /** The image at [url], fetched on the IO dispatcher unless it is held already. */
    suspend fun load(url: String): ImageBitmap? = bitmaps[url] ?: withContext(Dispatchers.IO) {
        fetchRemoteBitmap(url)?.also { bitmaps[url] = it }
    }

    /** Fetches every http(s) image of [urls] that is not held yet. */
    suspend fun preload(context: android.content.Context, urls: List<String>) {
        urls.filter { it.startsWith("http://") || it.startsWith("https://") }.distinct().forEach { load(it) }
    }
}
