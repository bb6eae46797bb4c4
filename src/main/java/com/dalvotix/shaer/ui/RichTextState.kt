package com.dalvotix.shaer.ui

import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Rich-text state behind a [RichEditText]: bold and italic as [StyleSpan]s on the
 * selection, pending styles for typing at a collapsed cursor, links as [URLSpan]s,
 * and export of the text as Html.
 */
class RichTextState {
    internal var edit: RichEditText? = null
    internal var lastSel: Pair<Int, Int>? = null
    internal var lastSelAt: Long = 0L
    // Text set before the editor was attached.
    internal var wachtende: String? = null
    var plain: String by mutableStateOf("")
        internal set
    var typingBold: Boolean by mutableStateOf(false)
        internal set
    var typingItalic: Boolean by mutableStateOf(false)
        internal set

    /** The editor's current non-empty selection, or null when the cursor is collapsed. */
    private fun liveSelection(): Pair<Int, Int>? {
        val e = edit ?: return null
        // coerceAtLeast(0) keeps a negative selection index (no selection) from becoming a range
        // bound.
        val a = minOf(e.selectionStart, e.selectionEnd).coerceAtLeast(0)
        val b = maxOf(e.selectionStart, e.selectionEnd).coerceAtLeast(0)
        return if (a != b) Pair(a, b) else null
    }

    /** The last remembered selection, if it was recorded within the last four seconds
     *  and still fits the text; covers a tap that collapsed the selection. */
    private fun collapsedByTap(): Pair<Int, Int>? {
        val e = edit ?: return null
        val last = lastSel ?: return null
        // 4000 ms window: an older remembered selection is ignored.
        if (System.currentTimeMillis() - lastSelAt > 4000L) return null
        return if (last.second <= e.text.length && last.first < last.second) last else null
    }

    /**
     * With a live selection, or one a tap collapsed moments ago, this adds the style over the
     * range or removes it; with no range it only flips the pending typing style.
     */
    fun toggle(style: Int) {
        val e = edit ?: return
        val sel = liveSelection() ?: collapsedByTap()
        if (sel == null) {
            when (style) {
                Typeface.BOLD -> typingBold = !typingBold
                Typeface.ITALIC -> typingItalic = !typingItalic
            }
            e.requestFocus()
            return
        }
        val a = sel.first
        val b = sel.second
        // Forget the remembered range so a later toggle at a collapsed cursor toggles typing style
        // instead of reusing it.
        lastSel = null
        val text = e.text
        // getSpans returns every span overlapping a..b; each is removed and its parts outside a..b
        // are set again: bold on 0..10 toggled on 2..4 keeps bold on 0..2 and 4..10.
        val bestaande = text.getSpans(a, b, StyleSpan::class.java).filter { it.style == style }
        if (bestaande.isNotEmpty()) bestaande.forEach {
            val s = text.getSpanStart(it)
            val t = text.getSpanEnd(it)
            text.removeSpan(it)
            if (s < a) text.setSpan(StyleSpan(style), s, a, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (t > b) text.setSpan(StyleSpan(style), b, t, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        else text.setSpan(StyleSpan(style), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        e.requestFocus()
        // Re-select after focusing so the styled range stays highlighted for the next toggle.
        e.setSelection(a, b)
    }

    /** Applies the active typing styles to the freshly typed range, merging it with a
     *  span of the same style that ends right where the typing started. */
    internal fun applyTypingStyles(text: Editable, start: Int, count: Int) {
        if (count <= 0) return
        for (slag in listOf(typingBold to Typeface.BOLD, typingItalic to Typeface.ITALIC)) {
            if (!slag.first) continue
            val style = slag.second
            var s0 = start
            val e0 = start + count
            // Replace an adjoining span of the same style, extending the new one back to its start.
            for (span in text.getSpans(start, start, StyleSpan::class.java)) {
                // Merge example: bold on 0..5, two characters typed at 5 gives one bold span on
                // 0..7.
                if (span.style == style && text.getSpanEnd(span) == start) {
                    s0 = minOf(s0, text.getSpanStart(span))
                    text.removeSpan(span)
                }
            }
            text.setSpan(StyleSpan(style), s0, e0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Links the selection (or the last remembered one) to an http(s) [url]. */
    fun link(url: String) {
        val e = edit ?: return
        val sel = liveSelection()
            ?: lastSel?.takeIf { it.second <= e.text.length && it.first < it.second }
            ?: return
        val a = sel.first
        val b = sel.second
        // Any other scheme is ignored without feedback.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        e.text.setSpan(URLSpan(url), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        e.requestFocus()
        e.setSelection(a, b)
    }

    /** The text as Html, or null when there is no editor or the text is blank. */
    fun html(): String? = edit?.text?.takeIf { it.isNotBlank() }?.let { Html.toHtml(it, 0) }

    fun setPlain(text: String) {
        plain = text
        // Without an editor the text waits in wachtende; with one, the cursor goes to the end.
        edit?.let { it.setText(text); it.setSelection(text.length) } ?: run { wachtende = text }
    }

    /** Empties the text and resets the selection and typing styles. */
    fun clear() {
        edit?.setText("")
        plain = ""
        lastSel = null
        typingBold = false
        typingItalic = false
    }
}
