package com.dalvotix.shaer.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Transcodes a phone video to H.264/AAC MP4 on device before Shaer sends it,
 * with the long edge capped at [MAX_LONG_EDGE] and the video bitrate at
 * [VIDEO_BITRATE].
 */
@OptIn(UnstableApi::class)
object VideoTranscoder {

  /** Longest edge of the output, in pixels. */
  const val MAX_LONG_EDGE = 1280

  /** ~1.5 Mbps video bitrate. */
  const val VIDEO_BITRATE = 1_500_000

  /**
   * The output size for a [width] × [height] video (already rotation-
   * applied): long edge capped at [MAX_LONG_EDGE], never upscaled, with BOTH
   * dimensions even.
   */
  fun targetSize(width: Int, height: Int): Pair<Int, Int> {
    // Unknown or zero dimensions fall back to 1280×720.
    if (width <= 0 || height <= 0) return MAX_LONG_EDGE to 720
    // Capped at 1.0 so smaller videos keep their size. 1920×1080 gives 0.667 and so 1280×720;
    // 1080×1920 gives 720×1280.
    val scale = min(1.0, MAX_LONG_EDGE.toDouble() / max(width, height))
    // Rounds to the nearest even number, as 4:2:0 H.264 needs even width and height, and never
    // below 2; 563 at scale 1 becomes 564.
    fun even(v: Int) = max(2, (Math.round(v * scale / 2.0) * 2).toInt())
    return even(width) to even(height)
  }

  /**
   * MediaMetadataRetriever reports the sensor's size with a rotation hint
   * beside it. The encoder is asked for the DISPLAYED size, so a portrait
   * recording is resized as the portrait it is rather than squashed.
   */
  fun displaySize(width: Int, height: Int, rotationDegrees: Int): Pair<Int, Int> =
    if (rotationDegrees == 90 || rotationDegrees == 270) height to width else width to height

  /**
   * True when the container is already MP4 with an H.264 track. False for
   * anything else, including a file that cannot be read.
   */
  fun alreadyWebReady(context: Context, uri: Uri, mime: String): Boolean {
    // Only the exact type video/mp4 is checked; anything else returns false without opening the
    // file.
    if (mime != MimeTypes.VIDEO_MP4) return false
    val ex = MediaExtractor()
    return try {
      ex.setDataSource(context, uri, null)
      (0 until ex.trackCount).any { i ->
        ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) == MimeTypes.VIDEO_H264
      }
    } catch (e: Exception) {
      false
    } finally {
      // A failing release must not replace the answer already worked out.
      runCatching { ex.release() }
    }
  }

  /**
   * Transcode, returning the temp MP4. Runs on the main thread, as the
   * Transformer requires. Cancellation cancels the Transformer and deletes
   * the partial output.
   */
  suspend fun toWebMp4(context: Context, uri: Uri): File =
    withContext(Dispatchers.Main) {
      // Millisecond-stamped name in cache/video, which is created if missing.
      val out = File(File(context.cacheDir, "video").apply { mkdirs() },
                     "shaer-${System.currentTimeMillis()}.mp4")
      suspendCancellableCoroutine { cont ->
        val (w, h) = sizeOf(context, uri)
        val scaled = EditedMediaItem.Builder(MediaItem.fromUri(uri))
          .setEffects(Effects(emptyList(),
                              listOf(Presentation.createForWidthAndHeight(w, h, 0))))
          .build()
        val transformer = Transformer.Builder(context)
          .setVideoMimeType(MimeTypes.VIDEO_H264)
          .setAudioMimeType(MimeTypes.AUDIO_AAC)
          .setEncoderFactory(DefaultEncoderFactory.Builder(context)
            .setRequestedVideoEncoderSettings(
              VideoEncoderSettings.Builder().setBitrate(VIDEO_BITRATE).build())
            .build())
          .addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, result: ExportResult) {
              // Skipped after cancellation, whose handler has already deleted the file.
              if (cont.isActive) cont.resume(out)
            }
            override fun onError(composition: Composition, result: ExportResult,
                                 exception: ExportException) {
              // The partial output is removed before the error reaches the caller.
              runCatching { out.delete() }
              if (cont.isActive) cont.resumeWithException(exception)
            }
          })
          .build()
        // Registered before start, so cancelling at any point stops the export and removes its
        // file.
        cont.invokeOnCancellation {
          runCatching { transformer.cancel() }
          runCatching { out.delete() }
        }
        transformer.start(scaled, out.absolutePath)
      }
    }

  /** The target output size for the video at [uri]; 1280×720 when it cannot be read. */
  private fun sizeOf(context: Context, uri: Uri): Pair<Int, Int> {
    val mmr = MediaMetadataRetriever()
    return try {
      // Any failure to open or read the video falls back to 1280×720 below.
      mmr.setDataSource(context, uri)
      val (w, h) = displaySize(
        mmr.num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
        mmr.num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
        mmr.num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
      targetSize(w, h)
    } catch (e: Exception) {
      MAX_LONG_EDGE to 720
    } finally {
      runCatching { mmr.release() }
    }
  }

  /**
   * A missing or non-numeric value reads as 0: a 0 size triggers the fallback in targetSize, and a
   * 0 rotation leaves width and height unswapped.
   */
  private fun MediaMetadataRetriever.num(key: Int): Int =
    extractMetadata(key)?.toIntOrNull() ?: 0
}
