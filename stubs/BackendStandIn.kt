// Stand-in for the app's backend (devices, licence, payment, content), used by the tests and by the
// start command. Everything is kept in memory and computed from stubs/catalog.json. It also stands in
// for the licence server and never grants licence access: bootstrap always answers canAccess = false.
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

private class ApiError(val status: Int, message: String) : Exception(message)

private class Reply(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

private class Device(val id: String, var secret: String, val activationCode: String, var platform: String?) {
    val favorites = LinkedHashMap<String, JSONObject>() // guarded by itself
    val readMessages: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

private class Session(val token: String, val deviceId: String) {
    @Volatile var stopped = false
    val heartbeats = AtomicInteger()
}

private class Call(val exchange: HttpExchange, val segments: List<String>, private val raw: ByteArray) {
    lateinit var device: Device
    val body: JSONObject by lazy {
        val text = String(raw, Charsets.UTF_8)
        if (text.isBlank()) JSONObject()
        else try { JSONObject(text) } catch (e: JSONException) { throw ApiError(400, "Cerere invalidă.") }
    }
}

private class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Call) -> Reply) {
    private val parts = pattern.split('/').filter { it.isNotEmpty() }
    fun matches(segments: List<String>) =
        parts.size == segments.size && parts.indices.all { parts[it] == "*" || parts[it] == segments[it] }
}

/** Text of a JSON field, or null when it is absent or JSON null (works the same on Android's org.json). */
private fun JSONObject.str(key: String): String? = if (isNull(key)) null else opt(key).toString()

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

private fun JSONObject.keyList(): List<String> = keys().asSequence().toList()

private fun isoIn(amount: Long, unit: ChronoUnit): String =
    Instant.now().plus(amount, unit).truncatedTo(ChronoUnit.SECONDS).toString()

private fun pngBytes(image: BufferedImage): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

class BackendStandIn(
    val paymentRequired: Boolean = false,
    val heartbeatEverySeconds: Int = 30,
    dataFile: File = File("stubs/catalog.json"),
) {
    private val catalogText: String = dataFile.readText(Charsets.UTF_8)
    private var catalog = JSONObject()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var port = -1
    private val random = SecureRandom()

    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val logEntries = Collections.synchronizedList(ArrayList<String>())
    private val started = Collections.synchronizedList(ArrayList<String>())
    private val stopped = Collections.synchronizedList(ArrayList<String>())
    private val prepared = Collections.synchronizedList(ArrayList<String>())
    private val streamPaths = Collections.synchronizedList(ArrayList<String>())

    @Volatile var refuseFavorites: Boolean = false

    val baseUrl: String
        get() {
            check(port >= 0) { "BackendStandIn is not started" }
            return "http://127.0.0.1:$port"
        }
    val log: List<String> get() = synchronized(logEntries) { logEntries.toList() }
    val startedSessions: List<String> get() = synchronized(started) { started.toList() }
    val stoppedSessions: List<String> get() = synchronized(stopped) { stopped.toList() }
    val preparedStreams: List<String> get() = synchronized(prepared) { prepared.toList() }
    val streamRequests: List<String> get() = synchronized(streamPaths) { streamPaths.toList() }
    fun heartbeats(token: String): Int = sessions[token]?.heartbeats?.get() ?: 0
    fun platformOf(installationId: String): String? = devices[installationId]?.platform

    /** Binds 127.0.0.1:[port] (0 = any free port) and starts serving. */
    @Synchronized
    fun start(port: Int = 0): BackendStandIn {
        check(server == null) { "BackendStandIn is already started" }
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        this.port = srv.address.port
        catalog = JSONObject(catalogText.replace("{base}", baseUrl))
        val pool = Executors.newFixedThreadPool(6) { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        srv.executor = pool
        srv.createContext("/") { handle(it) }
        srv.start()
        server = srv
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private val routes = listOf(
        Route("GET", "/health", false) { health() },
        Route("GET", "/api/app/health", false) { health() },
        Route("POST", "/api/app/installations/register", false, ::register),
        Route("GET", "/api/app/bootstrap", true, ::bootstrap),
        Route("POST", "/api/app/content/query", true, ::contentQuery),
        Route("POST", "/api/app/playback/start", true, ::playbackStart),
        Route("POST", "/api/app/playback/heartbeat", true, ::heartbeat),
        Route("POST", "/api/app/playback/stop", true, ::playbackStop),
        Route("POST", "/api/app/stream/prepare", true, ::prepareStream),
        Route("GET", "/stream/*/*", false, ::stream),
        Route("GET", "/api/app/favorites", true, ::listFavorites),
        Route("POST", "/api/app/favorites", true, ::addFavorite),
        Route("DELETE", "/api/app/favorites/*/*", true, ::deleteFavorite),
        Route("POST", "/api/app/payment-request", true, ::paymentRequest),
        Route("GET", "/checkout/*", false, ::checkout),
        Route("POST", "/api/app/messages/*/read", true, ::markRead),
        Route("GET", "/images/*", false, ::image),
    )

    // ---- plumbing ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath ?: "/"
        logEntries.add("${ex.requestMethod} $path")
        val reply = try {
            val segments = path.split('/').filter { it.isNotEmpty() }.map(::decode)
            val candidates = routes.filter { it.matches(segments) }
            if (candidates.isEmpty()) throw ApiError(404, "Ruta nu există.")
            val route = candidates.firstOrNull { it.method == ex.requestMethod }
            if (route == null) {
                error(405, "Metoda nu este permisă pentru această rută.", mapOf("Allow" to candidates.joinToString(", ") { it.method }))
            } else {
                val call = Call(ex, segments, ex.requestBody.readBytes())
                if (route.auth) call.device = authenticate(ex)
                route.handler(call)
            }
        } catch (e: ApiError) {
            error(e.status, e.message ?: "Eroare.")
        } catch (e: Exception) {
            error(500, "Eroare internă: ${e.message}")
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.use { it.write(reply.bytes) }
        } catch (e: IOException) {
            // the client went away (media players often do); nothing to do
        } finally {
            ex.close()
        }
    }

    private fun decode(segment: String): String = try {
        URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        throw ApiError(400, "Cerere invalidă.")
    }

    private fun json(value: Any, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", value.toString().toByteArray(Charsets.UTF_8))

    private fun error(status: Int, message: String, headers: Map<String, String> = emptyMap()) =
        Reply(status, "application/json; charset=utf-8", JSONObject().put("error", message).toString().toByteArray(Charsets.UTF_8), headers)

    private fun ok() = json(JSONObject().put("ok", true))

    private fun authenticate(ex: HttpExchange): Device {
        val device = ex.requestHeaders.getFirst("x-device-id")?.let { devices[it] }
            ?: throw ApiError(401, "Dispozitiv necunoscut.")
        val secret = ex.requestHeaders.getFirst("x-device-secret")
        if (secret == null || secret != synchronized(device) { device.secret }) throw ApiError(403, "Dispozitiv neautorizat.")
        return device
    }

    // ---- devices and licence ----

    private fun health() = json(JSONObject().put("ok", true).put("version", "standin-1.0"))

    private fun register(call: Call): Reply {
        val body = call.body
        val id = body.str("installationId")?.trim()
        if (id.isNullOrEmpty()) throw ApiError(400, "Lipsește installationId.")
        val platform = body.str("platform")
        synchronized(devices) {
            val device = devices[id]?.also { existing ->
                synchronized(existing) {
                    existing.secret = UUID.randomUUID().toString()
                    if (platform != null) existing.platform = platform
                }
            } ?: Device(id, UUID.randomUUID().toString(), newActivationCode(), platform).also { devices[id] = it }
            val secret = synchronized(device) { device.secret }
            return json(JSONObject().put("deviceSecret", secret).put("activationCode", device.activationCode))
        }
    }

    /** Called while holding the devices lock. */
    private fun newActivationCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val taken = devices.values.map { it.activationCode }.toSet()
        while (true) {
            val code = String(CharArray(6) { alphabet[random.nextInt(alphabet.length)] })
            if (code !in taken) return code
        }
    }

    private fun bootstrap(call: Call): Reply {
        val device = call.device
        val messages = JSONArray()
        for (m in catalog.optJSONArray("messages")?.objects().orEmpty()) {
            val out = JSONObject()
            for (key in listOf("id", "title", "body", "imageUrl", "buttonLabel", "buttonUrl")) out.put(key, m.opt(key) ?: JSONObject.NULL)
            out.put("dismissible", m.optBoolean("dismissible", true))
            out.put("read", m.str("id") in device.readMessages)
            messages.put(out)
        }
        return json(
            JSONObject()
                .put("activationCode", device.activationCode)
                .put("status", if (paymentRequired) "PAYMENT_REQUIRED" else "PENDING_ACTIVATION")
                .put("licenseType", "NONE")
                .put("trialEndsAt", JSONObject.NULL)
                .put("licenseExpiresAt", JSONObject.NULL)
                .put("canAccess", false) // never: this stand-in does not grant licence access
                .put("paymentRequired", paymentRequired)
                .put("content", JSONObject().put("configured", true))
                .put("messages", messages),
        )
    }

    private fun paymentRequest(call: Call): Reply {
        val url = "$baseUrl/checkout/${call.device.activationCode}"
        val qr = "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(url, 240))
        return json(
            JSONObject().put("checkoutEntryUrl", url).put("qrDataUrl", qr)
                .put("totalFormatted", "49,99 lei").put("expiresAt", isoIn(30, ChronoUnit.MINUTES)),
        )
    }

    private fun checkout(call: Call): Reply {
        val code = call.segments[1]
        if (devices.values.none { it.activationCode == code }) throw ApiError(404, "Codul de activare nu există.")
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Plata</title></head>" +
            "<body><h1>Plata pentru $code</h1><p>Total: 49,99 lei</p></body></html>"
        return Reply(200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    private fun markRead(call: Call): Reply {
        val id = call.segments[3]
        val known = catalog.optJSONArray("messages")?.objects().orEmpty().any { it.str("id") == id }
        if (!known) throw ApiError(404, "Mesajul nu există.")
        call.device.readMessages.add(id)
        return ok()
    }

    // ---- content ----

    private fun array(name: String): JSONArray = catalog.optJSONArray(name) ?: JSONArray()

    private fun findById(list: String, idField: String, id: String): JSONObject? =
        array(list).objects().firstOrNull { it.str(idField) == id }

    private fun findEpisode(id: String): JSONObject? {
        val all = catalog.optJSONObject("series_info") ?: return null
        for (seriesId in all.keyList()) {
            val episodes = all.optJSONObject(seriesId)?.optJSONObject("episodes") ?: continue
            for (season in episodes.keyList()) {
                episodes.optJSONArray(season)?.objects()?.firstOrNull { it.str("id") == id }?.let { return it }
            }
        }
        return null
    }

    private fun filtered(list: String, categoryId: String?): JSONArray {
        if (categoryId.isNullOrBlank()) return array(list)
        return JSONArray().also { out -> array(list).objects().filter { it.str("category_id") == categoryId }.forEach { out.put(it) } }
    }

    private fun contentQuery(call: Call): Reply {
        val body = call.body
        val params = body.optJSONObject("parameters") ?: JSONObject()
        val data: Any = when (body.str("action")?.takeIf { it.isNotBlank() }) {
            null -> JSONObject()
                .put("user_info", JSONObject().put("auth", 1).put("status", "Active").put("username", call.device.id))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("timezone", "Europe/Bucharest"))
            "get_live_categories" -> array("live_categories")
            "get_vod_categories" -> array("vod_categories")
            "get_series_categories" -> array("series_categories")
            "get_live_streams" -> filtered("live_streams", params.str("category_id"))
            "get_vod_streams" -> filtered("vod_streams", params.str("category_id"))
            "get_series" -> filtered("series", params.str("category_id"))
            "get_vod_info" -> vodInfo(params.str("vod_id"))
            "get_series_info" -> params.str("series_id")?.let { catalog.optJSONObject("series_info")?.optJSONObject(it) }
                ?: throw ApiError(404, "Serialul nu a fost găsit.")
            else -> throw ApiError(400, "Acțiune necunoscută.")
        }
        return json(JSONObject().put("data", data))
    }

    private fun vodInfo(id: String?): JSONObject {
        val movie = id?.let { findById("vod_streams", "stream_id", it) } ?: throw ApiError(404, "Filmul nu a fost găsit.")
        val movieData = JSONObject()
        for (key in listOf("stream_id", "name", "category_id", "container_extension")) movieData.put(key, movie.opt(key) ?: JSONObject.NULL)
        val info = catalog.optJSONObject("vod_info")?.optJSONObject(id) ?: JSONObject()
        return JSONObject().put("info", info).put("movie_data", movieData)
    }

    // ---- playback ----

    private fun ownSession(call: Call, token: String?): Session? =
        token?.let { sessions[it] }?.takeIf { it.deviceId == call.device.id }

    private fun playbackStart(call: Call): Reply {
        call.body // a malformed body is still refused
        val session = Session(UUID.randomUUID().toString(), call.device.id)
        sessions[session.token] = session
        started.add(session.token)
        return json(JSONObject().put("sessionToken", session.token).put("heartbeatEverySeconds", heartbeatEverySeconds))
    }

    private fun heartbeat(call: Call): Reply {
        val session = ownSession(call, call.body.str("sessionToken"))?.takeIf { !it.stopped }
            ?: throw ApiError(404, "Sesiunea de redare nu există.")
        session.heartbeats.incrementAndGet()
        return ok()
    }

    private fun playbackStop(call: Call): Reply {
        val session = ownSession(call, call.body.str("sessionToken")) ?: throw ApiError(404, "Sesiunea de redare nu există.")
        synchronized(session) {
            if (!session.stopped) {
                session.stopped = true
                stopped.add(session.token)
            }
        }
        return ok()
    }

    private fun prepareStream(call: Call): Reply {
        val body = call.body
        val session = ownSession(call, body.str("sessionToken"))?.takeIf { !it.stopped }
            ?: throw ApiError(409, "Sesiune de redare invalidă.")
        val kind = body.str("kind")
        val contentId = body.str("contentId")?.trim().orEmpty()
        val item = when (kind) {
            "LIVE" -> findById("live_streams", "stream_id", contentId)
            "MOVIES" -> findById("vod_streams", "stream_id", contentId)
            "SERIES" -> findEpisode(contentId)
            else -> null
        } ?: throw ApiError(404, "Conținutul nu a fost găsit.")
        val extension = body.str("extension")?.trim()?.removePrefix(".")?.takeIf { it.isNotEmpty() }
            ?: item.str("container_extension") ?: "ts"
        if (!extension.all { it.isLetterOrDigit() }) throw ApiError(400, "Cerere invalidă.")
        prepared.add("$kind:$contentId")
        return json(
            JSONObject()
                .put("url", "/stream/${session.token}/$contentId.$extension")
                .put("mimeType", "audio/wav")
                .put("mode", "LOCAL")
                .put("expiresAt", isoIn(1, ChronoUnit.HOURS)),
        )
    }

    /** 20 s of a quiet 400 Hz square tone: PCM WAV, 8000 Hz, mono, 8-bit unsigned. */
    private val wav: ByteArray by lazy {
        val rate = 8000
        val samples = rate * 20
        val buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        buffer.put("data".toByteArray()).putInt(samples)
        for (i in 0 until samples) buffer.put((if ((i / 10) % 2 == 0) 128 + 12 else 128 - 12).toByte())
        buffer.array()
    }

    private fun stream(call: Call): Reply {
        if (!sessions.containsKey(call.segments[1])) throw ApiError(404, "Fluxul nu există.")
        streamPaths.add(call.exchange.requestURI.rawPath)
        val total = wav.size
        val headers = mutableMapOf("Accept-Ranges" to "bytes")
        val range = call.exchange.requestHeaders.getFirst("Range")
            ?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
            ?: return Reply(200, "audio/wav", wav, headers)
        val first = range.groupValues[1].toLongOrNull() ?: Long.MAX_VALUE
        if (first >= total) {
            headers["Content-Range"] = "bytes */$total"
            return error(416, "Interval invalid.", headers)
        }
        val last = minOf(range.groupValues[2].toLongOrNull() ?: (total - 1L), total - 1L)
        if (last < first) return error(416, "Interval invalid.", headers + ("Content-Range" to "bytes */$total"))
        headers["Content-Range"] = "bytes $first-$last/$total"
        return Reply(206, "audio/wav", wav.copyOfRange(first.toInt(), last.toInt() + 1), headers)
    }

    // ---- favourites ----

    private fun listFavorites(call: Call): Reply {
        val favorites = call.device.favorites
        val out = JSONArray()
        synchronized(favorites) { favorites.values.forEach { out.put(it) } }
        return json(out)
    }

    private fun addFavorite(call: Call): Reply {
        if (refuseFavorites) throw ApiError(503, "Preferatele nu pot fi salvate acum.")
        val body = call.body
        val section = body.str("section")
        val contentId = body.str("contentId")
        val title = body.str("title")
        if (section.isNullOrBlank() || contentId.isNullOrBlank() || title == null) {
            throw ApiError(400, "Lipsesc câmpuri obligatorii (section, contentId, title).")
        }
        val favorite = JSONObject().put("section", section).put("contentId", contentId).put("title", title)
            .put("imageUrl", body.str("imageUrl") ?: JSONObject.NULL).put("category", body.str("category") ?: JSONObject.NULL)
        val favorites = call.device.favorites
        synchronized(favorites) { favorites["$section\u0000$contentId"] = favorite }
        return ok()
    }

    private fun deleteFavorite(call: Call): Reply {
        if (refuseFavorites) throw ApiError(503, "Preferatele nu pot fi salvate acum.")
        val favorites = call.device.favorites
        val removed = synchronized(favorites) { favorites.remove("${call.segments[3]}\u0000${call.segments[4]}") }
        return if (removed != null) ok() else throw ApiError(404, "Preferatul nu există.")
    }

    // ---- images ----

    private fun qrPng(text: String, size: Int): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
        }
        return pngBytes(image)
    }

    /** A 320x180 placeholder filled with one bright colour derived from the name. */
    private fun image(call: Call): Reply {
        val name = call.segments[1]
        if (!name.endsWith(".png") || name.length <= 4) throw ApiError(404, "Ruta nu există.")
        val hue = (name.removeSuffix(".png").hashCode() and 0xFFFF) / 65536f
        val rgb = Color.HSBtoRGB(hue, 0.55f, 0.92f) and 0xFFFFFF
        val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 320) for (y in 0 until 180) image.setRGB(x, y, rgb)
        return Reply(200, "image/png", pngBytes(image))
    }
}

/** Standalone: `--port N` (default 8787) and `--payment`; prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    var port = 8787
    var payment = false
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: error("--port needs a number")
            "--payment" -> payment = true
            else -> error("Unknown argument: ${args[i]} (use --port N, --payment)")
        }
        i++
    }
    val server = BackendStandIn(paymentRequired = payment).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.baseUrl)
    System.out.flush()
    CountDownLatch(1).await()
}
