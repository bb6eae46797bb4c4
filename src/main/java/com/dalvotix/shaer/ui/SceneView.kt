/*
 * Renders a theme document's scene in Compose, and draws menu chips from a template node.
 * ThemeSceneView walks the document's nodes in order and sends each one to a placement routine by
 * type. Shapes and groups are drawn through BackdropNode, while repeat nodes become one filled-in
 * template copy per collection item through Leaf. A frame clock advances the time that drives the
 * "bob" animation. Theme sprites are decoded once per path, and remote sprites are fetched off the
 * main thread into the shared sceneBitmapCache. The chip path, ThemeMenuChip into ChipNode, draws
 * a template recursively and can use a rect with fit "text" as a plate behind each text.
 */
package com.dalvotix.shaer.ui

import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotix.shaer.theme.CircleNode
import com.dalvotix.shaer.theme.GroupNode
import com.dalvotix.shaer.theme.Node
import com.dalvotix.shaer.theme.RectNode
import com.dalvotix.shaer.theme.RepeatNode
import com.dalvotix.shaer.theme.SpriteNode
import com.dalvotix.shaer.theme.TextNode
import com.dalvotix.shaer.theme.ThemeData
import com.dalvotix.shaer.theme.ThemePackage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * Tekent de scène van een themapakket (doc + baseDir) met Compose: tekst, sprites,
 * vormen op een anchor en herhaalde templates over een collectie.
 */

// Cache voor externe sprites, zodat herhaald tekenen ze niet opnieuw laadt.
private val sceneBitmapCache = mutableMapOf<String, ImageBitmap>()

/**
 * Fixed height of the box that ThemeMenuChip lays a chip out in; chip content is centred
 * vertically within it.
 */
val CHIP_HEIGHT = 52.dp

/**
 * Each node gets its own full-size layer, and layers are stacked in document order, so later nodes
 * draw over earlier ones.
 */
@Composable
fun ThemeSceneView(
    pkg: ThemePackage,
    data: ThemeData,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    val doc = pkg.doc
    val baseDir = pkg.baseDir
    // Met [animate] loopt de tijd per frame mee, vanaf het eerste frame; anders blijft hij op 0.
    val timeMs = if (animate) {
        // The first frame's timestamp becomes the start, so value counts milliseconds since the
        // first frame. The loop ends when produceState cancels its coroutine as the view leaves
        // composition.
        produceState(0L) {
            val start = withInfiniteAnimationFrameMillis { it }
            while (true) withInfiniteAnimationFrameMillis { value = it - start }
        }
    } else {
        // With a constant 0, a "bob" with phaseByIndex still gives each item a fixed offset of
        // amplitude·sin(i).
        remember { mutableStateOf(0L) }
    }
    // For example, 1500 ms becomes 1.5 s, which is the unit that anim.period is divided into.
    val timeSec = timeMs.value / 1000f

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(resolveColor(doc.background.color, doc.palette)),
    ) {
        // The scene's size in dp lets the fractional x and y of nodes be turned into dp offsets
        // further down.
        val w = maxWidth
        val h = maxHeight
        // Node types that are not listed below are skipped without drawing anything.
        for (node in doc.nodes) {
            when (node) {
                is TextNode -> AnchoredText(node, doc.palette, data, w, h)
                is SpriteNode -> AnchoredSprite(node, baseDir, w, h)
                is RepeatNode -> RepeatScatter(node, doc.palette, data, baseDir, w, h, timeSec)
                is GroupNode -> AnchoredShape(node.anchor, node.x, node.y, w, h) {
                    // The scene width w is passed on so that a rect with fit "width" can span the
                    // whole scene.
                    BackdropNode(node, doc.palette, data, baseDir, w)
                }
                is CircleNode -> AnchoredShape(node.anchor, node.x, node.y, w, h) {
                    BackdropNode(node, doc.palette, data, baseDir, w)
                }
                is RectNode -> AnchoredShape(node.anchor, node.x, node.y, w, h) {
                    BackdropNode(node, doc.palette, data, baseDir, w)
                }
                else -> {}
            }
        }
    }
}

/**
 * Eén vorm geplaatst op een scherm-anchor, verschoven met fractie ([x],[y]) van de scène;
 * de inhoud staat ongebonden gecentreerd in een vak van 0 dp.
 */
@Composable
private fun AnchoredShape(
    anchor: String, x: Float, y: Float, w: Dp, h: Dp, inhoud: @Composable () -> Unit,
) {
    // The shape's content is centred on the anchor point plus the offset, rather than hanging from
    // its corner. For example, with anchor "center", x = 0.1 and w = 400 dp, the centre lands 40
    // dp right of the scene centre.
    Box(Modifier.fillMaxSize()) {
        // A zero-size box combined with unbounded wrapContentSize lets content of any size
        // overflow evenly around that single point.
        Box(
            Modifier
                .align(anchorAlignment(anchor))
                .offset(w * x, h * y)
                .size(0.dp)
                .wrapContentSize(Alignment.Center, unbounded = true),
            contentAlignment = Alignment.Center,
        ) { inhoud() }
    }
}

/**
 * Tekent een knoop verschoven met zijn dx/dy; een rect met fit "width" krijgt de
 * breedte van het toneel, een groep tekent zijn kinderen gecentreerd.
 */
@Composable
internal fun BackdropNode(
    node: Node, palette: Map<String, String>, data: ThemeData, baseDir: File, toneelBreed: Dp,
) {
    // The shared dx/dy shift in dp; node types not listed here get no shift.
    val duw = Modifier.offset(
        when (node) {
            is CircleNode -> node.dx.dp
            is RectNode -> node.dx.dp
            is GroupNode -> node.dx.dp
            is TextNode -> node.dx.dp
            is SpriteNode -> node.dx.dp
            else -> 0.dp
        },
        when (node) {
            is CircleNode -> node.dy.dp
            is RectNode -> node.dy.dp
            is GroupNode -> node.dy.dp
            is TextNode -> node.dy.dp
            is SpriteNode -> node.dy.dp
            else -> 0.dp
        },
    )
    // The opacity is multiplied into the resolved colour's alpha, not applied as a layer alpha.
    when (node) {
        is CircleNode -> Box(
            duw
                .size((node.radius * 2).dp)
                .clip(CircleShape)
                .background(resolveColor(node.color, palette).copy(alpha = node.opacity)),
        )
        is RectNode -> Box(
            duw
                .size(
                    if (node.fit == "width") toneelBreed else node.width.dp,
                    node.height.dp,
                )
                .clip(RoundedCornerShape(node.corner.dp))
                .background(resolveColor(node.color, palette).copy(alpha = node.opacity)),
        )
        is TextNode -> Text(
            text = resolveText(node.text, data.scalars, null),
            modifier = duw,
            color = resolveColor(node.color, palette).copy(alpha = node.opacity),
            fontSize = node.size.sp,
        )
        is SpriteNode -> {
            // The sprite is drawn only when the file decodes; otherwise this node draws nothing.
            val bmp = rememberThemeBitmap(File(baseDir, node.src))
            if (bmp != null) Image(
                bitmap = bmp, contentDescription = null,
                modifier = duw.size(node.width.dp, node.height.dp),
                alpha = node.opacity,
            )
        }
        is GroupNode -> Box(duw, contentAlignment = Alignment.Center) {
            // Children stack centred in the group box, each shifted by its own dx/dy on top of the
            // group's. Nested groups recurse with the same stage width.
            node.children.forEach { BackdropNode(it, palette, data, baseDir, toneelBreed) }
        }
        else -> {}
    }
}

@Composable
private fun AnchoredText(node: TextNode, palette: Map<String, String>, data: ThemeData, w: Dp, h: Dp) {
    // Padding rather than offset moves the text, so the shift depends on the anchor. With
    // "center", x = 0.1 and w = 400 dp, the padded box stays centred and the text moves 20 dp.
    // With end or bottom anchors, the padding grows toward the start/top edge.
    Box(Modifier.fillMaxSize()) {
        Text(
            text = resolveText(node.text, data.scalars, item = null),
            modifier = Modifier
                .align(anchorAlignment(node.anchor))
                .padding(start = w * node.x, top = h * node.y),
            color = resolveColor(node.color, palette).copy(alpha = node.opacity),
            fontSize = node.size.sp,
        )
    }
}

/**
 * Placement follows the same padding rule as AnchoredText, and the width/height size applies
 * inside the padding.
 */
@Composable
private fun AnchoredSprite(node: SpriteNode, baseDir: File, w: Dp, h: Dp) {
    // Zonder gedecodeerde bitmap tekent de sprite niets.
    val bitmap = rememberThemeBitmap(File(baseDir, node.src)) ?: return
    Box(Modifier.fillMaxSize()) {
        Image(
            bitmap = bitmap, contentDescription = null,
            modifier = Modifier
                .align(anchorAlignment(node.anchor))
                .padding(start = w * node.x, top = h * node.y)
                .size(node.width.dp, node.height.dp),
            alpha = node.opacity,
        )
    }
}

/**
 * Herhaalt de template-groep van [node] voor elk item uit de collectie [RepeatNode.over],
 * verspreid over de scène. Zonder groep als template wordt niets getekend.
 */
@Composable
private fun RepeatScatter(
    node: RepeatNode, palette: Map<String, String>, data: ThemeData, baseDir: File,
    w: Dp, h: Dp, timeSec: Float,
) {
    // A missing collection gives an empty list, and then no copies are drawn.
    val items = data.collections[node.over].orEmpty()
    val group = node.template as? GroupNode ?: return
    // Straal van de eerste cirkel in de template, om het item rond zijn positie te centreren.
    val disc = group.children.filterIsInstance<CircleNode>().firstOrNull()?.radius ?: 24f
    val anim = group.animate
    items.forEachIndexed { i, item ->
        // Vaste pseudo-willekeurige spreiding per index, binnen een band van de scène.
        val nx = 0.12f + frac(i * 0.61803f + 0.13f) * 0.76f
        val ny = 0.30f + frac(i * 0.41f + 0.19f) * 0.52f
        Box(Modifier.fillMaxSize()) {
            // The lambda offset works in pixels. The copy's top-left goes to the scatter point
            // minus the disc radius, so a circle of that radius centred in the box sits on the
            // point. With w = 400 dp and nx ≈ 0.219, x ≈ 87.5 − 24 = 63.5 dp.
            Box(
                Modifier.offset {
                    // "bob": sinusbeweging op en neer, per index in fase verschoven als phaseByIndex.
                    val dy = if (anim != null && anim.kind == "bob") {
                        // One full sine cycle takes anim.period seconds.
                        val t = timeSec * (2 * PI).toFloat() / anim.period
                        // With phaseByIndex, index i adds i radians, so neighbouring items bob out
                        // of step.
                        val phase = if (anim.phaseByIndex) i.toFloat() else 0f
                        anim.amplitude.dp.toPx() * sin(t + phase)
                    } else {
                        0f
                    }
                    // toInt truncates toward zero, dropping any fraction of a pixel.
                    IntOffset(
                        (w.toPx() * nx - disc.dp.toPx()).toInt(),
                        (h.toPx() * ny - disc.dp.toPx() + dy).toInt(),
                    )
                },
                contentAlignment = Alignment.Center,
            ) {
                // Template leaves read only this item's slots, not the scene scalars.
                group.children.forEach { Leaf(it, palette, item, baseDir) }
            }
        }
    }
}

/** Eén bladknoop van een templategroep, ingevuld met de {slot}s van een item. */
@Composable
private fun Leaf(node: Node, palette: Map<String, String>, item: Map<String, String>, baseDir: File) {
    // Unlike BackdropNode, leaves get no dx/dy shift; they stack centred in the copy's box.
    when (node) {
        is CircleNode -> Box(
            Modifier
                .size((node.radius * 2).dp)
                .clip(CircleShape)
                .background(resolveColor(node.color, palette).copy(alpha = node.opacity)),
        )
        is TextNode -> Text(
            text = resolveText(node.text, null, item),
            color = resolveColor(node.color, palette).copy(alpha = node.opacity),
            fontSize = node.size.sp,
        )
        is SpriteNode -> {
            // The sprite path itself can hold slots, so each item can point to its own image.
            val src = resolveText(node.src, null, item)
            // http-bronnen worden extern geladen, de rest komt uit het themapakket.
            val bitmap = when {
                // An empty resolved path draws nothing, without any lookup.
                src.isEmpty() -> null
                // A prefix check on "http" also matches "https" URLs.
                src.startsWith("http") -> rememberRemoteBitmap(src)
                else -> rememberThemeBitmap(File(baseDir, src))
            }
            // Crop fills the full width × height box, and shape "circle" then clips it round.
            if (bitmap != null) Image(
                bitmap = bitmap, contentDescription = null,
                modifier = Modifier
                    .size(node.width.dp, node.height.dp)
                    .then(if (node.shape == "circle") Modifier.clip(CircleShape) else Modifier),
                contentScale = ContentScale.Crop,
                alpha = node.opacity,
            )
        }
        else -> {}
    }
}

/** Decodeert een themasprite eenmaal per pad naar een [ImageBitmap]; null als dat mislukt. */
@Composable
private fun rememberThemeBitmap(file: File): ImageBitmap? =
    remember(file.path) {
        // The path is the remember key, so recompositions reuse the decoded image. A null from
        // decodeFile or a thrown exception both give null, and decoding happens on the composing
        // thread.
        runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()
    }

/** Laadt een externe sprite op de IO-dispatcher en bewaart hem in [sceneBitmapCache]. */
@Composable
private fun rememberRemoteBitmap(url: String): ImageBitmap? {
    // Seeding from the shared cache shows an already-fetched URL on the first frame, with no
    // fetch.
    val bmp = remember(url) { mutableStateOf(sceneBitmapCache[url]) }
    // Keyed on url, so a new URL cancels a running load and starts a new one.
    LaunchedEffect(url) {
        if (bmp.value == null) {
            // Only a non-null result is stored. The cache write happens after withContext returns,
            // back on the effect's context and not on the IO dispatcher.
            bmp.value = withContext(Dispatchers.IO) {
                fetchRemoteBitmap(url)
            }?.also { sceneBitmapCache[url] = it }
        }
    }
    return bmp.value // null tot de bitmap geladen is
}

// ── pure helpers ────────────────────

/**
 * Vult {veld}s in een template in: eerst uit het item, dan uit de scalars.
 * Velden zonder waarde blijven ongewijzigd staan.
 */
fun resolveText(
    template: String,
    scalars: Map<String, String>?,
    item: Map<String, String>?,
): String {
    // Fast path: without '{' there are no slots, and the template is returned as is.
    if ('{' !in template) return template
    val sb = StringBuilder(template.length)
    var i = 0
    while (i < template.length) {
        val c = template[i]
        if (c == '{') {
            // indexOf from i + 1 returns either -1 or a value above i, so this check only rejects
            // an unclosed brace.
            val end = template.indexOf('}', i + 1)
            if (end > i) {
                val key = template.substring(i + 1, end)
                // Item values take precedence over scalars with the same key.
                val value = item?.get(key) ?: scalars?.get(key)
                // For an unknown key, only the '{' is copied and scanning resumes right after it.
                // So "{a}-{b}" with a = 1 and no b gives "1-{b}", and "{{a}}" gives "{1}".
                if (value != null) { sb.append(value); i = end + 1; continue }
            }
        }
        sb.append(c); i++
    }
    return sb.toString()
}

/**
 * A colour starting with "@" names a palette entry, and a missing entry becomes black. Any string
 * that Color.parseColor cannot parse makes it throw IllegalArgumentException.
 */
fun resolveColor(value: String, palette: Map<String, String>): Color {
    val hex = if (value.startsWith("@")) palette[value.drop(1)] ?: "#000000" else value
    return Color(AndroidColor.parseColor(hex))
}

/**
 * Any anchor not listed here, "top-left" included, falls back to TopStart.
 */
private fun anchorAlignment(anchor: String): Alignment = when (anchor) {
    "center" -> Alignment.Center
    "top-right" -> Alignment.TopEnd
    "bottom-left" -> Alignment.BottomStart
    "bottom-right" -> Alignment.BottomEnd
    "bottom-center" -> Alignment.BottomCenter
    "top-center" -> Alignment.TopCenter
    else -> Alignment.TopStart // "top-left"
}

/**
 * Returns the fractional part in [0, 1), also for negative input: -0.25 gives 0.75.
 */
private fun frac(x: Float): Float = x - floor(x.toDouble()).toFloat()

@Composable
fun ThemeMenuChip(
    template: Node,
    palette: Map<String, String>,
    label: String,
    baseDir: File,
    modifier: Modifier = Modifier,
) {
    // Only the slot {label} is filled for chips, and no scalars are available.
    val item = mapOf("label" to label)
    Box(modifier.height(CHIP_HEIGHT), contentAlignment = Alignment.CenterStart) {
        ChipNode(template, palette, item, baseDir)
    }
}

/** Straal van de eerste cirkel (ook binnen groepen) met een straal groter dan 0, anders 0. */
fun chipDiscRadius(node: Node?): Float = when (node) {
    is CircleNode -> node.radius
    is GroupNode -> node.children.firstNotNullOfOrNull { child ->
        chipDiscRadius(child).takeIf { it > 0f }
    } ?: 0f
    else -> 0f
}

/**
 * Tekent een knoop van een menuchip. Een tekst met [plaat] krijgt die rect als
 * achtergrondplaat rond de tekst.
 */
@Composable
private fun ChipNode(
    node: Node,
    palette: Map<String, String>,
    item: Map<String, String>,
    baseDir: File,
    plaat: RectNode? = null,
) {
    // Rect and circle below ignore this shift and apply their own centred offset.
    val duw = Modifier.offset(
        when (node) {
            is TextNode -> node.dx.dp
            is CircleNode -> node.dx.dp
            is SpriteNode -> node.dx.dp
            is GroupNode -> node.dx.dp
            is RectNode -> node.dx.dp
            else -> 0.dp
        },
        when (node) {
            is TextNode -> node.dy.dp
            is CircleNode -> node.dy.dp
            is SpriteNode -> node.dy.dp
            is GroupNode -> node.dy.dp
            is RectNode -> node.dy.dp
            else -> 0.dp
        },
    )
    // For rects and circles, dx marks the horizontal centre and dy the top. For example, a circle
    // with radius 20 and dx 30 starts at 10 dp.
    when (node) {
        is RectNode -> Box(
            Modifier
                .offset((node.dx - node.width / 2).dp, node.dy.dp)
                .size(node.width.dp, node.height.dp)
                .clip(RoundedCornerShape(node.corner.dp))
                .background(resolveColor(node.color, palette).copy(alpha = node.opacity)),
        )
        is CircleNode -> Box(
            Modifier
                .offset((node.dx - node.radius).dp, node.dy.dp)
                .size((node.radius * 2).dp)
                .clip(CircleShape)
                .background(resolveColor(node.color, palette).copy(alpha = node.opacity)),
        )
        is TextNode -> {
            // A soft dark shadow one pixel below the chip text.
            val style = TextStyle(
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.35f),
                    offset = Offset(0f, 1f),
                    blurRadius = 4f,
                ),
            )
            // There are three cases. With no plate and an anchor not ending in "left" or "right",
            // the text is centred on its dx/dy point. With no plate and a side anchor, the text
            // starts at dx. With a plate, the plate starts pad earlier: with pad 8 and dx 40, the
            // plate starts at 32 dp and the text at 40 dp.
            val textModifier = when {
                plaat == null && !node.anchor.endsWith("left") && !node.anchor.endsWith("right") ->
                    duw.size(0.dp).wrapContentSize(Alignment.Center, unbounded = true)
                plaat == null -> duw
                else -> Modifier
                    .offset((node.dx - plaat.pad).dp, node.dy.dp)
                    .height(plaat.height.dp)
                    .clip(RoundedCornerShape(plaat.corner.dp))
                    .background(resolveColor(plaat.color, palette).copy(alpha = plaat.opacity))
                    .padding(horizontal = plaat.pad.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
            }
            // Forced onto one unwrapped line, so a long label overflows instead of growing the
            // chip's height.
            Text(
                text = resolveText(node.text, emptyMap(), item),
                modifier = textModifier,
                color = resolveColor(node.color, palette).copy(alpha = node.opacity),
                fontSize = node.size.sp,
                softWrap = false,
                maxLines = 1,
                style = style,
            )
        }
        is SpriteNode -> {
            // The sprite is skipped when its file does not decode.
            rememberThemeBitmap(File(baseDir, node.src))?.let { bmp ->
                Image(
                    bitmap = bmp, contentDescription = null,
                    modifier = duw.size(node.width.dp, node.height.dp),
                    alpha = node.opacity,
                )
            }
        }
        is GroupNode -> {
            // Een rect met fit "text" dient als plaat achter de teksten van de groep.
            val vormPlaat = node.children.filterIsInstance<RectNode>().firstOrNull { it.fit == "text" }
            // Children stack from the start edge, vertically centred, and each is shifted by its
            // own dx/dy.
            Box(duw, contentAlignment = Alignment.CenterStart) {
                node.children.forEach { kind ->
                    if (kind !== vormPlaat) {
                        // The plate rect is never drawn by itself; each text child in the group
                        // gets the plate drawn behind it, and all other children get null.
                        ChipNode(kind, palette, item, baseDir, if (kind is TextNode) vormPlaat else null)
                    }
                }
            }
        }
        is RepeatNode -> {}
        else -> {}
    }
}
