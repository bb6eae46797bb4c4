/*
 * Text callback that encodes the captured bitmap as PNG bytes and hands them, with meta, quote and
 * the typed words, to model.helpRequest. The Boolean result goes to IgnoreBooleanChange, and
 * helpCapture is cleared right after the call without waiting for any outcome.
 */
package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalvotix.shaer.DalvotixViewModel
import java.io.ByteArrayOutputStream

internal class HelpRequestSender(
    private val bmp: Bitmap,
    private val model: DalvotixViewModel,
    private val meta: String,
    private val quote: String,
    private val helpCapture: MutableState<Triple<Bitmap, String, String>?>,
) : (String) -> Unit {
    override fun invoke(words: String) {
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
        val bs = bos.toByteArray()
        model.helpRequest(bs, meta, quote, words, IgnoreBooleanChange)
        setHelpCapture(helpCapture, null)
    }
}
