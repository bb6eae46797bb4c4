package com.dalvotix.shaer.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Re-encodes pictures that are not web-safe or are too large into one
 * JPEG, capped at [MAX_LONG_EDGE], with EXIF orientation applied. GIFs and
 * small web-safe images pass through untouched.
 */
object ImageNormalizer {

    /** Formats that need no conversion. */
    val WEB_SAFE = setOf("image/jpeg", "image/png", "image/gif", "image/webp")

    const val MAX_LONG_EDGE = 2560

    /**
     * Largest power-of-two sample size that keeps the decoded long edge at
     * or above [doel]; 1 when sizes are unknown.
     */
    internal fun sampleFor(breed: Int, hoog: Int, doel: Int): Int {
        var s = 1
        val lang = maxOf(breed, hoog)
        // Non-positive sizes mean the bounds decode failed, so the image is decoded at full
        // resolution.
        if (lang <= 0 || doel <= 0) return 1
        // With lang 6000 and doel 2560: 6000/2 = 3000 keeps s = 2, 6000/4 = 1500 stops, so the
        // decoded long edge is 3000.
        while (lang / (s * 2) >= doel) s *= 2
        return s
    }

    /** Normalized file + the mime/name to attach under. */
    data class Klaar(val file: File, val name: String, val mime: String)

    /**
     * True when the image must be re-encoded: a format that is not web-safe,
     * or a long edge over [MAX_LONG_EDGE]. [width]/[height] are the raw
     * dimensions (0 if unknown).
     */
    fun needsWork(mime: String, width: Int, height: Int): Boolean {
        if (!mime.startsWith("image/")) return false
        if (mime == "image/gif") return false  // GIFs are never converted
        if (mime !in WEB_SAFE) return true     // e.g. heic, tiff, avif
        return maxOf(width, height) > MAX_LONG_EDGE
    }

    /** Scales so the long edge is at most [MAX_LONG_EDGE]; unknown sizes pass through. */
    fun targetSize(width: Int, height: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return width to height
        // 5120x3840 gives f = 0.5, so 2560x1920; smaller images keep f = 1. coerceAtLeast(1) keeps
        // a very thin side from rounding to 0.
        val f = min(1.0, MAX_LONG_EDGE.toDouble() / max(width, height))
        return (width * f).roundToInt().coerceAtLeast(1) to
            (height * f).roundToInt().coerceAtLeast(1)
    }

    /**
     * Returns null when no work is needed OR anything fails (callers attach
     * the original).
     */
    fun webReady(
        context: Context,
        uri: Uri,
        mime: String,
        name: String,
        size: Long,
    ): Klaar? {
        if (!mime.startsWith("image/") || mime == "image/gif") return null

        // Bounds-only decode first, so the full decode can be subsampled.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A failed bounds decode is ignored; the sizes stay non-positive and the full decode still
        // runs.
        runCatching {
            context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, bounds) }
        }
        val breed = bounds.outWidth
        val hoog = bounds.outHeight
        // An early return happens only when the sizes are known, so unknown sizes always fall
        // through to conversion.
        if (breed > 0 && hoog > 0 && !needsWork(mime, breed, hoog)) return null

        // An unknown side falls back to MAX_LONG_EDGE.
        val (doelB, doelH) = targetSize(
            if (breed > 0) breed else MAX_LONG_EDGE,
            if (hoog > 0) hoog else MAX_LONG_EDGE,
        )
        val opties = BitmapFactory.Options().apply {
            inSampleSize = sampleFor(breed, hoog, max(doelB, doelH))
        }
        val ruw: Bitmap = runCatching {
            context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, opties) }
        }.getOrNull() ?: return null

        // If reading or applying EXIF fails, the unrotated bitmap is used.
        val gedraaid = runCatching { draai(context, uri, ruw) }.getOrDefault(ruw)
        // EXIF rotation may have swapped the sides relative to the target.
        val (pasB, pasH) =
            if ((gedraaid.width > gedraaid.height) != (doelB > doelH)) doelH to doelB else doelB to doelH
        val klein = if (gedraaid.width <= pasB && gedraaid.height <= pasH) {
            gedraaid
        } else {
            Bitmap.createScaledBitmap(
                gedraaid,
                pasB.coerceAtMost(gedraaid.width),
                pasH.coerceAtMost(gedraaid.height),
                true,
            )
        }

        val doelMap = File(context.cacheDir, "beeld").apply { mkdirs() }
        val doel = File(doelMap, "shaer-${System.currentTimeMillis()}.jpg")
        // Always written as JPEG at quality 90.
        val schrijf = runCatching {
            doel.outputStream().use { klein.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.getOrDefault(false)
        // Only bitmaps that are distinct objects are recycled, so none is recycled twice.
        if (klein !== gedraaid) klein.recycle()
        if (gedraaid !== ruw) gedraaid.recycle()
        ruw.recycle()
        if (!schrijf || doel.length() == 0L) {
            doel.delete()
            return null
        }
        // Only worth uploading if actually smaller OR it fixes a format.
        if (mime in WEB_SAFE && size > 0 && doel.length() >= size) {
            doel.delete()
            return null
        }
        // "photo.heic" becomes "photo.jpg"; a name without a dot is kept whole; an empty stem
        // becomes "media".
        val stam = name.substringBeforeLast('.', name).ifEmpty { "media" }
        return Klaar(doel, "$stam.jpg", "image/jpeg")
    }

    private fun draai(context: Context, uri: Uri, bmp: Bitmap): Bitmap {
        val stand = context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: return bmp
        // Flips return directly, and unlisted orientations return the bitmap unchanged.
        val graden = when (stand) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postScale(-1f, 1f) }, true)
            ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postScale(1f, -1f) }, true)
            else -> return bmp
        }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(graden) }, true)
    }
}
