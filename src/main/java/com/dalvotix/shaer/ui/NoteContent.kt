package com.dalvotix.shaer.ui

import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.viewinterop.AndroidView

/*
 * Note HTML rendering: either reduced to a Compose [AnnotatedString] (bold / italic /
 * link colour / paragraphs / inline custom emoji), or shown in a locked-down WebView.
 */

/**
 * Parse note HTML into a styled [AnnotatedString], colouring anchors with [linkColor],
 * bolding `<strong>`/`<b>`, italicising `<em>`/`<i>`, and keeping blocks/line breaks.
 * Shortcodes declared in [emojis] become inline-content placeholders outside of code spans.
 */
fun noteAnnotated(html: String, linkColor: Color, emojis: Map<String, String> = emptyMap()): AnnotatedString {
    // Styled runs go into this builder; raw character data waits in pending until a tag or the end
    // of input flushes it.
    val out = AnnotatedString.Builder()
    val pending = StringBuilder()
    // These are nesting depths, not flags, so `<b><b>x</b>y</b>` keeps "y" bold until the outer
    // close.
    var bold = 0
    var italic = 0
    var link = 0
    // `code || pre` depth — a custom-emoji shortcode inside a code span must stay literal
    // (matches injectEmojiImages), so emoji substitution is skipped while inside code.
    var code = 0

    fun appendText(text: String) {
        // No declared emoji, or inside code: a plain append.
        if (emojis.isEmpty() || code > 0) {
            out.append(text)
            return
        }
        var cursor = 0
        // Matches never overlap, so in ":x:y:" only ":x:" is tried, even when it is undeclared.
        for (m in SHORTCODE.findAll(text)) {
            val url = emojis[m.value] ?: continue   // not a declared emoji → stays literal text
            if (m.range.first > cursor) out.append(text.substring(cursor, m.range.first))
            // The inline-content id is the URL, matching the keys built by emojiInlineContent; the
            // shortcode is the alternate text.
            out.appendInlineContent(url, m.value)
            cursor = m.range.last + 1
        }
        if (cursor < text.length) out.append(text.substring(cursor))
    }

    fun flush() {
        // An empty run pushes no style, so adjacent tags don't leave empty spans.
        if (pending.isEmpty()) return
        val weight = if (bold > 0) FontWeight.Bold else null
        val posture = if (italic > 0) FontStyle.Italic else null
        val color = if (link > 0) linkColor else Color.Unspecified
        // The style reflects the counters as they stand now, which is why every tag branch flushes
        // before changing a counter.
        out.pushStyle(SpanStyle(color = color, fontWeight = weight, fontStyle = posture))
        // Entities are decoded after accumulation, so a decoded "&lt;" can never be read as a tag.
        appendText(decodeEntities(pending.toString()))
        out.pop()
        pending.setLength(0)
    }

    var i = 0
    while (i < html.length) {
        val c = html[i]
        if (c == '<') {
            // A '<' with no later '>' is kept as literal text rather than dropping the rest of the
            // note.
            val end = html.indexOf('>', i)
            if (end < 0) { pending.append(c); i++; continue }
            val raw = html.substring(i + 1, end)
            val closing = raw.startsWith("/")
            val name = tagName(raw)
            when (name) {
                "br" -> { flush(); out.append("\n") }
                "p", "div", "blockquote" -> { flush(); if (closing) out.append("\n\n") }
                "strong", "b" -> { flush(); bold = (bold + if (closing) -1 else 1).coerceAtLeast(0) }
                "em", "i" -> { flush(); italic = (italic + if (closing) -1 else 1).coerceAtLeast(0) }
                "a" -> { flush(); link = (link + if (closing) -1 else 1).coerceAtLeast(0) }
                // The tags are dropped, their text kept; only the code depth is tracked.
                "pre", "code" -> { flush(); code = (code + if (closing) -1 else 1).coerceAtLeast(0) }
                // lists & other tags: text flows through normally (bullets omitted).
            }
            // The whole tag, including attributes such as href, is consumed; a link keeps only its
            // colour.
            i = end + 1
        } else {
            pending.append(c); i++
        }
    }
    flush()
    // Trimming runs on the finished string because leading breaks and the "\n\n" after a final
    // paragraph are only known at the end.
    return trimAnnotated(out.toAnnotatedString())
}

/**
 * A colon-delimited run of letters, digits, '_', '+' or '-', e.g. ":blob_cat:"; ": x:" does not
 * match.
 */
private val SHORTCODE = Regex(":[A-Za-z0-9_+-]+:")

/**
 * The inline-content map backing `:shortcode:` placeholders — pass to `Text(inlineContent =)`.
 * One entry per unique emoji URL, keyed by that URL.
 */
@Composable
fun emojiInlineContent(emojis: Map<String, String>): Map<String, InlineTextContent> {
    if (emojis.isEmpty()) return emptyMap()
    // Shortcodes sharing a URL share one entry, since the id appended for each is the URL.
    return emojis.values.distinct().associateWith { url ->
        InlineTextContent(Placeholder(1.25.em, 1.25.em, PlaceholderVerticalAlign.TextCenter)) { alt ->
            val bmp = rememberRemoteBitmap(url)
            // Until a bitmap is available, the placeholder still reserves its 1.25em square, so
            // text does not reflow.
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = alt,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

private fun tagName(raw: String): String {
    val body = if (raw.startsWith("/")) raw.substring(1) else raw
    // One leading '/' is dropped and the name stops at whitespace or '/', so "br/" and "BR " both
    // give "br".
    return body.takeWhile { it != ' ' && it != '/' && it != '\t' && it != '\n' }.lowercase()
}

private fun decodeEntities(s: String): String = s
    .replace("&nbsp;", "\u00A0")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")
    .replace("&apos;", "'")
    .replace("&amp;", "&") // last, so an encoded &amp;lt; stays literal

/** Drop leading/trailing blank lines and whitespace so the card doesn't carry dead space. */
private fun trimAnnotated(a: AnnotatedString): AnnotatedString {
    var s = 0
    var e = a.length
    // The no-break space counts as whitespace because decodeEntities turns &nbsp; into it.
    fun ws(c: Char) = c == '\n' || c == ' ' || c == '\t' || c == '\u00A0'
    while (s < e && ws(a[s])) s++
    while (e > s && ws(a[e - 1])) e--
    return a.subSequence(s, e)
}

/**
 * Render a note's HTML in a WebView, sized to the page's content height once it has
 * loaded so it doesn't scroll. Scripts, file/content access, DOM storage, caching and
 * zoom are off, and link navigation is blocked.
 */
@Composable
fun NoteWebView(html: String, modifier: Modifier = Modifier) {
    val dark = isSystemInDarkTheme()
    val density = LocalDensity.current
    // Keyed on html, so new content starts unsized instead of inheriting the previous note's
    // height.
    var heightDp by remember(html) { mutableStateOf(0.dp) }
    // The client below is made once, so it sets the height through this, which always writes the
    // state of the html shown now.
    val setHeight by rememberUpdatedState<(Dp) -> Unit> { heightDp = it }

    AndroidView(
        modifier = if (heightDp > 0.dp) modifier.height(heightDp) else modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.javaScriptEnabled = false      // no script needed
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.setSupportZoom(false)
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean = true    // never navigate away from the note content
                    override fun onPageFinished(view: WebView?, url: String?) {
                        view ?: return
                        // contentHeight is in CSS pixels; e.g. 300 at density 2.75 gives 825 px,
                        // which converts back to 300 dp.
                        val px = view.contentHeight * view.resources.displayMetrics.density
                        // A zero report leaves any earlier height in place rather than collapsing
                        // the view.
                        if (px > 0) setHeight(with(density) { px.toInt().toDp() })
                    }
                }
            }
        },
        update = { web ->
            web.loadDataWithBaseURL(null, wrapNoteHtml(html, dark), "text/html", "UTF-8", null)
        },
    )
}

/**
 * Remove `<video>` elements (when [hasVideos]) and `<audio>` elements (when [hasAudio]) —
 * paired blocks with their content as well as lone or self-closing tags — from a note's HTML.
 * With both flags false the HTML is returned unchanged.
 */
fun stripPlayedMedia(html: String, hasVideos: Boolean, hasAudio: Boolean): String {
    var out = html
    if (hasVideos) {
        // Paired blocks go first; removing lone tags first would strip only the opening tag and
        // leave the content. The lazy match keeps two blocks from being merged with the text
        // between them.
        out = out.replace(Regex("<video\\b[^>]*>[\\s\\S]*?</video>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<video\\b[^>]*/?>", RegexOption.IGNORE_CASE), "")
    }
    if (hasAudio) {
        out = out.replace(Regex("<audio\\b[^>]*>[\\s\\S]*?</audio>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<audio\\b[^>]*/?>", RegexOption.IGNORE_CASE), "")
    }
    return out
}

/**
 * Pre-substitute `:shortcode:` spans in a note's HTML with inline `<img>` tags, for the
 * **WebView path** (which renders raw HTML and can't take `InlineTextContent`). Only
 * shortcodes declared in [emojis] are replaced; anything else — and everything inside a
 * `<code>`/`<pre>` span — is left untouched. A no-op when [emojis] is empty.
 */
fun injectEmojiImages(html: String, emojis: Map<String, String>): String {
    if (emojis.isEmpty()) return html
    val out = StringBuilder()
    var i = 0
    var codeDepth = 0
    while (i < html.length) {
        val c = html[i]
        if (c != '<') {
            // A plain-text run up to the next tag — substitute shortcodes unless in code.
            val next = html.indexOf('<', i).let { if (it < 0) html.length else it }
            val run = html.substring(i, next)
            out.append(if (codeDepth > 0) run else substituteEmojiHtml(run, emojis))
            i = next
            continue
        }
        val end = html.indexOf('>', i)
        if (end < 0) {
            // An unterminated tag and everything after it is copied verbatim.
            out.append(html, i, html.length)
            break
        }
        val raw = html.substring(i + 1, end)
        val name = raw.trimStart('/').takeWhile { it != ' ' && it != '/' && it != '\t' && it != '\n' }.lowercase()
        // The tag itself is always copied; only text runs are rewritten.
        if (name == "code" || name == "pre") {                 // track code spans; tag stays
            codeDepth = (codeDepth + if (raw.startsWith("/")) -1 else 1).coerceAtLeast(0)
        }
        out.append(html, i, end + 1)
        i = end + 1
    }
    return out.toString()
}

/** Replace each known `:shortcode:` in a plain-text HTML run with a sized `<img>`; leave unknown ones literal. */
private fun substituteEmojiHtml(text: String, emojis: Map<String, String>): String =
    SHORTCODE.replace(text) { m ->
        val url = emojis[m.value]
        if (url != null) {
            "<img src=\"$url\" alt=\"${m.value}\" style=\"height:1.15em;vertical-align:text-bottom;\">"
        } else {
            m.value
        }
    }

private fun wrapNoteHtml(inner: String, dark: Boolean): String {
    val fg = if (dark) "#e6e6e6" else "#111111"
    val link = if (dark) "#6ca8ff" else "#0a58ff"
    return """
        <!doctype html><html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; img-src https: data:;">
        <style>
          html,body{margin:0;padding:0;background:transparent;color:$fg;
            font-family:-apple-system,Roboto,system-ui,sans-serif;font-size:16px;
            line-height:1.45;word-wrap:break-word;overflow-wrap:anywhere;}
          a{color:$link;text-decoration:none;}
          img{max-width:100%;height:auto;}
          p{margin:0 0 0.7em;} p:last-child{margin-bottom:0;}
        </style></head><body>$inner</body></html>
    """.trimIndent()
}

/** The words of a note's HTML without its markup, as a help request quotes them. */
fun notePlainText(html: String): String = noteAnnotated(html, Color.Unspecified).text
