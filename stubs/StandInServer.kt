// Stands in for the user's Dalvotix server: a small HTTPS server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) with the self-signed certificate in stubs/standin-tls.p12. It serves every
// call of ../shared/PROTOCOL.md from the in-memory state of StandInWorld.kt: WebFinger, actors,
// OAuth (client registration, an authorize step that approves the account it was begun for, the
// token endpoint with PKCE checked), outbox, inbox with cursor and long poll, conversations,
// threads, link cards, media uploads, identity proofs, blocks, the guardianship queues and the
// follow QR code (zxing).
package com.dalvotix.shaer.stubs

import com.dalvotix.shaer.identity.DataIntegrity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class StandInServer private constructor() : Closeable {
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
    val port: Int get() = https.address.port
    /** `https://127.0.0.1:PORT` */
    val origin: String = "https://127.0.0.1:${https.address.port}"
    internal val world = World(origin)
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    @Volatile private var closed = false

    /** The largest upload taken; past it `uploadMedia` answers 413 `{error, limit}`. */
    @Volatile var uploadLimit: Long = 32L shl 20

    private class Grant(val account: String, val clientId: String, val redirectUri: String, val challenge: String)
    private class Media(val type: String, val bytes: ByteArray)
    private val clients = mutableMapOf<String, List<String>>()
    private val codes = mutableMapOf<String, Grant>()
    private val tokens = mutableMapOf<String, String>()
    private val media = mutableListOf<Media>()
    private val random = SecureRandom()

    // ----- Host side: set-up for the start example and the tests -------------

    /** Adds an account; answers its actor id. */
    fun addAccount(name: String, displayName: String? = null): String = change {
        require(name.matches(Regex("[A-Za-z0-9_.-]+"))) { "not a user name: $name" }
        world.accounts.getOrPut(name) { Account(name, displayName ?: name.replaceFirstChar { it.uppercase() }) }
        world.actorId(name)
    }

    fun actorId(name: String): String = world.actorId(name)

    /** What a person types to connect: `name@127.0.0.1:PORT`. */
    fun handle(name: String): String = "$name@127.0.0.1:$port"

    /** A valid bearer token, as if [name] had signed in (tests use it with the app's own DalvotixClient). */
    fun tokenFor(name: String): String = lock.withLock { world.account(name); newToken(name) }

    /** Every token of [name] stops working: each call answers 401, held inbox reads too. */
    fun revokeTokens(name: String) { change { tokens.values.removeAll { it == name } } }

    /** Sets [ward]'s guardians (none makes them free again). */
    fun setGuardians(ward: String, vararg guardians: String) {
        change {
            guardians.forEach { world.account(it) }
            world.account(ward).guardians.apply { clear(); addAll(guardians) }
        }
    }

    /** Overrides capability flags (keys as in `shaer:capabilities`, e.g. "shaer:compose"). */
    fun setCapabilities(name: String, caps: Map<String, Boolean>) { change { world.account(name).caps.putAll(caps) } }

    /** An accepted follow, without asking anyone's guardians. */
    fun follow(follower: String, target: String) {
        change {
            world.account(follower); world.account(target)
            world.follows.removeAll { it.follower == follower && it.target == target }
            world.follows += Follow("$origin/follows/${world.nextId()}", follower, target, true, true)
        }
    }

    /** Offers [candidate] as a guardian of [ward]; shows in the `offers` queues. Answers the offer id. */
    fun offerGuardian(ward: String, candidate: String): String = change {
        world.account(ward); world.account(candidate)
        Offer("$origin/offers/${world.nextId()}", ward, candidate).also { world.offers += it }.id
    }

    /** Opens a vote among [ward]'s other guardians on letting [guardian] lapse. Answers the lapse id. */
    fun openLapse(ward: String, guardian: String, openedBy: String): String = change {
        val others = world.account(ward).guardians.filter { it != guardian }
        Lapse("$origin/lapses/${world.nextId()}", ward, guardian, openedBy, others).also { world.lapses += it }.id
    }

    override fun close() {
        closed = true
        lock.withLock { changed.signalAll() }
        https.stop(0)
        pool.shutdownNow()
    }

    private fun <T> change(block: () -> T): T = lock.withLock { block().also { world.touch(); changed.signalAll() } }

    private fun newToken(name: String): String = secret().also { tokens[it] = name }

    private fun secret(): String = ByteArray(24).let { random.nextBytes(it); Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    // ----- HTTP ----------------------------------------------------------------

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String = AS, val headers: Map<String, String> = emptyMap())

    private fun json(o: JSONObject, status: Int = 200, type: String = AS) = Reply(status, o.toString().toByteArray(), "$type; charset=utf-8")

    private fun collection(id: String, items: List<Any>, type: String = "OrderedCollection") = JSONObject()
        .put("@context", "https://www.w3.org/ns/activitystreams").put("id", id).put("type", type)
        .put("totalItems", items.size).put("orderedItems", JSONArray(items))

    private inner class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val url = origin + ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val params = form(ex.requestURI.rawQuery)
        /** The body; null when it is larger than the upload limit (or 64 MB); it is read to the end either way. */
        val body: ByteArray? = if (method == "GET") ByteArray(0) else readUpTo(ex.requestBody, if (path == "/media") uploadLimit else 64L shl 20)
        private val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()

        fun param(k: String) = params[k]?.firstOrNull()
        /** The signed-in account, or null without a token; an unknown or revoked token is refused. */
        fun viewer(): String? = token?.let { tokens[it] ?: refuse(401, "invalid_token") }
        fun signedIn(): String = viewer() ?: refuse(401, "sign in first")
        fun owner(name: String) { if (signedIn() != name) refuse(403, "that belongs to another account") }
        fun json(): JSONObject = runCatching { JSONObject(String(body ?: ByteArray(0), Charsets.UTF_8)) }.getOrNull() ?: refuse(400, "the body is not a JSON object")
    }

    private fun form(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })

    private fun readUpTo(input: InputStream, limit: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total <= limit) out.write(buf, 0, n)
        }
        return if (total <= limit) out.toByteArray() else null
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex)
            lock.withLock {
                val r = route(call)
                if (call.method != "GET" && r.status in 200..299) { world.touch(); changed.signalAll() }
                r
            }
        } catch (r: Refusal) {
            val body = JSONObject().put("error", r.message).apply { r.limit?.let { put("limit", it) } }
            json(body, r.status, "application/json").let {
                if (r.status == 401) Reply(401, it.body, it.type, mapOf("WWW-Authenticate" to "Bearer error=\"invalid_token\"")) else it
            }
        } catch (e: Exception) {
            json(JSONObject().put("error", e.toString()), 500, "application/json")
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            if (reply.body != null) ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body == null || reply.body.isEmpty()) -1 else reply.body.size.toLong())
            reply.body?.let { ex.responseBody.write(it) }
        } catch (_: java.io.IOException) {
        } finally { ex.close() }
    }

    private fun route(c: Call): Reply {
        val p = c.path
        when {
            p == "/.well-known/webfinger" -> return webfinger(c.param("resource") ?: refuse(400, "resource is missing"))
            p == "/.well-known/oauth-authorization-server" -> return json(JSONObject().put("issuer", origin)
                .put("token_endpoint", "$origin/oauth/token").put("registration_endpoint", "$origin/oauth/register")
                .put("code_challenge_methods_supported", JSONArray().put("S256")), type = "application/json")
            p == "/oauth/register" && c.method == "POST" -> return register(c)
            p == "/oauth/token" && c.method == "POST" -> return token(c)
            p == "/media" && c.method == "POST" -> return upload(c)
            p.startsWith("/media/") -> {
                val m = media.getOrNull((p.split('/')[2].toIntOrNull() ?: 0) - 1) ?: refuse(404, "no such file")
                return Reply(200, m.bytes, m.type)
            }
        }
        val parts = p.removePrefix("/users/").split('/')
        if (!p.startsWith("/users/") || parts[0] !in world.accounts) refuse(404, "nothing here")
        val name = parts[0]
        val rest = parts.drop(1).joinToString("/")
        val me = world.actorId(name)
        return when {
            rest == "" -> { c.viewer(); json(world.actorJson(name)) }
            rest == "oauth/authorize" -> authorize(c, name)
            rest == "inbox" && c.method == "GET" -> inbox(c, name)
            rest == "outbox" && c.method == "POST" -> {
                c.owner(name)
                val answer = world.post(name, c.json())
                json(answer, if (answer.optString("type") == "Note") 201 else 200)
                    .let { if (it.status == 201) Reply(201, it.body, it.type, mapOf("Location" to answer.getString("id"))) else it }
            }
            rest == "outbox" -> {
                val items = world.outbox(name, c.viewer())
                val page = c.param("page")?.toIntOrNull()
                if (page == null) json(collection("$me/outbox", emptyList()).put("totalItems", items.size).put("first", "$me/outbox?page=1"))
                else json(collection("$me/outbox?page=$page", items.drop((page - 1) * 20).take(20), "OrderedCollectionPage")
                    .put("partOf", "$me/outbox").apply { if (items.size > page * 20) put("next", "$me/outbox?page=${page + 1}") })
            }
            rest == "followers" || rest == "following" -> {
                c.viewer()
                val people = world.follows.filter { it.accepted && (if (rest == "followers") it.target == name else it.follower == name) }
                    .map { if (rest == "followers") it.follower else it.target }
                json(collection("$me/$rest", people.map(world::actorSummary)))
            }
            rest == "blocked" -> {
                c.owner(name)
                val items = world.account(name).blocked.toList()
                json(JSONObject().put("id", "$me/blocked").put("type", "Collection").put("totalItems", items.size).put("items", JSONArray(items)))
            }
            rest == "conversations" -> { c.owner(name); json(collection("$me/conversations", world.conversations(name))) }
            rest == "messages" -> {
                c.owner(name)
                val others = c.params["participant"].orEmpty() + c.params["with"].orEmpty()
                val limit = (c.param("limit")?.toIntOrNull() ?: 60).coerceIn(1, 500)
                val all = world.messages(name, others, c.param("before"))
                val page = all.take(limit)
                json(collection(c.url, page.map { world.noteJson(it, name) }, "OrderedCollectionPage").apply {
                    if (all.size > limit) put("next", "$me/messages?" + others.joinToString("") { "participant=${enc(it)}&" } +
                        "limit=$limit&before=${enc(page.last().published)}")
                })
            }
            rest == "thread" -> { c.owner(name); json(world.thread(name, c.param("object") ?: refuse(400, "object is missing"))) }
            rest == "card" -> { c.owner(name); json(world.card(name, c.param("url") ?: refuse(400, "url is missing"))) }
            rest.startsWith("queues/") -> { c.owner(name); json(queue(name, rest.removePrefix("queues/"))) }
            rest.startsWith("notes/") -> {
                val n = world.notes[origin + p] ?: refuse(404, "no such note")
                if (n.deleted) refuse(404, "that note was deleted")
                val viewer = c.viewer()
                if (!world.canSee(viewer, n)) refuse(404, "not shared by source")
                json(world.noteJson(n, viewer))
            }
            rest == "proofs" && c.method == "POST" -> {
                c.owner(name)
                val st = c.json()
                val subject = st.optString("subject")
                when {
                    st.optString("type") != "VerifiableIdentityStatement" -> refuse(400, "not a VerifiableIdentityStatement")
                    !subject.startsWith("did:key:") -> refuse(400, "the subject is not a did:key")
                    st.optString("alsoKnownAs") != me -> refuse(400, "the statement names another actor")
                    DataIntegrity.publicKeyFromDidKey(subject)?.let { DataIntegrity.verify(st, it) } != true ->
                        refuse(400, "the proof does not verify under the subject's key")
                }
                world.account(name).proofs[subject] = st
                json(st, 201)
            }
            rest == "proofs" && c.method == "DELETE" -> {
                c.owner(name)
                world.account(name).proofs.remove(c.param("subject") ?: refuse(400, "subject is missing")) ?: refuse(404, "no such proof")
                json(JSONObject())
            }
            rest == "follow-qr.png" -> Reply(200, qrPng(me), "image/png")
            else -> refuse(if (c.method == "GET") 404 else 405, "nothing here")
        }
    }

    private fun queue(name: String, key: String) = collection("${world.actorId(name)}/queues/$key", world.queue(name, key))
        .apply { if (key == "help") put("shaer:openComplete", true) }

    private fun webfinger(resource: String): Reply {
        val r = resource.removePrefix("acct:").removePrefix("@")
        val names = when {
            r.startsWith("did:") -> world.accounts.values.filter { r in it.proofs }.map { it.name }
            r.startsWith("https://") || r.startsWith("http://") -> listOfNotNull(world.nameOf(r))
            else -> listOfNotNull(r.substringBefore('@').takeIf {
                it in world.accounts && (!r.contains('@') || r.substringAfter('@') in listOf("127.0.0.1:$port", "localhost:$port"))
            })
        }
        if (names.isEmpty()) refuse(404, "no such account")
        val links = names.map { JSONObject().put("rel", "self").put("type", "application/activity+json").put("href", world.actorId(it)) }
        val subject = if (r.startsWith("did:") || names.size > 1) resource else "acct:${names[0]}@127.0.0.1:$port"
        return json(JSONObject().put("subject", subject).put("links", JSONArray(links)), type = "application/jrd+json")
    }

    // ----- OAuth (a plain sign-in stand-in: no password, PKCE checked) ------------

    private fun register(c: Call): Reply {
        val body = c.json()
        val uris = uris(body.opt("redirect_uris"))
        if (uris.isEmpty()) refuse(400, "invalid_redirect_uri")
        val id = "client-" + secret()
        clients[id] = uris
        return json(JSONObject().put("client_id", id).put("client_name", body.optString("client_name"))
            .put("redirect_uris", JSONArray(uris)).put("token_endpoint_auth_method", "none"), 201, "application/json")
    }

    /** Approves [name], whose authorize URL this is, and redirects to the app with a code (or an error). */
    private fun authorize(c: Call, name: String): Reply {
        val redirect = c.param("redirect_uri") ?: refuse(400, "invalid_request")
        val uris = clients[c.param("client_id")]
        val challenge = c.param("code_challenge").orEmpty()
        if (uris != null && redirect !in uris) refuse(400, "invalid_request")
        val answer = when {
            uris == null -> "error=invalid_client"
            c.param("response_type") != "code" -> "error=unsupported_response_type"
            // RFC 7636 also defines the "plain" challenge method; this server accepts only S256
            // and answers anything else with error=invalid_request.
            c.param("code_challenge_method") != "S256" || challenge.isEmpty() -> "error=invalid_request"
            else -> "code=" + enc(secret().also { codes[it] = Grant(name, c.param("client_id")!!, redirect, challenge) })
        }
        val location = redirect + (if ('?' in redirect) "&" else "?") + answer + (c.param("state")?.let { "&state=${enc(it)}" } ?: "")
        return Reply(302, "Signed in as $name.".toByteArray(), "text/plain", mapOf("Location" to location))
    }

    private fun token(c: Call): Reply {
        val f = form(String(c.body ?: ByteArray(0), Charsets.UTF_8))
        fun field(k: String) = f[k]?.firstOrNull().orEmpty()
        if (field("grant_type") != "authorization_code") refuse(400, "unsupported_grant_type")
        if (field("client_id") !in clients) refuse(401, "invalid_client")
        val grant = codes.remove(field("code")) ?: refuse(400, "invalid_grant")
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(field("code_verifier").toByteArray(Charsets.US_ASCII)))
        if (grant.clientId != field("client_id") || grant.redirectUri != field("redirect_uri") || challenge != grant.challenge) {
            refuse(400, "invalid_grant")
        }
        return json(JSONObject().put("access_token", newToken(grant.account)).put("token_type", "Bearer")
            .put("scope", "c2s").put("me", world.actorId(grant.account)), type = "application/json")
    }

    // ----- Inbox with cursor and long poll (PROTOCOL.md §6) ------------------------

    private fun inbox(c: Call, name: String): Reply {
        c.owner(name)
        val acc = world.account(name)
        fun answer(type: String, items: List<Any>) = collection("${world.actorId(name)}/inbox", items, type)
            .put("shaer:cursor", world.seq.toString()).put("shaer:capabilities", world.caps(acc))
        val since = c.param("since")?.toLongOrNull()?.takeIf { it <= world.seq }
            ?: return json(answer("OrderedCollection", world.inbox(name).take(300).map { it.second })
                .put("shaer:changed", true).put("shaer:partial", false))
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos((c.param("wait")?.toLongOrNull() ?: 0).coerceIn(0, 120))
        while (true) {
            c.owner(name)
            val ids = acc.changes.filter { it.first > since }.map { it.second }.distinct()
            if (ids.isNotEmpty()) {
                val gone = ids.filter { it !in acc.window }
                val items = ids.map { id ->
                    acc.window[id]?.let(::JSONObject) ?: JSONObject().put("id", "$id#delete").put("type", "Delete")
                        .put("object", JSONObject().put("id", id).put("type", "Tombstone"))
                }
                return json(answer("OrderedCollectionPage", items).put("shaer:gone", JSONArray(gone))
                    .put("shaer:changed", true).put("shaer:partial", true))
            }
            val left = deadline - System.nanoTime()
            if (left <= 0 || closed) break
            changed.awaitNanos(left)
        }
        return if (c.param("changes") == "1") Reply(304)
        else json(answer("OrderedCollectionPage", emptyList()).put("shaer:changed", false).put("shaer:partial", true))
    }

    // ----- Media (PROTOCOL.md §10) -----------------------------------------------

    private fun upload(c: Call): Reply {
        c.signedIn()
        val body = c.body ?: throw Refusal(413, "the file is larger than this server takes", uploadLimit)
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(c.ex.requestHeaders.getFirst("Content-Type").orEmpty())
            ?.groupValues?.get(1) ?: refuse(400, "not multipart/form-data")
        // ISO-8859-1 maps bytes to chars one to one, so indices in the text are indices in the body.
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary\r\n").takeIf { it >= 0 } ?: refuse(400, "no part in the body")
        val headEnd = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: refuse(400, "a part without headers")
        val end = text.indexOf("\r\n--$boundary", headEnd).takeIf { it >= 0 } ?: refuse(400, "the part does not end")
        val head = text.substring(start, headEnd)
        if (!head.contains("name=\"file\"")) refuse(400, "the file goes in a part named file")
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)?.ifEmpty { null } ?: "upload"
        val type = Regex("(?im)^Content-Type:\\s*([^\\r\\n;]+)").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
        if (listOf("image/", "audio/", "video/").none { type.startsWith(it) }) refuse(415, "this server takes pictures, sound and film only")
        val bytes = body.copyOfRange(headEnd + 4, end)
        media += Media(type, bytes)
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return json(JSONObject().put("url", "$origin/media/${media.size}/${enc(fileName).replace("+", "%20")}").put("mediaType", type)
            .put("name", fileName).put("hash", hash).put("size", bytes.size), 201, "application/json")
    }

    /** The QR code of [text] (made by zxing, with its quiet zone) as a PNG, 8 pixels a module. */
    private fun qrPng(text: String): ByteArray {
        val modules = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        val side = modules.width * 8
        val raw = ByteArrayOutputStream()
        for (y in 0 until side) {
            raw.write(0)
            for (x in 0 until side) raw.write(if (modules.get(x / 8, y / 8)) 0 else 255)
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, content: ByteArray) {
            val typed = type.toByteArray() + content
            data.writeInt(content.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put(8).put(0).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        private const val AS = "application/activity+json"
        internal const val KEYSTORE_PASSWORD = "shaer-stand-in"

        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** Starts a server on a free port of 127.0.0.1. */
        fun start(): StandInServer = StandInServer().apply {
            https.httpsConfigurator = HttpsConfigurator(sslContext())
            https.executor = pool
            https.createContext("/") { serve(it) }
            https.start()
        }

        /** stubs/standin-tls.p12, looked for from the working directory upwards (or in -Dshaer.stubs). */
        fun keystoreFile(): File = (listOfNotNull(System.getProperty("shaer.stubs")?.let(::File)) +
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }.map { File(it, "stubs") })
            .map { File(it, "standin-tls.p12") }.firstOrNull { it.isFile }
            ?: error("stubs/standin-tls.p12 not found from ${System.getProperty("user.dir")}")

        /**
         * TLS with the stand-in's key, trusting its certificate besides the JVM's own CAs. It uses
         * the TLS the JVM prefers: under Robolectric that is Conscrypt, whose EC parameters break the
         * JDK's own TLS.
         */
        fun sslContext(): SSLContext {
            val keys = KeyStore.getInstance("PKCS12", "SUN").apply {
                keystoreFile().inputStream().use { load(it, KEYSTORE_PASSWORD.toCharArray()) }
            }
            val cert = keys.getCertificate(keys.aliases().nextElement()) as X509Certificate
            val jvm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
            val trust = object : X509TrustManager {
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    if (!chain.first().encoded.contentEquals(cert.encoded)) jvm.checkServerTrusted(chain, authType)
                }
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = jvm.checkClientTrusted(chain, authType)
                override fun getAcceptedIssuers() = jvm.acceptedIssuers + cert
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, KEYSTORE_PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf(trust), null) }
        }
    }
}
