// Stands in for the Dalvotix server's data: accounts, notes, follows, blocks, conversations and
// guardianship, kept in memory. Every answer is computed from what was posted or set up.
// StandInServer.kt serves it over HTTPS (see ../shared/PROTOCOL.md for what the app reads).
package com.dalvotix.shaer.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: the HTTP [status] and the reason the app reads from `{"error": …}`. */
internal class Refusal(val status: Int, reason: String, val limit: Long? = null) : Exception(reason)

internal fun refuse(status: Int, reason: String): Nothing = throw Refusal(status, reason)

internal const val PUBLIC = "https://www.w3.org/ns/activitystreams#Public"

/** The capability flags of the inbox (`shaer:capabilities`); a decided gate of the same name sets one. */
internal val CAP_KEYS = listOf(
    "shaer:externalEmbeds", "shaer:externalPlayback", "shaer:externalLinks", "shaer:compose", "shaer:replies",
    "shaer:following", "shaer:images", "shaer:music", "shaer:video",
)

/** The gated settings every ward has (PROTOCOL.md §12). */
internal val GATE_FEATURES = listOf(
    "shaer:compose", "shaer:replies", "shaer:quoteCards", "shaer:externalEmbeds", "shaer:images", "shaer:music",
    "shaer:customEmoji", "shaer:messages", "shaer:externalThreads", "shaer:follows", "shaer:following",
    "shaer:publicProfile", "shaer:externalPlayback", "shaer:independence", "shaer:accountMove",
)

internal val QUEUES = listOf("offers", "guardians", "help", "follows", "outgoingFollows", "wards")

/** Fields the server sets itself; a posted note cannot bring them. */
private val SERVER_FIELDS = listOf(
    "id", "url", "published", "attributedTo", "context", "shaer:liked", "shaer:boosted", "shaer:conversation",
    "shaer:participants", "shaer:unread", "shaer:unreadWave", "shaer:wave",
)

/** One uniform UTC format with milliseconds, so string order is time order. */
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Addressing values as URIs: strings, `{id}` objects, or arrays of those. */
internal fun uris(v: Any?): List<String> = when (v) {
    is String -> listOf(v).filter { it.isNotEmpty() }
    is JSONObject -> listOf(v.optString("id")).filter { it.isNotEmpty() }
    is JSONArray -> (0 until v.length()).flatMap { uris(v.opt(it)) }
    else -> emptyList()
}

/** The URI an activity's `object` names: a string or an object's `id`. */
internal fun ref(v: Any?): String = uris(v).firstOrNull() ?: refuse(400, "the activity names no object")

private fun isPersonal(uri: String) =
    (uri.startsWith("https://") || uri.startsWith("http://")) && uri != PUBLIC && !uri.trimEnd('/').endsWith("/followers")

internal class Account(val name: String, val displayName: String) {
    val guardians = mutableListOf<String>()
    val blocked = linkedSetOf<String>()
    val proofs = linkedMapOf<String, JSONObject>()
    val caps = mutableMapOf<String, Boolean>()
    val readUpTo = mutableMapOf<String, String>()
    val gates = mutableMapOf<String, Gate>()
    var awayUntil: Long? = null
    /** The inbox as last rendered (note id → item), and the change log the long poll reads. */
    var window: Map<String, String> = emptyMap()
    val changes = mutableListOf<Pair<Long, String>>()
}

internal class Gate {
    var value: Boolean? = null
    val votes = linkedMapOf<String, Boolean>()
    var requested = 0
}

internal class Note(val id: String, val author: String, val body: JSONObject, val published: String) {
    val audience = uris(body.opt("to")) + uris(body.opt("cc"))
    val inReplyTo: String? = body.optString("inReplyTo").ifEmpty { null }
    val help = body.optBoolean("shaer:helpRequest") || body.optBoolean("helpRequest")
    /** A message: no followers collection, no Public, not a help request. */
    val message = !help && audience.none { it == PUBLIC || it.trimEnd('/').endsWith("/followers") }
    val wave = (body.optJSONObject("source")?.optString("content") ?: body.optString("content")
        .replace(Regex("<[^>]*>"), "")).trim() == "\uD83D\uDC4B"
    var deleted = false
    val likes = linkedSetOf<String>()
    val boosts = linkedMapOf<String, String>()
    val pickups = linkedMapOf<String, String>()
    var handled: Pair<String, String>? = null
}

internal class Follow(val id: String, val follower: String, val target: String, var wardOk: Boolean, var targetOk: Boolean) {
    val outVotes = linkedSetOf<String>()
    val inVotes = linkedSetOf<String>()
    var refused = false
    val accepted get() = wardOk && targetOk && !refused
}

internal class Offer(val id: String, val ward: String, val candidate: String) {
    val acceptedBy = linkedSetOf<String>()
}

internal class Lapse(val id: String, val ward: String, val target: String, val opener: String, val set: List<String>) {
    val votes = linkedMapOf<String, Boolean>()
    var outcome = "open"
    val closesAt = System.currentTimeMillis() + 7 * 24 * 3600_000L
}

/** The server's state. Not thread-safe: [StandInServer] holds its lock around every call. */
internal class World(val origin: String) {
    val accounts = linkedMapOf<String, Account>()
    val notes = linkedMapOf<String, Note>()
    val follows = mutableListOf<Follow>()
    val offers = mutableListOf<Offer>()
    val lapses = mutableListOf<Lapse>()
    /** The inbox cursor: bumped by [touch] after every change. */
    var seq = 0L
    private var counter = 0L
    private var lastMillis = 0L

    fun nextId() = ++counter

    /** Now, strictly later than the last stamp handed out. */
    fun now(): String {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        return STAMP.format(Instant.ofEpochMilli(lastMillis))
    }

    fun actorId(name: String) = "$origin/users/$name"
    fun nameOf(uri: String?): String? = uri?.removePrefix("$origin/users/")?.takeIf { it != uri && it in accounts }
    fun account(name: String) = accounts[name] ?: refuse(404, "no such account")
    fun accountOf(uri: String) = account(nameOf(uri) ?: refuse(404, "no such actor here: $uri"))
    fun follows(a: String, b: String) = follows.any { it.follower == a && it.target == b && it.accepted }
    fun wardsOf(g: String) = accounts.values.filter { g in it.guardians }
    private fun blocks(v: String, author: String) = actorId(author) in account(v).blocked

    fun note(uri: String): Note = notes[uri]?.takeIf { !it.deleted } ?: refuse(404, "no such note")

    fun canSee(v: String?, n: Note): Boolean = !n.deleted && (PUBLIC in n.audience || v != null &&
        (v == n.author || actorId(v) in n.audience || "${actorId(n.author)}/followers" in n.audience && follows(v, n.author)))

    fun visible(v: String, uri: String): Note = note(uri).also { if (!canSee(v, it)) refuse(403, "that note is not shared with you") }

    /** The inbox rule: addressed to [v], or to the author's followers or Public when [v] follows the author. */
    private fun inInbox(v: String, n: Note) = !n.deleted && n.author != v && !blocks(v, n.author) &&
        (actorId(v) in n.audience ||
            follows(v, n.author) && (PUBLIC in n.audience || "${actorId(n.author)}/followers" in n.audience))

    // ----- Rendering --------------------------------------------------------

    fun actorSummary(name: String): JSONObject = JSONObject().put("id", actorId(name)).put("type", "Person")
        .put("preferredUsername", name).put("name", account(name).displayName).put("url", actorId(name))

    fun actorJson(name: String): JSONObject {
        val a = account(name)
        val id = actorId(name)
        return actorSummary(name).put("@context", "https://www.w3.org/ns/activitystreams")
            .put("inbox", "$id/inbox").put("outbox", "$id/outbox")
            .put("followers", "$id/followers").put("following", "$id/following").put("blocked", "$id/blocked")
            .put("manuallyApprovesFollowers", a.guardians.isNotEmpty())
            .put("endpoints", JSONObject()
                .put("oauthAuthorizationEndpoint", "$id/oauth/authorize")
                .put("oauthTokenEndpoint", "$origin/oauth/token")
                .put("oauthRegistrationEndpoint", "$origin/oauth/register")
                .put("uploadMedia", "$origin/media")
                .put("shaer:identityProofs", "$id/proofs"))
            .put("shaer:queues", JSONObject().apply { QUEUES.forEach { put(it, "$id/queues/$it") } })
            .put("shaer:guardians", JSONArray(a.guardians.map(::actorId)))
            .put("shaer:isGuardian", wardsOf(name).isNotEmpty())
            .put("attachment", JSONArray(a.proofs.values.toList()))
    }

    private fun participants(n: Note) = (listOf(actorId(n.author)) + n.audience.filter(::isPersonal)).distinct().sorted()

    /** The conversation key as [v] sees it: the other personal participants, sorted, joined by one space. */
    private fun key(n: Note, v: String) = participants(n).filter { it != actorId(v) }.joinToString(" ")

    fun noteJson(n: Note, v: String?): JSONObject = JSONObject(n.body.toString()).apply {
        put("id", n.id).put("type", "Note").put("url", n.id).put("published", n.published)
        put("attributedTo", actorSummary(n.author))
        if (n.message) {
            val people = participants(n)
            put("context", "$origin/contexts/" + UUID.nameUUIDFromBytes(people.joinToString(" ").toByteArray()))
            put("shaer:participants", JSONArray(people))
            if (v != null) put("shaer:conversation", key(n, v))
        }
        if (n.wave) put("shaer:wave", true)
        if (v != null) put("shaer:liked", v in n.likes).put("shaer:boosted", v in n.boosts)
    }

    private fun wrap(type: String, actor: String, n: Note, v: String?, at: String = n.published) = JSONObject()
        .put("id", if (type == "Create") "${n.id}/activity" else "${n.id}/boosts/$actor").put("type", type)
        .put("actor", actorSummary(actor)).put("published", at).put("object", noteJson(n, v))

    /** [v]'s inbox, newest first, as note id → Create or Announce item. */
    fun inbox(v: String): List<Pair<String, JSONObject>> {
        val items = HashMap<String, Pair<String, JSONObject>>()
        for (n in notes.values) if (inInbox(v, n)) items[n.id] = n.published to wrap("Create", n.author, n, v)
        for (n in notes.values) {
            if (n.id in items || n.author == v || !canSee(v, n) || blocks(v, n.author)) continue
            val boost = n.boosts.entries.filter { (b, _) -> b != v && follows(v, b) && !blocks(v, b) }.maxByOrNull { it.value }
            if (boost != null) items[n.id] = boost.value to wrap("Announce", boost.key, n, v, boost.value)
        }
        return items.entries.sortedByDescending { it.value.first }.map { it.key to it.value.second }
    }

    /** After every change: logs, per account, the inbox items that changed or left since the last render. */
    fun touch() {
        seq++
        for (a in accounts.values) {
            val now = inbox(a.name).associate { (id, item) -> id to item.toString() }
            now.forEach { (id, item) -> if (a.window[id] != item) a.changes += seq to id }
            (a.window.keys - now.keys).forEach { a.changes += seq to it }
            a.window = now
        }
    }

    /** [owner]'s outbox as [v] may see it: Creates of their notes and Announces of their boosts. */
    fun outbox(owner: String, v: String?): List<JSONObject> {
        val created = notes.values.filter { it.author == owner && canSee(v, it) }.map { it.published to wrap("Create", owner, it, v) }
        val boosted = notes.values.filter { owner in it.boosts && canSee(v, it) }
            .map { it.boosts.getValue(owner) to wrap("Announce", owner, it, v, it.boosts.getValue(owner)) }
        return (created + boosted).sortedByDescending { it.first }.map { it.second }
    }

    fun caps(a: Account) = JSONObject().apply { CAP_KEYS.forEach { put(it, a.caps[it] ?: a.gates[it]?.value ?: true) } }

    // ----- Outbox writes ----------------------------------------------------

    /** Applies [act] from [actor]; answers the JSON the app reads back (`url`/`id`, `state`). */
    fun post(actor: String, act: JSONObject): JSONObject {
        val me = account(actor)
        val done = JSONObject().put("id", "$origin/activities/${nextId()}").put("type", act.optString("type"))
        when (act.optString("type")) {
            "Create" -> return create(actor, act.optJSONObject("object") ?: refuse(400, "Create needs an object"))
            "Like" -> visible(actor, ref(act.opt("object"))).likes += actor
            "Announce" -> visible(actor, ref(act.opt("object"))).let {
                if (it.message) refuse(403, "messages cannot be boosted")
                it.boosts.remove(actor); it.boosts[actor] = now()
            }
            "Delete" -> note(ref(act.opt("object"))).let {
                if (it.author != actor) refuse(403, "only its author can delete a note")
                it.deleted = true
            }
            "Follow" -> return follow(actor, ref(act.opt("object"))).let { done.put("id", it.first).put("state", it.second) }
            "Block" -> ref(act.opt("object")).let {
                if (it == actorId(actor)) refuse(400, "you cannot block yourself")
                me.blocked += it
            }
            "Undo" -> undo(actor, act.optJSONObject("object") ?: refuse(400, "Undo needs the activity it undoes"))
            "Read" -> visible(actor, ref(act.opt("object"))).let {
                if (it.message) me.readUpTo[key(it, actor)] = maxOf(me.readUpTo[key(it, actor)] ?: "", it.published)
            }
            "Accept" -> decide(actor, ref(act.opt("object")), true)
            "Reject" -> decide(actor, ref(act.opt("object")), false)
            "Offer" -> gate(actor, act.optJSONObject("object") ?: refuse(400, "Offer needs an object"))
            else -> refuse(400, "this server does not take ${act.optString("type").ifEmpty { "untyped" }} activities")
        }
        return done
    }

    private fun create(actor: String, obj: JSONObject): JSONObject {
        if (obj.optString("type", "Note") != "Note") refuse(400, "only Notes can be created")
        val body = JSONObject(obj.toString()).apply { SERVER_FIELDS.forEach { remove(it) } }
        // A reply in a feed also reaches the author of the note it answers.
        val parent = body.optString("inReplyTo").takeIf { it.startsWith(origin) }?.let { visible(actor, it) }
        if (parent != null && parent.author != actor && !parent.message && actorId(parent.author) !in uris(body.opt("to")) + uris(body.opt("cc"))) {
            body.put("cc", JSONArray(uris(body.opt("cc")) + actorId(parent.author)))
        }
        val note = Note("${actorId(actor)}/notes/${nextId()}", actor, body, now())
        if (note.audience.isEmpty()) refuse(400, "a note needs an audience in to or cc")
        val caps = caps(account(actor))
        if (!note.message && !note.help && !caps.getBoolean("shaer:compose")) refuse(403, "posting is switched off for this account")
        if (note.inReplyTo != null && !caps.getBoolean("shaer:replies")) refuse(403, "replying is switched off for this account")
        val answers = listOf("shaer:helpPickup", "shaer:helpHandled").mapNotNull { k -> body.optString(k).ifEmpty { null }?.let { k to it } }
        for ((_, uri) in answers) {
            val h = note(uri)
            if (!h.help) refuse(400, "that note is not a help request")
            if (actor !in account(h.author).guardians) refuse(403, "only a guardian of its author can answer a help request")
        }
        notes[note.id] = note
        for ((k, uri) in answers) {
            if (k == "shaer:helpPickup") notes.getValue(uri).pickups.putIfAbsent(actorId(actor), note.published)
            else notes.getValue(uri).handled = actorId(actor) to note.published
        }
        body.optString("shaer:gateRequest").ifEmpty { null }?.let { account(actor).gates.getOrPut(it) { Gate() }.requested++ }
        if (body.optBoolean("shaer:away")) account(actor).awayUntil = runCatching { Instant.parse(body.getString("endTime")).toEpochMilli() }.getOrNull()
        return noteJson(note, actor)
    }

    /** A Follow: its id and state (`awaiting_guardian`, `refused_by_guardian`, `pending` or `accepted`). */
    private fun follow(actor: String, target: String): Pair<String, String> {
        val to = accountOf(target)
        if (to.name == actor) refuse(400, "you cannot follow yourself")
        follows.firstOrNull { it.follower == actor && it.target == to.name }?.let { return it.id to stateOf(it) }
        // With following switched off the question goes to the guardians; without guardians it is refused.
        if (account(actor).guardians.isEmpty() && !caps(account(actor)).getBoolean("shaer:following")) refuse(403, "following is switched off for this account")
        val f = Follow("$origin/follows/${nextId()}", actor, to.name, account(actor).guardians.isEmpty(), to.guardians.isEmpty())
        follows += f
        return f.id to stateOf(f)
    }

    private fun stateOf(f: Follow) = when {
        f.refused -> "refused_by_guardian"
        !f.wardOk -> "awaiting_guardian"
        !f.targetOk -> "pending"
        else -> "accepted"
    }

    private fun undo(actor: String, inner: JSONObject) {
        val what = ref(inner.opt("object"))
        when (inner.optString("type")) {
            "Like" -> note(what).likes -= actor
            "Announce" -> note(what).boosts.remove(actor)
            "Follow" -> accountOf(what).let { t -> follows.removeAll { it.follower == actor && it.target == t.name } }
            "Block" -> account(actor).blocked -= what
            else -> refuse(400, "cannot undo ${inner.optString("type").ifEmpty { "that" }}")
        }
    }

    /** Accept or Reject of a queue item: an outgoing or gated follow, an offer, or a lapse vote. */
    private fun decide(actor: String, id: String, yes: Boolean) {
        follows.firstOrNull { "${it.id}/outgoing" == id && !it.wardOk && !it.refused }?.let { f ->
            if (actor !in account(f.follower).guardians) refuse(403, "only a guardian of the follower decides this")
            if (yes) { f.outVotes += actor; f.wardOk = true } else f.refused = true
            return
        }
        follows.firstOrNull { "${it.id}/incoming" == id && it.wardOk && !it.targetOk && !it.refused }?.let { f ->
            val guardians = account(f.target).guardians
            if (actor !in guardians) refuse(403, "only a guardian of the followed account decides this")
            if (!yes) { follows -= f; return }
            f.inVotes += actor
            f.targetOk = f.inVotes.containsAll(guardians)
            return
        }
        offers.firstOrNull { it.id == id }?.let { o ->
            val existing = account(o.ward).guardians
            when {
                actor !in existing && actor != o.candidate && actor != o.ward -> refuse(403, "you are not a party to this offer")
                !yes -> offers -= o
                actor in existing -> o.acceptedBy += actor
                actor == o.candidate && o.acceptedBy.containsAll(existing) -> { existing += o.candidate; offers -= o }
                actor == o.candidate -> refuse(409, "the guardians have not all accepted yet")
            }
            return
        }
        lapses.firstOrNull { it.id == id }?.let { l ->
            if (actor !in l.set) refuse(403, "you do not vote on this lapse")
            if (l.outcome != "open") refuse(409, "this lapse is closed")
            l.votes[actor] = yes
            if (!yes) l.outcome = "kept"
            else if (l.votes.values.count { it } >= l.set.size) { account(l.ward).guardians -= l.target; l.outcome = "lapsed" }
            return
        }
        refuse(404, "no such queue item")
    }

    /** An Offer of a `shaer:GatedSetting`: a guardian's vote; the gate is decided once all guardians agree. */
    private fun gate(actor: String, o: JSONObject) {
        if (o.optString("type") != "shaer:GatedSetting") refuse(400, "only shaer:GatedSetting offers are taken")
        val ward = accountOf(o.optString("shaer:ward"))
        if (actor !in ward.guardians) refuse(403, "only a guardian of this ward sets its gates")
        val feature = o.optString("shaer:feature").ifEmpty { refuse(400, "the offer names no feature") }
        if (o.opt("shaer:value") !is Boolean) refuse(400, "shaer:value must be true or false")
        val value = o.getBoolean("shaer:value")
        val g = ward.gates.getOrPut(feature) { Gate() }
        g.votes[actor] = value
        if (ward.guardians.all { g.votes[it] == value }) { g.value = value; g.votes.clear(); g.requested = 0 }
    }

    // ----- Reads ------------------------------------------------------------

    private fun messagesOf(v: String) = notes.values.filter { it.message && canSee(v, it) && !blocks(v, it.author) }

    /** One head per conversation, newest first, with [v]'s unread counts. */
    fun conversations(v: String): List<JSONObject> {
        val me = account(v)
        return messagesOf(v).groupBy { key(it, v) }.map { (k, msgs) ->
            val unread = msgs.filter { it.author != v && it.published > (me.readUpTo[k] ?: "") }
            noteJson(msgs.maxBy { it.published }, v).put("shaer:unread", unread.size).put("shaer:unreadWave", unread.any { it.wave })
        }.sortedByDescending { it.getString("published") }
    }

    /** The messages with [others], newest first, older than [before]; the last is where the next page starts. */
    fun messages(v: String, others: List<String>, before: String?): List<Note> {
        val k = others.filter { isPersonal(it) && it != actorId(v) }.distinct().sorted().joinToString(" ")
        return messagesOf(v).filter { key(it, v) == k && (before == null || it.published < before) }.sortedByDescending { it.published }
    }

    /** The note, its ancestors and the replies [v] may see; replies from people [v] blocked are only counted. */
    fun thread(v: String, uri: String): JSONObject {
        val n = note(uri)
        if (!canSee(v, n)) refuse(404, "not shared by source")
        val up = mutableListOf<Note>()
        var parent = n.inReplyTo?.let { notes[it] }
        while (parent != null && canSee(v, parent) && parent !in up && up.size < 50) { up.add(0, parent); parent = parent.inReplyTo?.let { notes[it] } }
        var hidden = 0
        val down = mutableListOf<Note>()
        fun walk(p: Note) {
            notes.values.filter { it.inReplyTo == p.id && canSee(v, it) }.sortedBy { it.published }.forEach {
                if (blocks(v, it.author)) hidden++ else { down += it; walk(it) }
            }
        }
        walk(n)
        return JSONObject().put("type", "OrderedCollection").put("shaer:hidden", hidden)
            .put("orderedItems", JSONArray((up + n + down).map { noteJson(it, v) }))
    }

    /** A link card for [url], built from the note with that id or url. */
    fun card(v: String, url: String): JSONObject {
        val n = notes.values.firstOrNull { !it.deleted && (it.id == url || it.id == url.trimEnd('/')) } ?: refuse(404, "no card for that address")
        if (!canSee(v, n)) refuse(404, "not shared by source")
        return JSONObject().put("type", "Link").put("href", url).put("quote", noteJson(n, v))
    }

    // ----- Guardianship queues (PROTOCOL.md §12) ------------------------------

    fun queue(v: String, key: String): List<JSONObject> {
        val me = account(v)
        return when (key) {
            "guardians" -> me.guardians.map { g ->
                val away = account(g).awayUntil?.takeIf { it > System.currentTimeMillis() }
                JSONObject().put("id", actorId(g)).put("shaer:availability", if (away != null) "away" else "active").apply {
                    away?.let { put("shaer:awayUntil", it) }
                    lapses.firstOrNull { it.ward == v && it.target == g && it.outcome == "open" }?.let { put("shaer:lapse", it.id) }
                }
            }
            "wards" -> wardsOf(v).map { w ->
                JSONObject().put("id", actorId(w.name)).put("type", "Person").put("preferredUsername", w.name)
                    .put("name", w.displayName).put("shaer:quorum", "all").put("shaer:gates", JSONArray(GATE_FEATURES.map { gateJson(w, it) }))
            }
            "follows" -> follows.filter { it.wardOk && !it.targetOk && !it.refused && v in account(it.target).guardians }.map { f ->
                JSONObject().put("id", "${f.id}/incoming").put("type", "Follow").put("actor", actorId(f.follower))
                    .put("object", actorId(f.target)).put("shaer:ward", actorId(f.target)).put("shaer:quorum", "all")
                    .put("shaer:approvals", f.inVotes.size).put("shaer:guardianCount", account(f.target).guardians.size)
                    .put("shaer:myVote", v in f.inVotes)
            }
            "outgoingFollows" -> follows.filter { !it.wardOk && !it.refused && (it.follower == v || v in account(it.follower).guardians) }.map { f ->
                JSONObject().put("id", "${f.id}/outgoing").put("type", "Follow").put("actor", actorId(f.follower))
                    .put("object", actorId(f.target)).put("shaer:target", actorId(f.target))
                    .put("shaer:targetHandle", "${f.target}@${origin.substringAfter("://")}").put("shaer:quorum", "any")
                    .put("shaer:approvals", f.outVotes.size).put("shaer:myVote", v in f.outVotes)
            }
            "help" -> notes.values.filter { it.help && !it.deleted && (it.author == v || actorId(v) in it.audience || v in account(it.author).guardians) }.map { n ->
                JSONObject().put("id", n.id).put("type", "Note").put("attributedTo", actorId(n.author)).put("published", n.published)
                    .put("shaer:open", n.handled == null).put("shaer:pickedUpBy", JSONArray(n.pickups.keys.toList()))
                    .put("shaer:formerWard", n.author != v && v !in account(n.author).guardians).apply {
                        n.pickups.values.minOrNull()?.let { put("shaer:oldestPickupAt", it) }
                        n.handled?.let { put("shaer:handledBy", it.first).put("shaer:handledAt", it.second) }
                    }
            }
            "offers" -> offers.filter { v == it.ward || v == it.candidate || v in account(it.ward).guardians }.map { o ->
                val existing = account(o.ward).guardians
                JSONObject().put("id", o.id).put("type", "Offer").put("shaer:ward", actorId(o.ward))
                    .put("shaer:candidate", actorId(o.candidate)).put("shaer:existingGuardians", JSONArray(existing.map(::actorId)))
                    .put("shaer:acceptedBy", JSONArray(o.acceptedBy.map(::actorId)))
                    .put("shaer:needsMyAccept", v in existing && v !in o.acceptedBy)
                    .put("shaer:readyToCommit", o.acceptedBy.containsAll(existing)).put("shaer:iAmCandidate", v == o.candidate)
            } + lapses.filter { v in it.set || v == it.ward || v == it.target }.map { l ->
                JSONObject().put("id", l.id).put("type", "Offer").put("actor", actorId(l.opener))
                    .put("object", JSONObject().put("type", "shaer:Lapse").put("shaer:ward", actorId(l.ward)).put("object", actorId(l.target)))
                    .put("shaer:set", JSONArray(l.set.map(::actorId))).put("shaer:accepts", l.votes.values.count { it })
                    .put("shaer:threshold", l.set.size).put("shaer:myVote", v in l.votes)
                    .put("shaer:outcome", l.outcome).put("shaer:closesAt", l.closesAt)
            }
            else -> refuse(404, "no such queue")
        }
    }

    private fun gateJson(w: Account, feature: String): JSONObject {
        val g = w.gates[feature]
        val n = w.guardians.size
        return JSONObject().put("feature", feature).put("kind", "setting").apply { g?.value?.let { put("value", it) } }
            .put("decided", g?.value != null).put("available", true).put("reversible", true).put("adjustable", true)
            .put("fixed", false).put("threshold", JSONObject().put("need", n).put("of", n)).put("requested", g?.requested ?: 0)
            .apply {
                val last = g?.votes?.values?.lastOrNull() ?: return@apply
                put("proposal", JSONObject().put("status", "open").put("value", last))
                put("waiting", w.guardians.count { g.votes[it] != last })
            }
    }
}
