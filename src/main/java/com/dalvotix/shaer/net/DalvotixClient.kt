package com.dalvotix.shaer.net

import com.dalvotix.shaer.identity.DataIntegrity
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.ConversationKey
import com.dalvotix.shaer.model.FollowOutcome
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.followOutcomeOf
import com.dalvotix.shaer.model.replyChain
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client for a Dalvotix server's client-to-server protocol. Reads are GETs of
 * ActivityStreams documents; writes are activities POSTed to the authorized
 * outbox with the Bearer [token]. All network I/O runs on the IO dispatcher.
 */
class DalvotixClient(internal val server: DalvotixServer, internal val token: String?) : java.io.Closeable {

    // ----- Writes (authorized outbox) -----------------------------------

    /** Mark a note as read. */
    suspend fun markRead(noteUri: String): String? =
        send(JSONObject().put("type", "Read").put("object", noteUri))

    /**
     * Answer a help request to its [ward]: a pick-up note, or a "handled" note
     * when [handled]. The note references [noteUri].
     */
    suspend fun markHelp(noteUri: String, ward: String, handled: Boolean): String? {
        // PARTICIPANTS addressing makes the ward the sole recipient. The followers URI is passed
        // only because the signature requires it.
        val note = noteJson(
            if (handled) "Deze hulpvraag is afgehandeld." else "Ik kijk hiernaar.", null, Visibility.PARTICIPANTS,
            server.followers ?: "${server.actorId}/followers", listOf(ward),
        )
        // The key tells the ward whether this is a pick-up or a handled notice. Its value points
        // at the original request.
        note.put(if (handled) "shaer:helpHandled" else "shaer:helpPickup", noteUri)
        return send(JSONObject().put("type", "Create").put("object", note))
    }

    /** Offer a gated setting for [ward]: [feature] allowed or not. */
    suspend fun proposeGate(ward: String, feature: String, allow: Boolean): String? = send(
        JSONObject().put("type", "Offer").put(
            "object",
            JSONObject().put("type", "shaer:GatedSetting").put("shaer:ward", ward)
                .put("shaer:feature", feature).put("shaer:value", allow),
        )
    )

    /** Ask the [guardians] to allow [feature]; null when there are no guardians. */
    suspend fun askForGate(feature: String, guardians: List<String>): String? {
        // With no guardians there is no one to address, so nothing is sent.
        if (guardians.isEmpty()) return null
        val note = noteJson(
            "Mag dit aan?", null, Visibility.PARTICIPANTS,
            server.followers ?: "${server.actorId}/followers", guardians,
        )
        // The feature name travels as `shaer:gateRequest` next to the visible question.
        note.put("shaer:gateRequest", feature)
        return send(JSONObject().put("type", "Create").put("object", note))
    }

    /**
     * Post a new Note built from [text], addressed per [visibility]
     * ([recipients] are used only for [Visibility.PARTICIPANTS]). A non-blank
     * [html] replaces the generated content. [attachments] are media already
     * uploaded via [uploadMedia]; each becomes an ActivityStreams attachment.
     * Returns the created object's URL or id, or null.
     */
    suspend fun post(
        text: String,
        inReplyTo: String? = null,
        visibility: Visibility = Visibility.FRIENDS,
        recipients: List<String> = emptyList(),
        attachments: List<JSONObject> = emptyList(),
        helpRequest: Boolean = false,
        awayUntil: Long? = null,
        html: String? = null,
    ): String? {
        val note = noteJson(text, inReplyTo, visibility, server.followers ?: "${server.actorId}/followers", recipients)
        // The HTML replaces `content` only. `source` still holds the plain [text].
        if (!html.isNullOrBlank()) note.put("content", html)
        if (helpRequest) note.put("shaer:helpRequest", true)
        awayUntil?.let {
            note.put("shaer:away", true)
            // The end time is sent as a UTC ISO-8601 instant built from epoch milliseconds.
            note.put("endTime", java.time.Instant.ofEpochMilli(it).toString())
        }
        if (attachments.isNotEmpty()) {
            val atts = org.json.JSONArray()
            attachments.forEach { m ->
                val mime = m.optString("mediaType")
                // The ActivityStreams type comes from the MIME prefix. An empty or other MIME type
                // gives `Document`.
                val type = when {
                    mime.startsWith("image/") -> "Image"
                    mime.startsWith("audio/") -> "Audio"
                    mime.startsWith("video/") -> "Video"
                    else -> "Document"
                }
                // Only `url`, `mediaType` and `name` are copied from the upload answer; other
                // fields are dropped.
                atts.put(
                    JSONObject()
                        .put("type", type)
                        .put("url", m.optString("url"))
                        .put("mediaType", m.optString("mediaType"))
                        .put("name", m.optString("name"))
                )
            }
            note.put("attachment", atts)
        }
        return send(JSONObject().put("type", "Create").put("object", note))
    }

    /** Delete one of our own Notes. */
    suspend fun deleteNote(objectUri: String): String? =
        send(JSONObject().put("type", "Delete").put("object", objectUri))

    /** Like an object. */
    suspend fun like(objectUri: String): String? =
        send(JSONObject().put("type", "Like").put("object", objectUri))

    /** Boost an object (Announce). */
    suspend fun boost(objectUri: String): String? =
        send(JSONObject().put("type", "Announce").put("object", objectUri))

    /** Follow an actor. */
    suspend fun follow(actorUri: String): String? =
        send(JSONObject().put("type", "Follow").put("object", actorUri))

    /** Undo a Follow / Like / Announce of [objectUri]; [innerType] names which. */
    suspend fun undo(innerType: String, objectUri: String): String? = send(
        JSONObject().put("type", "Undo")
            .put("object", JSONObject().put("type", innerType).put("object", objectUri))
    )

    /** The server user's own actor. [fresh] bypasses caches. Throws on failure. */
    suspend fun actor(fresh: Boolean = false): ApActor = withContext(Dispatchers.IO) {
        // [fresh] is passed through so a caller can skip cached actor data.
        parseActor(JSONObject(getBody(server.actorId, apJson, token, null, fresh)))
    }

    /**
     * The user's linked-identity state, read freshly from their actor: the
     * `endpoints.shaer:identityProofs` endpoint and the DIDs of the verified
     * identity statements. Throws on failure.
     */
    suspend fun identityStatus(): IdentityStatus = withContext(Dispatchers.IO) {
        // The actor is read fresh so a proof that was just published or removed shows up at once.
        identityStatusOf(JSONObject(getBody(server.actorId, apJson, token, fresh = true)), server.actorId)
    }

    /**
     * POST an identity statement to the server's identity-proofs [endpoint].
     * Throws [C2SException] with the server's reason on refusal.
     */
    suspend fun publishIdentityProof(statement: JSONObject, endpoint: String) =
        identityRequest("POST", endpoint, statement)

    /** DELETE the identity proof for [subject] at the identity-proofs [endpoint]. */
    suspend fun removeIdentityProof(subject: String, endpoint: String) =
        identityRequest("DELETE", "$endpoint${if (endpoint.contains('?')) '&' else '?'}subject=${java.net.URLEncoder.encode(subject, "UTF-8")}", null)

    private suspend fun identityRequest(method: String, url: String, body: JSONObject?): Unit = withContext(Dispatchers.IO) {
        // Without a token, this fails before any connection is opened.
        val t = token ?: throw C2SException("Sign in to this server first.")
        val c = java.net.URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000; c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $t")
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // `use` closes the request stream, which completes the body before the status is
                // read.
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            if (code !in 200..299) {
                // Here both 401 and 403 are reported as an expired session. `sendJson` does this
                // only for 401.
                if (code == 401 || code == 403) throw C2SException("Your session expired. Sign in again.", true, code)
                val reason = runCatching {
                    // The `error` field of a JSON error body becomes the reason. A missing or
                    // non-JSON body falls back to the status code in the message.
                    org.json.JSONObject(c.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
                        .optStringOrNull("error")
                }.getOrNull()
                throw C2SException("The server refused it: ${reason ?: "the server said $code"}.", status = code, reason = reason)
            }
        } finally { c.disconnect() }
    }

    /**
     * Re-read the `Guardianship` of the actor at [uri]. Null when it cannot be
     * fetched.
     */
    suspend fun checkGuardianValidity(uri: String): ApActor.Guardianship? = withContext(Dispatchers.IO) {
        try {
            // The Bearer token is only sent to our own origin.
            val bearer = if (isOwnOrigin(uri)) token else null
            parseActor(JSONObject(getBody(uri, apJson, bearer, fresh = true))).guardianship
        } catch (_: Throwable) { null }
    }

    /** Is [uri] on our own origin (scheme, host and port)? */
    private fun isOwnOrigin(uri: String): Boolean = try {
        val a = java.net.URI(server.actorId); val u = java.net.URI(uri)
        a.scheme == u.scheme && a.host == u.host && a.port == u.port
    } catch (_: Throwable) { false }

    /** The user's own outbox notes. Throws on failure. */
    suspend fun outbox(): List<C2SNote> = withContext(Dispatchers.IO) {
        collectionNotes(pagedDocument(server.outbox, apJson, token))
    }

    /**
     * Upload a media file (multipart `file` field) so it can be attached to a
     * post. Returns the server's JSON answer, or null when the server has no
     * upload endpoint. Throws [C2SException] when the upload is refused.
     */
    suspend fun uploadMedia(bytes: ByteArray, filename: String, mime: String): JSONObject? =
        uploadMedia(filename, mime, bytes.size.toLong()) { bytes.inputStream() }

    /**
     * Stream a media file to the server. [length] > 0 sends a fixed
     * Content-Length, otherwise the body is chunked.
     */
    suspend fun uploadMedia(filename: String, mime: String, length: Long, open: () -> java.io.InputStream): JSONObject? =
        withContext(Dispatchers.IO) {
            val endpoint = server.uploadMedia ?: return@withContext null
            // A random boundary makes it very unlikely that the file's own bytes contain the
            // delimiter.
            val boundary = "shaer-${java.util.UUID.randomUUID()}"
            // Keep the filename from breaking out of its quoted header value.
            val safeName = filename.replace("\"", "%22").replace("\r", "").replace("\n", "")
            val head = (
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\n" +
                    "Content-Type: $mime\r\n\r\n"
                ).toByteArray()
            val tail = "\r\n--$boundary--\r\n".toByteArray()
            val conn = (java.net.URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15000; readTimeout = 120000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Fixed-length mode needs the exact byte count: the multipart head, the file and
                // the tail. For example, a 150-byte head, a 1000-byte file and a 50-byte tail give
                // 1200. If the stream from [open] yields a different number of bytes,
                // HttpURLConnection fails the write.
                if (length > 0) setFixedLengthStreamingMode(head.size + length + tail.size)
                else setChunkedStreamingMode(65536)
            }
            // Closing the buffered stream flushes the tail before the response is read. The stream
            // from [open] is closed by its own `use`.
            conn.outputStream.buffered(65536).use { out ->
                out.write(head)
                open().use { it.copyTo(out, 65536) }
                out.write(tail)
            }
            // Reading the status code waits for the server's answer to the complete body.
            val code = conn.responseCode
            // A refusal may carry `{error, limit}`; pass both on in the exception.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            if (code !in 200..299) {
                val j = runCatching { JSONObject(body) }.getOrNull()
                // The second argument is true only for a 401.
                throw C2SException("upload failed ($code)", code == 401, status = code,
                    reason = j?.optString("error")?.takeIf { it.isNotBlank() }, limitBytes = j?.optLong("limit", 0L) ?: 0L)
            }
            JSONObject(body)
        }

    /** The user's inbox notes; empty on failure. */
    suspend fun inbox(): List<C2SNote> = withContext(Dispatchers.IO) {
        // Any failure, including an expired session, gives an empty list here.
        try { collectionNotes(pagedDocument(server.inbox, apJson, token)) } catch (_: Throwable) { emptyList() }
    }

    /**
     * The inbox together with the capabilities the server advertises with it.
     * On failure: no notes and default [Caps].
     */
    suspend fun inboxWithCaps(): Pair<List<C2SNote>, Caps> = try {
        // With no cursor and `wait` 0 this is a plain read with no long polling. Failures give
        // empty notes and default caps.
        inboxWaiting(null, 0).let { it.notes to it.caps }
    } catch (_: Throwable) {
        emptyList<C2SNote>() to Caps()
    }

    /**
     * One inbox read: the notes, the capabilities, the [cursor] to continue
     * from, whether the server saw a [changed] page, whether the read was
     * [partial], and the URIs that are [gone].
     */
    data class InboxRead(
        val notes: List<C2SNote>,
        val caps: Caps,
        val cursor: String?,
        val changed: Boolean,
        val partial: Boolean = false,
        val gone: List<String> = emptyList(),
    )

    /**
     * A link preview for [url], fetched by the server's `/card` endpoint: a
     * quoted note, a preview card, a `shaer:quote` or a `shaer:embed`, in that
     * order. Null on failure.
     */
    suspend fun cardPreview(url: String): QuotedPost? = withContext(Dispatchers.IO) {
        try {
            // The URL to preview is sent as an encoded query parameter to the user's own server.
            val doc = JSONObject(getBody("${server.actorId}/card?url=${java.net.URLEncoder.encode(url, "UTF-8")}", apJson, token, fresh = true))
            quotedNote(doc.optJSONObject("quote"))
                ?: previewCard(doc.optJSONObject("preview"))
                ?: parseQuote(doc.optJSONObject("shaer:quote"))
                ?: parseEmbed(doc.optJSONObject("shaer:embed"))
        } catch (_: Throwable) { null }
    }

    /** Read one note by its object URI. Null on failure. */
    suspend fun fetchNote(uri: String): C2SNote? = withContext(Dispatchers.IO) {
        try {
            val bearer = if (isOwnOrigin(uri)) token else null
            noteFromObj(JSONObject(getBody(uri, apJson, bearer)))
        } catch (_: Throwable) { null }
    }

    /**
     * The thread around [uri] from our server's `/thread`, with the number of
     * hidden entries. A 404 "not shared by source" gives an empty thread; any
     * other failure gives null.
     */
    suspend fun thread(uri: String): ThreadRead? = withContext(Dispatchers.IO) {
        val url = "${server.actorId}/thread?object=${java.net.URLEncoder.encode(uri, "UTF-8")}"
        try {
            val doc = JSONObject(getBody(url, apJson, token, fresh = true))
            val items = doc.optJSONArray("orderedItems") ?: org.json.JSONArray()
            // Entries that are not objects, or that have no id, are skipped.
            val notes = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(::noteFromObj) }
            ThreadRead(notes, doc.optInt("shaer:hidden", 0))
        } catch (e: C2SException) {
            // Only a 404 with this exact reason counts as an empty thread. Any other server error
            // gives null.
            if (e.status == 404 && e.reason == "not shared by source") ThreadRead(emptyList(), 0, false)
            else null
        } catch (_: Exception) { null }
    }

    /** The user's conversations (`/conversations`). Null on failure. */
    suspend fun conversations(): List<C2SNote>? = withContext(Dispatchers.IO) {
        try {
            val doc = JSONObject(getBody("${server.actorId}/conversations", apJson, token, fresh = true))
            val items = doc.optJSONArray("orderedItems") ?: org.json.JSONArray()
            (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(::noteFromObj) }
        } catch (_: Throwable) { null }
    }

    /** The first page of the conversation with [others]. */
    suspend fun conversation(others: List<String>, limit: Int = 60): ConversationPage =
        conversationPage(conversationUrl(server.actorId, others, limit))

    /** One page of a conversation; an empty page on failure. */
    suspend fun conversationPage(url: String): ConversationPage = withContext(Dispatchers.IO) {
        try {
            val bearer = if (isOwnOrigin(url)) token else null
            val doc = JSONObject(getBody(url, apJson, bearer, fresh = true))
            val items = doc.optJSONArray("orderedItems") ?: org.json.JSONArray()
            ConversationPage(
                (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(::noteFromObj) },
                linkOf(doc.opt("next"), url),
            )
        } catch (_: Throwable) { ConversationPage(emptyList(), null) }
    }

    /** A peer's public profile, read without authorization. Null on failure. */
    suspend fun fetchActorProfile(uri: String): Friend? = withContext(Dispatchers.IO) {
        try {
            // Profiles may be on other servers, so no token is sent at all.
            val doc = JSONObject(getBody(uri, apJson, bearer = null, fresh = true))
            Friend(
                doc.optString("id").ifBlank { uri },
                doc.optStringOrNull("name")
                    ?: doc.optStringOrNull("preferredUsername")?.let { "@$it" }
                    ?: uri,
                doc.optStringOrNull("preferredUsername"),
                doc.optJSONObject("icon")?.optStringOrNull("url"),
            )
        } catch (_: Throwable) { null }
    }

    /** Block an actor. */
    suspend fun block(actorUri: String): String? =
        send(JSONObject().put("type", "Block").put("object", actorUri))

    /** Accept the object [id], optionally with a [resultHandle]. */
    suspend fun acceptObject(id: String, resultHandle: String? = null): String? {
        val body = JSONObject().put("type", "Accept").put("object", id)
        // `result` is included only when a handle is given.
        if (resultHandle != null) body.put("result", resultHandle)
        return send(body)
    }

    /** Reject the object [id]. */
    suspend fun rejectObject(id: String): String? =
        send(JSONObject().put("type", "Reject").put("object", id))

    /** The `items` of the block list at [url]. Null on failure. */
    suspend fun blockedList(url: String): List<String>? = withContext(Dispatchers.IO) {
        try {
            val bearer = if (isOwnOrigin(url)) token else null
            val doc = JSONObject(getBody(url, apJson, bearer, fresh = true))
            // A document without an `items` array gives null, not an empty list. An empty array
            // gives an empty list.
            val items = doc.optJSONArray("items") ?: return@withContext null
            (0 until items.length()).mapNotNull { items.optString(it).takeIf(String::isNotEmpty) }
        } catch (_: Throwable) { null }
    }

    /**
     * Resolve a handle (`@user@host`) or actor URL into a [Friend], using
     * WebFinger for handles. Null when nothing is found.
     */
    suspend fun lookupActor(handle: String): Friend? = withContext(Dispatchers.IO) {
        try {
            val acct = handle.trim().removePrefix("@")
            val actorUri = if (acct.startsWith("http://") || acct.startsWith("https://")) acct else {
                // A handle without a host, such as `alice`, gives null without any network call.
                val host = acct.substringAfter('@', "").ifEmpty { return@withContext null }
                webfingerSelf(JSONObject(getBody(
                    "https://$host/.well-known/webfinger?resource=" + URLEncoder.encode("acct:$acct", "UTF-8"),
                    "application/jrd+json", null,
                ))) ?: return@withContext null
            }
            fetchActorProfile(actorUri)
        } catch (_: Throwable) { null }
    }

    /** The actors the user follows; empty when the server has no such collection. */
    suspend fun following(): List<Friend> = withContext(Dispatchers.IO) {
        // `PREFER_REPRESENTATION` asks for full actor objects so names and icons are available.
        // `collectionActors` also accepts bare URIs.
        server.following?.let { collectionActors(pagedDocument(it, apJson, token, PREFER_REPRESENTATION)) } ?: emptyList()
    }

    /** The user's followers; empty when the server has no such collection. */
    suspend fun followers(): List<Friend> = withContext(Dispatchers.IO) {
        server.followers?.let { collectionActors(pagedDocument(it, apJson, token, PREFER_REPRESENTATION)) } ?: emptyList()
    }

    /**
     * Follow an actor and report the outcome from the `state` field of the
     * server's response.
     */
    suspend fun followWithOutcome(actorUri: String): FollowOutcome {
        val act = JSONObject().put("type", "Follow").put("object", actorUri)
        // An empty or missing `state` is passed on as null.
        return followOutcomeOf(sendJson(act)?.optString("state")?.ifEmpty { null })
    }

    // ----- Calls the view models make, built on the ones above -------------

    /** The signed-in account's own actor, read fresh. */
    suspend fun me(): Result<ApActor> = runCatching { actor(true) }

    /** Each request opens and disconnects its own connection, so nothing is left to release. */
    override fun close() = Unit

    /** Undo a Like, an Announce, a Follow or a Block of [objectUri]. */
    suspend fun unlike(objectUri: String): String? = undo("Like", objectUri)
    suspend fun unboost(objectUri: String): String? = undo("Announce", objectUri)
    suspend fun unfollow(actorUri: String): String? = undo("Follow", actorUri)
    suspend fun unblock(actorUri: String): String? = undo("Block", actorUri)

    /** A reply to [inReplyTo], addressed like a post to the followers. */
    suspend fun reply(
        text: String, inReplyTo: String, attachments: List<JSONObject> = emptyList(), html: String? = null,
    ): String? = post(text, inReplyTo, attachments = attachments, html = html)

    /** A message to the participants of the conversation [counterpart] names. */
    suspend fun message(text: String, inReplyTo: String?, counterpart: String, attachments: List<JSONObject>): String? =
        post(text, inReplyTo, Visibility.PARTICIPANTS, ConversationKey.recipients(counterpart), attachments)

    /** Everything up to the note [upTo] counts as read. */
    suspend fun markConversationRead(upTo: String): Result<String?> = runCatching { markRead(upTo) }

    /** The notes [note] replies to, oldest first, ending with [note] itself. */
    suspend fun history(note: C2SNote): List<C2SNote> = replyChain(note) { fetchNote(it) }

    /** The guardianship of the actor at [uri], or that it could not be read. */
    suspend fun check(uri: String): ApActor.Check =
        checkGuardianValidity(uri)?.let { ApActor.Check.State(it) } ?: ApActor.Check.Unreachable

    /** Queue answers: an Accept or a Reject of the item's id; a lapse vote is one or the other. */
    suspend fun approveFollow(id: String): String? = acceptObject(id)
    suspend fun rejectFollow(id: String): String? = rejectObject(id)
    suspend fun approveOutgoingFollow(id: String): String? = acceptObject(id)
    suspend fun rejectOutgoingFollow(id: String): String? = rejectObject(id)
    suspend fun voteLapse(id: String, agree: Boolean): String? = if (agree) acceptObject(id) else rejectObject(id)

    /** A note to the followers (wards among them) that this account is away until the day [until] ends. */
    suspend fun declareAway(until: String): String? = post(
        "Away until $until.",
        awayUntil = java.time.LocalDate.parse(until).plusDays(1)
            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(),
    )

    /**
     * Asks this account's guardians for help: the captured [png] goes up as an attachment of a
     * help-request note to them with the person's own words, the [quote] and the [meta] lines.
     * False when the account has no guardians.
     */
    suspend fun requestHelp(png: ByteArray, meta: String, quote: String?, ownWords: String): Boolean {
        val guardians = actor(true).guardians
        if (guardians.isEmpty()) return false
        val shot = uploadMedia(png, "help.png", "image/png")
        val text = listOfNotNull(ownWords.ifBlank { null }, quote?.ifBlank { null }?.let { "\u201C$it\u201D" }, meta)
            .joinToString("\n\n")
        post(text, null, Visibility.PARTICIPANTS, guardians, listOfNotNull(shot), helpRequest = true)
        return true
    }

    // ----- plumbing -----------------------------------------------------

    internal val apJson = "application/activity+json"

    /** POST an activity; return the created object's `url`, else its `id`. */
    private suspend fun send(activity: JSONObject): String? {
        val body = sendJson(activity) ?: return null
        // A `url` is preferred over an `id`. If both are missing or empty, the result is null.
        return body.optString("url").ifEmpty { body.optString("id").ifEmpty { null } }
    }

    /** POST an activity; return the response body as JSON (null if it is not a JSON object). */
    private suspend fun sendJson(activity: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        val t = token ?: throw C2SException("Sign in to this server first.")
        val c = (URL(server.outbox).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", "Bearer $t")
            setRequestProperty("Content-Type", apJson)
            setRequestProperty("Accept", apJson)
        }
        try {
            c.outputStream.use { it.write(activity.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Only a 401 is reported as an expired session here. A 403 takes the generic error
            // path.
            if (code == 401) throw C2SException("Your session expired. Sign in again.", true)
            val body = ((if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }) ?: ""
            if (code !in 200..299) {
                // If the error body is not JSON, the raw body goes into the message.
                val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                throw C2SException("Server said $code: ${err ?: body}", status = code)
            }
            // A successful answer that is not a JSON object, such as an empty body, gives null
            // rather than an error.
            return@withContext runCatching { JSONObject(body) }.getOrNull()
        } finally { c.disconnect() }
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\n", "<br>")

    companion object {
        /** The ActivityStreams public audience. */
        const val AS_PUBLIC = "https://www.w3.org/ns/activitystreams#Public"

        /** `Prefer` header value asking for full representations. */
        const val PREFER_REPRESENTATION: String = "return=representation"

        /** Upper bound on the pages [pagedDocument] follows. */
        private const val MAX_PAGES = 25

        private const val apJson = "application/activity+json"

        /** Build the Note for [text], addressed per [visibility]. */
        internal fun noteJson(
            text: String, inReplyTo: String?,
            visibility: Visibility, followersUri: String,
            recipients: List<String> = emptyList(),
        ): JSONObject = JSONObject().apply {
            put("type", "Note")
            // Blank text produces a Note with no `content` or `source`, for example one that
            // carries only attachments.
            if (text.isNotBlank()) {
                // The text is escaped and wrapped in one paragraph. For example, `a<b` becomes
                // `<p>a&lt;b</p>`. Newlines are not converted.
                put("content", "<p>${escapeHtml(text)}</p>")
                // `source` keeps the unescaped plain text alongside the HTML.
                put("source", JSONObject().put("content", text).put("mediaType", "text/plain"))
            }
            inReplyTo?.let { put("inReplyTo", it) }
            when (visibility) {
                // PUBLIC goes to the followers, with the public audience on `cc`.
                Visibility.PUBLIC -> put("to", org.json.JSONArray().put(followersUri))
                    .put("cc", org.json.JSONArray().put(AS_PUBLIC))
                Visibility.FRIENDS -> put("to", org.json.JSONArray().put(followersUri))
                // PARTICIPANTS goes only to [recipients], and [followersUri] is not used. An empty
                // list leaves `to` empty.
                Visibility.PARTICIPANTS -> put("to", org.json.JSONArray(recipients))
            }
        }

        /** Escape `&`, `<` and `>` for HTML. */
        internal fun escapeHtml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * Resolve a typed address (a handle or an actor URL) into a
         * [DalvotixServer] by reading its actor document.
         */
        suspend fun discover(raw: String): DalvotixServer = withContext(Dispatchers.IO) {
            val input = raw.trim().removePrefix("@")
            val actorUrl = if (input.startsWith("http://") || input.startsWith("https://")) input else {
                // Input without `@` is used whole as the host. For example, `example.org` queries
                // WebFinger on example.org for `acct:example.org`.
                val host = input.substringAfter('@', input)
                webfingerSelf(JSONObject(getBody(
                    "https://$host/.well-known/webfinger?resource=" + URLEncoder.encode("acct:$input", "UTF-8"),
                    "application/jrd+json", fresh = true,
                ))) ?: throw C2SException("No account found for $raw")
            }
            val doc = JSONObject(getBody(actorUrl, apJson, fresh = true))
            DalvotixServer(
                actorId = doc.optString("id").ifEmpty { actorUrl },
                username = doc.optString("preferredUsername"),
                authorizationEndpoint = doc.optJSONObject("endpoints")?.optStringOrNull("oauthAuthorizationEndpoint"),
                tokenEndpoint = doc.optJSONObject("endpoints")?.optStringOrNull("oauthTokenEndpoint"),
                registrationEndpoint = doc.optJSONObject("endpoints")?.optStringOrNull("oauthRegistrationEndpoint"),
                inbox = doc.optString("inbox"),
                outbox = doc.optString("outbox"),
                followers = doc.optStringOrNull("followers"),
                following = doc.optStringOrNull("following"),
                uploadMedia = doc.optJSONObject("endpoints")?.optStringOrNull("uploadMedia"),
            )
        }

        internal fun collectionActors(collection: JSONObject): List<Friend> {
            // `orderedItems` is preferred when a collection has both lists.
            val arr = collection.optJSONArray("orderedItems") ?: collection.optJSONArray("items")
                ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                // Items may be plain actor URIs or full actor objects.
                when (val o = arr.opt(i)) {
                    is String -> o.takeIf { it.isNotEmpty() }?.let { Friend(it) }
                    is JSONObject -> o.optString("id").takeIf { it.isNotEmpty() }?.let { uri ->
                        val iconObj = o.optJSONObject("icon")
                        // `icon` may be an object with a `url` or a plain URL string.
                        val icon = iconObj?.optString("url")?.takeIf { s -> s.isNotEmpty() }
                            ?: o.optString("icon").takeIf { s -> s.isNotEmpty() }
                        Friend(
                            uri,
                            o.optString("name").takeIf { it.isNotEmpty() },
                            o.optString("preferredUsername").takeIf { it.isNotEmpty() },
                            icon,
                        )
                    }
                    else -> null
                }
            }
        }

        /** The item URIs of an ActivityStreams collection page. */
        internal fun collectionUris(collection: JSONObject): List<String> {
            val arr = collection.optJSONArray("orderedItems") ?: collection.optJSONArray("items")
                ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                // Items may be URIs or objects with an `id`.
                when (val o = arr.opt(i)) {
                    is String -> o.takeIf { it.isNotEmpty() }
                    is JSONObject -> o.optString("id").takeIf { it.isNotEmpty() }
                    else -> null
                }
            }
        }

        /** The notes of a collection, without those that belong to a conversation context. */
        internal fun collectionNotes(collection: JSONObject): List<C2SNote> {
            // Only `orderedItems` is read. A bare `items` collection yields notes only after
            // `pagedDocument` has merged its pages into `orderedItems`.
            val arr = collection.optJSONArray("orderedItems") ?: return emptyList()
            return (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it) }
                .mapNotNull { noteFromObj(it) }
                .filter { it.context == null }
        }

        /** The `/messages` URL for the conversation with [others]. */
        internal fun conversationUrl(actorId: String, others: List<String>, limit: Int) =
            "$actorId/messages?" + others.joinToString("") { "participant=${URLEncoder.encode(it, "UTF-8")}&" } + "limit=$limit"

        /** Parse a wrapping activity or a bare object into a [C2SNote]; null without an id. */
        internal fun noteFromObj(d: JSONObject): C2SNote? {
            // An activity wraps the note under `object`; a bare note does not.
            val o = d.optJSONObject("object") ?: d
            val uri = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
            // For an Announce the activity's actor is the booster.
            val isAnnounce = d.optString("type") == "Announce"
            return C2SNote(
                id = uri, content = o.optString("content"),
                url = o.optStringOrNull("url"),
                published = o.optStringOrNull("published"),
                author = actorUriOf(o.opt("attributedTo")),
                booster = if (isAnnounce) actorUriOf(d.opt("actor")) else null,
                summary = o.optStringOrNull("summary"), sensitive = o.optBoolean("sensitive", false),
                recipients = uriList(o.opt("to")) + uriList(o.opt("cc")),
                mentions = mentionHrefs(o.optJSONArray("tag")),
                customEmojis = parseCustomEmojis(o.optJSONArray("tag")),
                objectLinks = parseObjectLinks(o.optJSONArray("tag")),
                inReplyTo = o.optStringOrNull("inReplyTo"),
                context = o.optStringOrNull("context"),
                attachments = attachmentsWithCover(o),
                helpRequest = o.optBoolean("shaer:helpRequest", false) || o.optBoolean("helpRequest", false),
                wave = o.optBoolean("shaer:wave", false) || o.optBoolean("wave", false),
                quote = quotedNote(o.optJSONObject("quote"))
                    ?: parseQuote(o.optJSONObject("shaer:quote"))
                    ?: previewCard(o.optJSONObject("preview"))
                    ?: parseEmbed(o.optJSONObject("shaer:embed")),
                authorInfo = embeddedActor(o.optJSONObject("attributedTo"))
                    ?: parseAuthor(o.optJSONObject("shaer:author")),
                boosterInfo = embeddedActor(d.optJSONObject("actor"))
                    ?: parseAuthor(o.optJSONObject("shaer:booster")),
                liked = o.optBoolean("shaer:liked", false),
                boosted = o.optBoolean("shaer:boosted", false),
                unread = o.optInt("shaer:unread", 0),
                unreadWave = o.optBoolean("shaer:unreadWave", false),
                conversationKey = o.optStringOrNull("shaer:conversation"),
                participants = uriList(o.opt("shaer:participants")),
            )
        }

        /** An actor-shaped object as an [Author]; null when it has no name, handle or icon. */
        internal fun embeddedActor(a: JSONObject?): Author? {
            if (a == null) return null
            val username = a.optStringOrNull("preferredUsername")
            val id = a.optStringOrNull("id")
            val handle = if (username == null) null
                else if (id != null) runCatching { "@$username@${java.net.URI(id).host}" }.getOrNull()
                    ?: "@$username"
                else "@$username"
            // `icon` may be a URL string, an object with `url`, or an array of objects.
            val icon = a.optStringOrNull("icon")
                ?: a.optJSONObject("icon")?.optStringOrNull("url")
                ?: a.optJSONArray("icon")?.optJSONObject(0)?.optStringOrNull("url")
            val author = Author(
                a.optStringOrNull("name"), handle,
                icon,
                a.optStringOrNull("url") ?: attachmentUrl(a.opt("url")),
                parseCustomEmojis(a.optJSONArray("tag")),
            )
            // An author with nothing to display becomes null, which lets the caller fall back to
            // `shaer:author` or `shaer:booster`.
            return author.takeIf { it.name != null || it.handle != null || it.icon != null }
        }

        /** A quoted object as a [QuotedPost], keeping only its image attachments. */
        internal fun quotedNote(q: JSONObject?): QuotedPost? {
            if (q == null) return null
            // Precedence: a string `url`, then `id`, then the first usable link in a structured
            // `url`. With none of these there is no quote.
            val uri = q.optStringOrNull("url") ?: q.optStringOrNull("id") ?: attachmentUrl(q.opt("url")) ?: return null
            val author = embeddedActor(q.optJSONObject("attributedTo"))
            return QuotedPost(
                url = uri,
                authorName = author?.name, authorHandle = author?.handle,
                authorIcon = author?.icon,
                content = q.optString("content", ""),
                published = q.optStringOrNull("published"),
                images = parseAttachments(q.opt("attachment")).filter { it.isImage },
                emojis = parseCustomEmojis(q.optJSONArray("tag")),
            )
        }

        /** A link preview card as a [QuotedPost], with its image as the only attachment. */
        internal fun previewCard(p: JSONObject?): QuotedPost? {
            if (p == null) return null
            val url = p.optStringOrNull("url") ?: attachmentUrl(p.opt("url")) ?: p.optStringOrNull("href") ?: return null
            val by = p.optJSONObject("attributedTo")
            val thumb = p.optJSONObject("image")?.optStringOrNull("url")
                ?: p.optStringOrNull("image")
                ?: p.optJSONArray("image")?.optJSONObject(0)?.optStringOrNull("url")
            return QuotedPost(url = url,
                playerUrl = p.optStringOrNull("shaer:playerUrl"),
                playable = p.optBoolean("shaer:playable", false),
                authorName = by?.optStringOrNull("name"),
                content = p.optString("name", ""),
                images = listOfNotNull(thumb?.let { Attachment(it, null) }))
        }

        /** A `shaer:author` object as an [Author]; null when it has no name, handle or icon. */
        internal fun parseAuthor(a: JSONObject?): Author? {
            if (a == null) return null
            // Each emoji key maps to its URL string. Entries with an empty value are dropped.
            val emojis = a.optJSONObject("emojis")?.let { e ->
                e.keys().asSequence().mapNotNull { k -> e.optString(k).takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
            } ?: emptyMap()
            val author = Author(
                a.optStringOrNull("name"), a.optStringOrNull("handle"), a.optStringOrNull("icon"),
                a.optStringOrNull("url"), emojis,
            )
            return author.takeIf { it.name != null || it.handle != null || it.icon != null }
        }

        /**
         * A `shaer:quote` object as a [QuotedPost]. Null without a `url`.
         */
        internal fun parseQuote(q: JSONObject?): QuotedPost? {
            if (q == null) return null
            val uri = q.optStringOrNull("url") ?: return null
            val author = q.optJSONObject("author")
            return QuotedPost(
                url = uri, authorName = author?.optStringOrNull("name"),
                authorHandle = author?.optStringOrNull("handle"), authorIcon = author?.optStringOrNull("icon"),
                content = q.optString("content", ""), published = q.optStringOrNull("published"),
                images = (q.optJSONArray("media") ?: org.json.JSONArray()).let { media ->
                    (0 until media.length()).mapNotNull { i ->
                        media.optJSONObject(i)?.let { m -> m.optStringOrNull("url")?.let { Attachment(it, m.optStringOrNull("type")) } }
                    }
                },
                emojis = q.optJSONObject("emojis")?.let { e ->
                    e.keys().asSequence().mapNotNull { k -> e.optString(k).takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
                } ?: emptyMap(),
            )
        }

        /**
         * A `shaer:embed` object as a [QuotedPost], its title as the content.
         * Null without a `url`.
         */
        internal fun parseEmbed(e: JSONObject?): QuotedPost? {
            if (e == null) return null
            val uri = e.optStringOrNull("url") ?: return null
            val author = e.optJSONObject("author")
            val media = e.optJSONArray("media")
            return QuotedPost(
                url = uri, content = e.optStringOrNull("title")?.let { "<p>$it</p>" } ?: "",
                authorName = author?.optStringOrNull("name") ?: e.optStringOrNull("provider"),
                authorHandle = null,
                authorIcon = author?.optStringOrNull("icon"),
                playerUrl = e.optStringOrNull("shaer:playerUrl"),
                playable = e.optBoolean("shaer:playable", false),
                images = (media ?: org.json.JSONArray()).let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let { m -> m.optStringOrNull("url")?.let { Attachment(it, m.optStringOrNull("type") ?: "image/*") } }
                    }
                },
            )
        }

        /** Parse a capabilities block into [Caps]; missing flags count as allowed. */
        internal fun parseCaps(o: JSONObject?): Caps = if (o == null) Caps() else Caps(
            embeds = o.optBoolean("shaer:externalEmbeds", true),
            playback = o.optBoolean("shaer:externalPlayback", true),
            links = o.optBoolean("shaer:externalLinks", true),
            compose = o.optBoolean("shaer:compose", true),
            replies = o.optBoolean("shaer:replies", true),
            following = o.optBoolean("shaer:following", true),
            images = o.optBoolean("shaer:images", true),
            music = o.optBoolean("shaer:music", true),
            video = o.optBoolean("shaer:video", true),
        )

        /** The note's attachments, plus its `image` as a cover when none of them is an image. */
        internal fun attachmentsWithCover(note: JSONObject): List<Attachment> {
            val atts = parseAttachments(note.opt("attachment"))
            // A cover is added only when no attachment is already an image, so an image post never
            // gets a second picture.
            if (atts.any { it.isImage }) return atts
            // An `image` array contributes only its first entry.
            val cover = when (val img = note.opt("image")) {
                is org.json.JSONArray -> img.opt(0)
                else -> img
            } ?: return atts
            val url = when (cover) { is String -> cover.ifEmpty { null }; is JSONObject -> cover.optStringOrNull("url"); else -> null } ?: return atts
            val obj = cover as? JSONObject
            // A cover without its own `mediaType` is assumed to be `image/jpeg`.
            return atts + Attachment(url, obj?.optStringOrNull("mediaType") ?: "image/jpeg",
                obj?.optStringOrNull("name"), null)
        }

        /**
         * ActivityPub attachments as [Attachment]s. `url` may be a string, a
         * link object or an array of those; the first usable one is taken.
         */
        internal fun parseAttachments(v: Any?): List<Attachment> {
            val objs = when (v) {
                is org.json.JSONArray -> (0 until v.length()).mapNotNull { v.optJSONObject(it) }
                is JSONObject -> listOf(v)
                else -> return emptyList()
            }
            return objs.mapNotNull { a ->
                val url = attachmentUrl(a.opt("url")) ?: return@mapNotNull null
                val thumbnail = when (val th = a.opt("icon")) {
                    is String -> th.ifEmpty { null }; is JSONObject -> th.optStringOrNull("url"); else -> null
                }
                Attachment(url,
                    // The type is on the entry or on its link object.
                    a.optStringOrNull("mediaType") ?: attachmentLinkMediaType(a.opt("url")),
                    a.optStringOrNull("name"),
                    thumbnail)
            }
        }

        /** The `mediaType` of a link object, or of the first one in an array that has one. */
        private fun attachmentLinkMediaType(v: Any?): String? = when (v) {
            is JSONObject -> v.optStringOrNull("mediaType")
            is org.json.JSONArray -> (0 until v.length()).firstNotNullOfOrNull { attachmentLinkMediaType(v.opt(it)) }
            else -> null
        }

        /** The URL in a `url` value: a string, a link object (`href` or `url`), or the first usable array entry. */
        private fun attachmentUrl(v: Any?): String? = when (v) {
            is String -> v.ifEmpty { null }
            is JSONObject -> v.optStringOrNull("href") ?: v.optStringOrNull("url")
            is org.json.JSONArray -> (0 until v.length()).firstNotNullOfOrNull { attachmentUrl(v.opt(it)) }
            else -> null
        }

        /** Addressing values (`to`, `cc`, …) as a flat URI list: strings, objects with `id`, or arrays of those. */
        internal fun uriList(v: Any?): List<String> = when (v) {
            is String -> v.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
            is JSONObject -> v.optString("id").takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
            is org.json.JSONArray -> (0 until v.length()).flatMap { uriList(v.opt(it)) }
            else -> emptyList()
        }

        /** An actor reference as a URI: a non-empty string, or the `id` of an object. */
        internal fun actorUriOf(v: Any?): String? = when (v) {
            is String -> v.ifEmpty { null }
            is JSONObject -> v.optStringOrNull("id")
            else -> null
        }

        /**
         * Custom emojis from `Emoji` tags: `:shortcode:` → image URL. The icon
         * may be an object, an array of objects, or a plain URL string.
         */
        internal fun parseCustomEmojis(tags: org.json.JSONArray?): Map<String, String> {
            if (tags == null) return emptyMap()
            val map = LinkedHashMap<String, String>()
            for (i in 0 until tags.length()) {
                // Tags that are not JSON objects are skipped.
                val t = tags.optJSONObject(i) ?: continue
                if (t.optString("type") != "Emoji") continue
                val name = t.optString("name").trim()
                // A name must be wrapped in colons with something between them. `:x:` is kept,
                // while `::` and `x` are skipped.
                if (name.length <= 2 || !name.startsWith(":") || !name.endsWith(":")) continue
                val url = when (val icon = t.opt("icon")) {
                    is JSONObject -> icon.optStringOrNull("url")
                    is org.json.JSONArray -> (0 until icon.length()).firstNotNullOfOrNull { icon.optJSONObject(it)?.optStringOrNull("url") }
                    is String -> icon
                    else -> null
                } ?: continue
                // A repeated shortcode takes the later URL. The map keeps the position of its
                // first appearance.
                map[name] = url
            }
            return map
        }

        /** `Link` tags that point at ActivityStreams objects, with their name and rels. */
        internal fun parseObjectLinks(tags: org.json.JSONArray?): List<ObjectLink> {
            if (tags == null) return emptyList()
            return (0 until tags.length()).mapNotNull { i ->
                val tag = tags.optJSONObject(i) ?: return@mapNotNull null
                if (tag.optString("type") != "Link") return@mapNotNull null
                val mediaType = tag.optString("mediaType").lowercase()
                // Only tags whose media type names an ActivityStreams document count. Plain web
                // links are left out.
                val objectMedia = (mediaType.startsWith("application/ld+json") && mediaType.contains("activitystreams"))
                    || mediaType.startsWith("application/activity+json")
                val href = tag.optStringOrNull("href") ?: return@mapNotNull null
                if (!objectMedia) return@mapNotNull null
                val rel = when (val value = tag.opt("rel")) {
                    is String -> listOf(value)
                    is org.json.JSONArray -> (0 until value.length()).mapNotNull { value.optString(it).takeIf { item -> item.isNotEmpty() } }
                    else -> emptyList()
                }
                ObjectLink(href, tag.optStringOrNull("name"), rel)
            }
        }

        /** The `href` values of `Mention` tags. */
        internal fun mentionHrefs(tags: org.json.JSONArray?): List<String> {
            if (tags == null) return emptyList()
            return (0 until tags.length()).mapNotNull { i ->
                tags.optJSONObject(i)?.let { t -> if (t.optString("type") == "Mention") t.optString("href").takeIf { it.isNotEmpty() } else null }
            }
        }

        /** Parse an actor document into [ApActor]. */
        internal fun parseActor(o: JSONObject): ApActor {
            val queues = o.optJSONObject("shaer:queues")?.let { q ->
                q.keys().asSequence().mapNotNull { k -> q.optString(k).takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
            } ?: emptyMap()
            // Guardians may be an array of URIs, a collection object with `items`, or a single
            // URI. Empty entries are dropped.
            val guardians = when (val g = o.opt("shaer:guardians")) {
                is org.json.JSONArray -> (0 until g.length()).mapNotNull { i -> g.optString(i).takeIf { it.isNotEmpty() } }
                is JSONObject -> g.optJSONArray("items")?.let { a -> (0 until a.length()).mapNotNull { i -> a.optString(i).takeIf { it.isNotEmpty() } } }.orEmpty()
                is String -> listOf(g)
                else -> emptyList()
            }
            return ApActor(
                id = o.optString("id"),
                type = o.optString("type", "Person"),
                preferredUsername = o.optStringOrNull("preferredUsername"),
                manuallyApprovesFollowers = o.optBoolean("manuallyApprovesFollowers", false),
                guardians = guardians,
                isGuardian = o.optBoolean("shaer:isGuardian", false),
                queues = queues,
                blockedUrl = o.optStringOrNull("blocked"),
            )
        }

        /**
         * The `self` link of a WebFinger JRD, preferring one typed
         * `activity+json`; otherwise the first `self` link, or null.
         */
        internal fun webfingerSelf(jrd: JSONObject): String? {
            val links = jrd.optJSONArray("links") ?: return null
            var fallback: String? = null
            for (i in 0 until links.length()) {
                val l = links.optJSONObject(i) ?: continue
                if (l.optString("rel") != "self") continue
                val href = l.optStringOrNull("href") ?: continue
                // The first `self` link typed `activity+json` wins at once. Otherwise the first
                // untyped or differently typed `self` link is kept as the fallback.
                if (l.optString("type").contains("activity+json")) return href
                if (fallback == null) fallback = href
            }
            return fallback
        }

        /**
         * Read a collection with all its pages: starting at `first`, follow
         * `next` until it ends, a page fails, a page repeats, or [MAX_PAGES] is
         * reached. The items of the pages are merged into the root's
         * `orderedItems`; without any, the root is returned unchanged.
         */
        internal fun pagedDocument(
            url: String, accept: String, bearer: String? = null, prefer: String? = null,
            fresh: Boolean = false,
        ): JSONObject {
            val root = JSONObject(getBody(url, accept, bearer, prefer, fresh))
            val firstUrl = linkOf(root.opt("first"), url) ?: return root
            val items = org.json.JSONArray()
            val seen = mutableSetOf<String>()
            var next = firstUrl
            var pages = 0
            // Stop once MAX_PAGES pages have been read or a page URL comes round again. Without
            // the `seen` check, a `next` that points back to an earlier page would loop until the
            // cap.
            while (pages < MAX_PAGES && seen.add(next)) {
                pages++
                val page = runCatching { JSONObject(getBody(next, accept, bearer, prefer, fresh)) }.getOrNull() ?: break
                val arr = page.optJSONArray("orderedItems") ?: page.optJSONArray("items")
                if (arr != null) for (i in 0 until arr.length()) items.put(arr.get(i))
                next = linkOf(page.opt("next"), next) ?: break
            }
            // With no items on any page, the root comes back as fetched, with its own `items` or
            // `orderedItems` left in place.
            if (items.length() == 0) return root
            root.put("orderedItems", items)
            // The merged list lives only under `orderedItems`. Dropping `items` means readers that
            // check `orderedItems` first never see a second, root-only list.
            root.remove("items")
            return root
        }

        /** A `first`/`next` value (an IRI string or an object with `id`), resolved against [basis]. */
        internal fun linkOf(value: Any?, basis: String): String? {
            val raw = when (value) {
                is String -> value.ifEmpty { null }
                is JSONObject -> value.optString("id").takeIf { it.isNotEmpty() }
                else -> null
            } ?: return null
            if (raw.startsWith("?")) return basis.substringBefore('?') + raw
            // If the basis does not parse as a URI, the raw link is returned unresolved.
            return runCatching { java.net.URI(basis).resolve(raw).toString() }.getOrNull() ?: raw
        }

        /**
         * The actors on [origin] that carry a verified link to [did], found via
         * the origin's WebFinger. Empty on failure.
         */
        suspend fun lookupDid(origin: String, did: String): List<FoundIdentity> = withContext(Dispatchers.IO) {
            try {
                val jrd = JSONObject(getBody(
                    "$origin/.well-known/webfinger?resource=" + URLEncoder.encode("acct:$did", "UTF-8"),
                    "application/jrd+json", fresh = true,
                ))
                // Each self link is fetched on its own. An actor that fails to load or does not
                // verify is dropped without affecting the others.
                selfLinksOf(jrd).mapNotNull { actorHref ->
                    runCatching {
                        foundIdentityOf(JSONObject(getBody(actorHref, apJson, fresh = true)), actorHref, did)
                    }.getOrNull()
                }
            } catch (_: Throwable) { emptyList() }
        }

        /** The http(s) `href`s of a JRD's `self` links typed `activity+json` or `ld+json`, without duplicates. */
        internal fun selfLinksOf(jrd: JSONObject): List<String> {
            val links = jrd.optJSONArray("links") ?: return emptyList()
            return (0 until links.length())
                .mapNotNull { links.optJSONObject(it) }
                .filter { it.optString("rel") == "self" &&
                    it.optString("type").let { t -> t.contains("activity+json") || t.contains("ld+json") } }
                .mapNotNull { it.optStringOrNull("href") }
                .filter { it.startsWith("https://") || it.startsWith("http://") }
                .distinct()
        }

        /** The identity in an actor document, if it carries a verified link to [did]; null otherwise. */
        internal fun foundIdentityOf(doc: JSONObject, href: String, did: String): FoundIdentity? {
            // If the document has no `id`, the href it was fetched from stands in as the actor id.
            val actorId = doc.optStringOrNull("id") ?: href
            // The actor counts only if its own document carries a verified statement for [did]. An
            // actor that merely appears in the WebFinger answer is not enough.
            if (did !in identityStatusOf(doc, actorId).linked) return null
            val host = runCatching { java.net.URI(actorId).host }.getOrNull().orEmpty()
            val username = doc.optStringOrNull("preferredUsername")
            // `icon` may be an object with a `url` or a plain URL string.
            val iconField = doc.opt("icon")
            return FoundIdentity(
                actorId = actorId,
                name = doc.optStringOrNull("name") ?: username ?: actorId,
                handle = username?.let { "@$it@$host" },
                icon = when (iconField) {
                    is JSONObject -> iconField.optStringOrNull("url")
                    is String -> iconField
                    else -> null
                },
            )
        }

        /**
         * An actor's identity state: the `endpoints.shaer:identityProofs`
         * endpoint and the subjects of the `VerifiableIdentityStatement`
         * attachments that name this actor in `alsoKnownAs` and verify against
         * the key of their `did:key` subject.
         */
        internal fun identityStatusOf(doc: JSONObject, actorId: String): IdentityStatus {
            val statementsUrl = doc.optJSONObject("endpoints")?.optStringOrNull("shaer:identityProofs")
            val attachment = doc.opt("attachment")
            // `attachment` may be an array, a single object or absent. All three are turned into
            // an array, so a lone statement is still checked.
            val items = when (attachment) {
                is org.json.JSONArray -> attachment
                null -> org.json.JSONArray()
                else -> org.json.JSONArray().put(attachment)
            }
            val linked = (0 until items.length())
                .mapNotNull { items.optJSONObject(it) }
                .filter { it.optString("type") == "VerifiableIdentityStatement" && it.optString("alsoKnownAs") == actorId }
                .mapNotNull { stmt ->
                    val subject = stmt.optStringOrNull("subject") ?: return@mapNotNull null
                    // The subject must be a `did:key` that decodes to a public key; any other
                    // subject is skipped before verification.
                    val vk = DataIntegrity.publicKeyFromDidKey(subject) ?: return@mapNotNull null
                    // A statement whose signature does not verify against the subject's own key
                    // adds nothing to `linked`.
                    if (DataIntegrity.verify(stmt, vk)) subject else null
                }
            return IdentityStatus(statementsUrl, linked)
        }

        /**
         * GET [url] and return the body. Sends [bearer] and [prefer] when given;
         * [fresh] disables caching. Non-2xx answers throw [C2SException] with
         * the server's `error` as reason.
         */
        internal fun getBody(url: String, accept: String, bearer: String? = null, prefer: String? = null, fresh: Boolean = false): String {
            val c = (java.net.URL(url).openConnection() as HttpURLConnection).apply {
                // Eight-second connect and read timeouts, the same as for outbox writes.
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Accept", accept)
                bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
                prefer?.let { setRequestProperty("Prefer", it) }
                // When [fresh] is set, both the local cache and intermediaries are told not to
                // serve a cached copy.
                if (fresh) { useCaches = false; setRequestProperty("Cache-Control", "no-cache") }
            }
            try {
                val code = c.responseCode
                if (code !in 200..299) {
                    // A failure while reading the error body does not hide the status. The
                    // exception is still thrown with the code.
                    val body = runCatching { c.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }.getOrNull()
                    val reason = runCatching { JSONObject(body ?: "").optStringOrNull("error") }.getOrNull()
                    // The second argument is true only for a 401.
                    throw C2SException("Server said $code for $url", code == 401, status = code, reason = reason)
                }
                return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally { c.disconnect() }
        }
    }
}

/**
 * Null when the key is missing, holds a non-string value, or is an empty string.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
	(opt(key) as? String)?.takeIf { it.isNotEmpty() }
