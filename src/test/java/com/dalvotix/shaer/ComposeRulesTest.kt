/*
 * Checks the rules composing depends on, with no device: which MIME types count as media, with
 * their size limits and messages. It also covers when a picture passes as it is or becomes a JPEG,
 * and how note JSON is addressed and escaped for each visibility. The last two parts cover how
 * RichTextState turns styled editor text into HTML and which shared kinds the caps let through.
 */
package com.dalvotix.shaer

import android.app.Application
import android.graphics.Typeface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.media.ImageNormalizer
import com.dalvotix.shaer.media.MediaLimits
import com.dalvotix.shaer.media.ShareGate
import com.dalvotix.shaer.net.Caps
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.Visibility
import com.dalvotix.shaer.ui.RichEditText
import com.dalvotix.shaer.ui.RichTextState
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules composing rests on: media limits, picture normalising, note addressing, rich text, the share gate. */
@RunWith(RobolectricTestRunner::class)
class ComposeRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test fun mediaLimitsTakeOnlyMediaAndNameTheLimit() {
        assertTrue(MediaLimits.isMedia("image/heic") && MediaLimits.isMedia("audio/ogg") && MediaLimits.isMedia("video/webm"))
        // The check is case-sensitive: "IMAGE/PNG" is not media, and neither is an empty type.
        assertFalse(MediaLimits.isMedia("application/pdf") || MediaLimits.isMedia("IMAGE/PNG") || MediaLimits.isMedia(""))
        // Limits are in bytes: 16 shl 20 is 16 MiB for images, 64 MiB for audio and 600 MiB for
        // video; text/plain is not media but still gets 16 MiB.
        assertEquals(listOf(16L shl 20, 64L shl 20, 600L shl 20, 16L shl 20),
            listOf("image/png", "audio/mp4", "video/mp4", "text/plain").map(MediaLimits::maxBytes))
        assertEquals("That file is too big (over 600 MB).", MediaLimits.tooBig("video/mp4"))
        // A server limit of 2 MiB is named as the server's; with 0, the message falls back to the
        // kind's own limit, 64 MB for audio.
        assertEquals("That file is too big (the server takes up to 2 MB).", MediaLimits.tooBigServer(2L shl 20, "video/mp4"))
        assertEquals("That file is too big (over 64 MB).", MediaLimits.tooBigServer(0, "audio/mp4"))
    }

    @Test fun imageNormalizerKeepsAWebReadyPictureAndConvertsOneThatIsNot() {
        // Writes the bytes to a cache file and asks webReady about it; null means the file can be
        // sent as it is.
        fun ready(name: String, mime: String, bytes: ByteArray): ImageNormalizer.Klaar? {
            val f = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
            return ImageNormalizer.webReady(ctx, Uri.fromFile(f), mime, name, f.length())
        }
        assertNull(ready("small.png", "image/png", picture("png")))
        assertNull(ready("moving.gif", "image/gif", picture("gif", 4000, 10)))
        // A BMP is converted: the name keeps its stem with a .jpg ending, and the type becomes
        // image/jpeg.
        val made = ready("scan.bmp", "image/bmp", picture("bmp"))!!
        assertEquals("scan.jpg" to "image/jpeg", made.name to made.mime)
        assertTrue(made.file.length() > 0)
        // A 3000 by 60 PNG is converted because of its size, not its format.
        assertEquals("wide.jpg", ready("wide.png", "image/png", noise(3000, 60))!!.name) // over the long edge
    }

    /** A picture that does not compress, so its JPEG comes out smaller than the PNG. */
    private fun noise(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // The fixed seed gives the same pixels, and so the same bytes, on every run.
        val r = Random(1)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, r.nextInt())
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test fun noteJsonAddressesPerVisibilityAndEscapes() {
        val followers = "https://s.example/users/alice/followers"
        val bob = "https://s.example/users/bob"
        fun to(v: Visibility, text: String = "hi") = DalvotixClient.noteJson(text, null, v, followers, listOf(bob))
        // Public notes go to the followers with the public address in cc; the content is escaped
        // and wrapped in a paragraph, while source keeps the raw text.
        val pub = to(Visibility.PUBLIC, "a<b & c>")
        assertEquals(followers, pub.getJSONArray("to").getString(0))
        assertEquals(DalvotixClient.AS_PUBLIC, pub.getJSONArray("cc").getString(0))
        assertEquals("<p>a&lt;b &amp; c&gt;</p>", pub.getString("content"))
        assertEquals("a<b & c>", pub.getJSONObject("source").getString("content"))
        // Friends notes go to the followers only and carry no cc.
        val friends = to(Visibility.FRIENDS)
        assertEquals(listOf(followers), (0 until friends.getJSONArray("to").length()).map { friends.getJSONArray("to").getString(it) })
        assertFalse(friends.has("cc"))
        // Participants notes go only to the listed people; when the text is a single space, no
        // content or source is written.
        val only = to(Visibility.PARTICIPANTS, " ")
        assertEquals(1, only.getJSONArray("to").length())
        assertEquals(bob, only.getJSONArray("to").getString(0))
        assertFalse(only.has("cc") || only.has("content") || only.has("source"))
    }

    @Test fun richTextHtmlCarriesStylesAndHttpLinksOnly() {
        val state = RichTextState()
        // html() gives null before anything is typed, and again below for text that is only
        // spaces.
        assertNull(state.html())
        val e = RichEditText(ctx).apply { attach(state) }
        state.setPlain("   ")
        assertNull(state.html())
        state.setPlain("Hello bold world")
        // Styles apply to the current selection: 6 to 10 is "bold" and 11 to 16 is "world".
        e.setSelection(6, 10); state.toggle(Typeface.BOLD)
        e.setSelection(11, 16); state.toggle(Typeface.ITALIC)
        // A javascript: link is not applied, so "Hello" stays plain in the HTML.
        e.setSelection(0, 5); state.link("javascript:alert(1)")
        assertTrue(state.html()!!, state.html()!!.contains("Hello <b>bold</b> <i>world</i>"))
        // The selection is still 0 to 5, so the https link wraps "Hello"; toggling bold on 6 to 10
        // a second time removes it.
        state.link("https://example.org/")
        e.setSelection(6, 10); state.toggle(Typeface.BOLD)
        assertTrue(state.html()!!, state.html()!!.contains("<a href=\"https://example.org/\">Hello</a> bold <i>world</i>"))

        val typing = RichTextState()
        val t = RichEditText(ctx).apply { attach(typing) }
        // With nothing selected, the toggle sets a typing style, and text typed afterwards picks
        // it up through the editor's text watcher.
        typing.toggle(Typeface.BOLD)
        t.append("loud")
        assertTrue(typing.html()!!, typing.html()!!.contains("<b>loud</b>"))
        // The editor copies its text into plain on each change.
        assertEquals("loud", typing.plain)
    }

    @Test fun shareGateLetsThroughOnlyTheKindsTheCapsAllow() {
        // Caps with images and video turned off and every other setting left at its default.
        val noPhotosNoVideo = Caps(images = false, video = false)
        assertTrue(ShareGate.allowed("audio/mp4", noPhotosNoVideo))
        assertFalse(ShareGate.allowed("image/png", noPhotosNoVideo) || ShareGate.allowed("video/mp4", noPhotosNoVideo))
        // Even the default Caps refuse a non-media type, and type matching is case-sensitive.
        assertFalse(ShareGate.allowed("application/pdf", Caps()) || ShareGate.allowed("IMAGE/PNG", Caps()))
        // Each refused kind comes out once, images before video, though the input names video
        // first and has two image types.
        val refused = ShareGate.refusedKinds(listOf("video/mp4", "audio/ogg", "image/png", "image/jpeg"), noPhotosNoVideo)
        assertEquals(listOf(ShareGate.IMAGES, ShareGate.VIDEO), refused)
        assertEquals("Your guardians have photos and video turned off for now, so that was left out. You can ask about it in Shaer.",
            ShareGate.explain(refused))
        assertTrue(ShareGate.explain(listOf(ShareGate.IMAGES, ShareGate.MUSIC, ShareGate.VIDEO))!!.contains(" photos, audio and video turned off"))
        // With nothing refused there is nothing to explain, so explain gives null.
        assertNull(ShareGate.explain(ShareGate.refusedKinds(listOf("audio/ogg"), noPhotosNoVideo)))
    }
}
