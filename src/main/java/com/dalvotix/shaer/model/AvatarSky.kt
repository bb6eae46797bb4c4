package com.dalvotix.shaer.model

import com.dalvotix.shaer.net.Author
import com.dalvotix.shaer.net.C2SNote
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The pure core of the Sky: the people shown as avatars, and where they sit.
 * Only participant messages count; Feed posts are left out. Distance from the
 * center follows the age of the last message: newer = closer.
 */

private const val AS_PUBLIC = ""

/** Age given to someone without any known message: 100 years. */
const val NO_MESSAGE_AGE_MS: Long = 100L * 365 * 24 * 3600 * 1000

/**
 * Keep only **participant/personal** activity and **drop Feed posts**. A post
 * is kept only if none of its recipients is the public audience or a follower
 * collection.
 */
fun participantOnly(feed: List<C2SNote>): List<C2SNote> =
    feed.filter { n ->
        n.recipients.all { to ->
            to != AS_PUBLIC && !to.trimEnd(*charArrayOf()).endsWith("/followers")
        }
    }

/** True iff [n] has recipients and every one of them is a real participant. */
fun isPersonalMessage(n: C2SNote): Boolean =
    n.recipients.isNotEmpty() &&
        n.recipients.all { it != AS_PUBLIC && !it.trimEnd(*charArrayOf()).endsWith("/followers") }

/** Participant (personal) conversations = the conversations of [participantOnly]. */
fun participantConversations(
    feed: List<C2SNote>,
    myActorId: String,
): List<Conversation> = conversationsFrom(participantOnly(feed), myActorId)

/**
 * Fold conversation peers and friends into the Sky's population. Hidden
 * people and your own actor never appear, and each counterpart appears once.
 * A group conversation becomes one node carrying its members; friends without
 * a conversation are added with the "no message" age.
 */
fun skyPeople(
    conversations: List<Conversation>,
    friends: List<Friend>,
    guardians: Set<String> = emptySet(),
    hidden: Set<String> = emptySet(),
    unread: Map<String, Pair<Int, Boolean>> = emptyMap(),
    myActorId: String = "",
    now: Long = 0L,
    stampMs: (String?) -> Long? = { null },
    bylineFor: (String) -> Author? = { null },
): List<SkyPerson> {
    val people = ArrayList<SkyPerson>()
    val seen = LinkedHashSet<String>()
    for (c in conversations) {
        if (c.counterpart in hidden || c.counterpart == myActorId || !seen.add(c.counterpart)) continue
        val latest = c.latest
        val activityMs = stampMs(latest?.published)
        val mark = unread[c.counterpart]
        if (c.isGroup) {
            val members =
                c.participants.map { SkyMember(iconOf(it, c, friends, bylineFor), nameOf(it, c, friends, bylineFor)) }
            people +=
                SkyPerson(
                    uri = c.counterpart,
                    name = members.joinToString(", ") { it.name },
                    icon = members.firstOrNull()?.icon,
                    ageMs = if (activityMs == null) NO_MESSAGE_AGE_MS else maxOf(0L, now - activityMs),
                    unread = mark?.first ?: 0,
                    unreadWave = mark?.second ?: false,
                    talking = true,
                    guardian = false,
                    members = members,
                )
        } else {
            people +=
                SkyPerson(
                    uri = c.counterpart,
                    name = nameOf(c.counterpart, c, friends, bylineFor),
                    icon = iconOf(c.counterpart, c, friends, bylineFor),
                    ageMs = if (activityMs != null) maxOf(0L, now - activityMs) else NO_MESSAGE_AGE_MS,
                    unread = mark?.first ?: 0,
                    unreadWave = mark?.second ?: false,
                    talking = true,
                    guardian = c.counterpart in guardians,
                )
        }
    }
    for (f in friends) {
        if (f.uri in hidden || f.uri == myActorId || !seen.add(f.uri)) continue
        people +=
            SkyPerson(
                uri = f.uri,
                name = f.display,
                icon = f.iconUrl,
                ageMs = NO_MESSAGE_AGE_MS,
                talking = false,
                guardian = f.uri in guardians,
            )
    }
    return people
}

/**
 * Display name for [uri]: the friend's name, else the last name seen in the
 * conversation, else the byline lookup, else the last path segment.
 */
private fun nameOf(
    uri: String,
    c: Conversation,
    friends: List<Friend>,
    bylineFor: (String) -> Author?,
): String =
    friends.firstOrNull { it.uri == uri }?.display
        ?: c.notes
            .lastOrNull { it.author == uri && it.authorInfo?.name != null }
            ?.authorInfo
            ?.name
        ?: bylineFor(uri)?.name
        ?: uri.trimEnd(*charArrayOf()).substringAfterLast('/')

/**
 * Icon for [uri]: the friend's icon, else the last icon seen in the
 * conversation, else the byline lookup.
 */
private fun iconOf(
    uri: String,
    c: Conversation,
    friends: List<Friend>,
    bylineFor: (String) -> Author?,
): String? =
    friends.firstOrNull { it.uri == uri }?.iconUrl
        ?: c.notes
            .lastOrNull { it.author == uri && it.authorInfo?.icon != null }
            ?.authorInfo
            ?.icon
        ?: bylineFor(uri)?.icon

/**
 * The zoom that frames every avatar in view: the most-extreme position drives
 * how far we must pull out to keep it on screen ([viewWidth]×[viewHeight]
 * window, [pad] inset, [cell] per unit). Never zooms in past 1; the result is
 * clamped to 0.2..2.5.
 */
fun fitZoom(
    spots: List<Spot>,
    viewWidth: Double,
    viewHeight: Double,
    cell: Double = 92.0,
    pad: Double = 64.0,
): Double {
    if (spots.isEmpty()) return 1.0
    val maxX = spots.maxOf { abs(it.x) }
    val maxY = spots.maxOf { abs(it.y) }
    val halfW = max(viewWidth / 2.0 - pad, 1.0)
    val halfH = max(viewHeight / 2.0 - pad, 1.0)
    val zX = if (maxX > 0) halfW / (maxX * cell) else Double.POSITIVE_INFINITY
    val zY = if (maxY > 0) halfH / (maxY * cell) else Double.POSITIVE_INFINITY
    return min(zX, min(zY, 1.0)).coerceIn(0.2, 2.5)
}

/**
 * Resting seats for the avatars, index-aligned with [agesMs]. The radius grows
 * with the log-scaled age (normalized across all ages), the angle follows the
 * age rank on a golden-angle spiral. Overlapping pairs are then pushed apart
 * for up to 120 passes.
 */
fun orbitPlacement(agesMs: List<Long>): List<Spot> {
    val n = agesMs.size
    if (n == 0) return emptyList()
    val logs = agesMs.map { ln(maxOf(0L, it) / 3_600_000.0 + 1.0) } // hours, log-scaled
    val lo = logs.min()
    val hi = logs.max()
    val norm = logs.map { if (hi > lo) (it - lo) / (hi - lo) else 0.5 } // newest→0, oldest→1
    // Spread grows with √n so the disc area grows with the count.
    val spread = max(3.0, sqrt(n.toDouble()) * 1.1)
    val golden = PI * (3.0 - sqrt(5.0))
    val slotOf = agesMs.withIndex().sortedBy { it.value }.withIndex().associate { (s, iv) -> iv.index to s }
    val xs = DoubleArray(n)
    val ys = DoubleArray(n)
    for (i in 0 until n) {
        val r = 1.4 + norm[i] * spread
        val ang = (slotOf[i] ?: i) * golden // angle from the age rank
        xs[i] = r * cos(ang)
        ys[i] = r * sin(ang)
    }
    val minDist = 1.15 // minimum distance between two avatars
    for (pass in 0 until 120) {
        var moved = false
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                val dx = xs[j] - xs[i]
                val dy = ys[j] - ys[i]
                val d = sqrt(dx * dx + dy * dy)
                if (d < minDist) {
                    moved = true
                    val push = (minDist - d) / 2 + 0.001
                    val ux = if (d > 1e-6) dx / d else cos(i * golden)
                    val uy = if (d > 1e-6) dy / d else sin(i * golden)
                    xs[i] -= ux * push; ys[i] -= uy * push
                    xs[j] += ux * push; ys[j] += uy * push
                }
            }
        }
        if (!moved) break
    }
    return List(n) { Spot(xs[it], ys[it]) }
}
