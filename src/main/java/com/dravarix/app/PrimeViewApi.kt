/*
 * Wraps the device-facing HTTP JSON API: each public method builds a path and an optional JSON
 * body, sends it through request (or requestArray for the favorites list), and maps the reply into
 * app data types. Authenticated calls carry a DeviceIdentity, whose installation id and secret go
 * out as headers, and register is the call that produces that identity. Transport failures,
 * non-2xx statuses and unparseable replies surface as PrimeViewApiException. Required fields read
 * with getString throw the JSON library's own exception instead. Playback calls share a session
 * token: startPlayback returns one, and stream preparation, heartbeat and stop take one.
 */
package com.dravarix.app

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; each call opens and disconnects its own connection, so one instance can
 * serve every call.
 */
class PrimeViewApi(
    baseUrl: String = "https://api.tvservice.example"
) {
    /**
     * Only the result of ServerConfigStore.normalizeRequired is kept; request URLs and relative
     * stream URLs are built by plain concatenation onto it, which is why every path here starts
     * with a slash.
     */
    val baseUrl: String = ServerConfigStore.normalizeRequired(baseUrl)

    /**
     * Liveness probe that sends no identity, with shorter default timeouts (5 s connect, 8 s read)
     * than the 20 s and 45 s used elsewhere.
     */
    fun healthVersion(
        connectTimeoutMs: Int = 5_000,
        readTimeoutMs: Int = 8_000
    ): String {
        val response = request(
            method = "GET",
            path = "/health",
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs,
        )
        // A reply with ok missing or false counts as not ready even when the HTTP status was 2xx.
        if (!response.optBoolean("ok", false)) {
            throw PrimeViewApiException("Serviciul ROTV Live nu este pregătit.")
        }
        return response.optString("version", "necunoscută")
    }

    /**
     * Returns the new identity paired with its activation code, which is also stored inside the
     * identity.
     */
    fun register(context: Context, installationId: String): Pair<DeviceIdentity, String> {
        val uiMode = context.resources.configuration.uiMode
        // Masking uiMode with UI_MODE_TYPE_MASK isolates the device-type bits from the night-mode
        // bits, so a TV in night mode still reports ANDROID_TV.
        val isTv = (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        val response = request("POST", "/api/app/installations/register", JSONObject()
            .put("installationId", installationId)
            .put("platform", if (isTv) "ANDROID_TV" else "ANDROID_MOBILE")
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("deviceName", Build.MODEL)
            .put("appVersion", "1.0.0"))
        // A missing or blank deviceSecret is rejected here, because later authenticated calls send
        // it as a header; a missing activationCode on the next line throws the JSON library's
        // exception instead.
        val secret = response.optString("deviceSecret").takeIf { it.isNotBlank() }
            ?: throw PrimeViewApiException("Serverul nu a returnat secretul dispozitivului.")
        val activationCode = response.getString("activationCode")
        return DeviceIdentity(installationId, secret, activationCode) to activationCode
    }

    /**
     * Fetches licence and access state plus pending messages for the identity in one GET.
     */
    fun bootstrap(identity: DeviceIdentity): DeviceBootstrap {
        val response = request("GET", "/api/app/bootstrap", identity = identity)
        val content = response.optJSONObject("content")
        val messages = mutableListOf<PrimeViewMessage>()
        response.optJSONArray("messages")?.let { array ->
            for (i in 0 until array.length()) {
                // Non-object entries in messages are skipped rather than failing the whole
                // bootstrap.
                val item = array.optJSONObject(i) ?: continue
                messages += PrimeViewMessage(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    body = item.optString("body"),
                    imageUrl = item.optNullableString("imageUrl"),
                    buttonLabel = item.optNullableString("buttonLabel"),
                    buttonUrl = item.optNullableString("buttonUrl"),
                    dismissible = item.optBoolean("dismissible", true),
                    read = item.optBoolean("read", false),
                )
            }
        }
        // activationCode, status and licenseType are required and throw if absent;
        // contentConfigured is true only when a content object exists and its configured flag is
        // true, so a missing content object reads as false.
        return DeviceBootstrap(
            activationCode = response.getString("activationCode"),
            status = response.getString("status"),
            licenseType = response.getString("licenseType"),
            trialEndsAt = response.optNullableString("trialEndsAt"),
            licenseExpiresAt = response.optNullableString("licenseExpiresAt"),
            canAccess = response.optBoolean("canAccess", false),
            paymentRequired = response.optBoolean("paymentRequired", false),
            contentConfigured = content?.optBoolean("configured", false) == true,
            messages = messages,
        )
    }

    /**
     * Sends the action, or JSON null when action is null, with string-only parameters. Returns the
     * reply's data field as text: an object or array comes back as its JSON string, a string as
     * itself. A reply without data throws.
     */
    fun queryContent(
        identity: DeviceIdentity,
        action: String?,
        parameters: Map<String, String> = emptyMap(),
    ): String {
        val params = JSONObject()
        parameters.forEach { (key, value) -> params.put(key, value) }
        return request(
            "POST",
            "/api/app/content/query",
            JSONObject().put("action", action ?: JSONObject.NULL).put("parameters", params),
            identity,
        ).get("data").toString()
    }

    fun prepareLocalStream(
        identity: DeviceIdentity,
        kind: String,
        contentId: String,
        extension: String,
        sessionToken: String,
    ): PreparedStream = prepareStream("/api/app/stream/prepare", identity, kind, contentId, extension, sessionToken)

    /**
     * The only call that expects a top-level JSON array, hence requestArray; an empty body yields
     * an empty list, and non-object items are skipped.
     */
    fun getFavorites(identity: DeviceIdentity): List<PrimeViewFavorite> {
        val array = requestArray("GET", "/api/app/favorites", null, identity)
        val out = mutableListOf<PrimeViewFavorite>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            out += PrimeViewFavorite(
                section = item.optString("section"),
                contentId = item.optString("contentId"),
                title = item.optString("title"),
                imageUrl = item.optNullableString("imageUrl"),
                category = item.optNullableString("category"),
            )
        }
        return out
    }

    fun addFavorite(identity: DeviceIdentity, favorite: PrimeViewFavorite) {
        // org.json drops a key when put receives null, so a favorite without imageUrl or category
        // is sent without those fields rather than with null values.
        request("POST", "/api/app/favorites", JSONObject()
            .put("section", favorite.section)
            .put("contentId", favorite.contentId)
            .put("title", favorite.title)
            .put("imageUrl", favorite.imageUrl)
            .put("category", favorite.category), identity)
    }

    /**
     * Both segments go through encodePath, so a slash inside a section or id cannot split the
     * path.
     */
    fun removeFavorite(identity: DeviceIdentity, section: String, contentId: String) {
        request(
            "DELETE",
            "/api/app/favorites/${encodePath(section)}/${encodePath(contentId)}",
            identity = identity,
        )
    }

    /**
     * An empty JSON object is sent, so the POST carries {} rather than no body; checkoutEntryUrl,
     * qrDataUrl and totalFormatted are required in the reply.
     */
    fun createPaymentRequest(identity: DeviceIdentity): PaymentRequest {
        val response = request("POST", "/api/app/payment-request", JSONObject(), identity)
        return PaymentRequest(
            checkoutEntryUrl = response.getString("checkoutEntryUrl"),
            qrDataUrl = response.getString("qrDataUrl"),
            totalFormatted = response.getString("totalFormatted"),
            expiresAt = response.optNullableString("expiresAt"),
        )
    }

    /**
     * The message id is encoded into the path; the reply content is ignored and only errors reach
     * the caller.
     */
    fun markMessageRead(identity: DeviceIdentity, messageId: String) {
        request(
            "POST",
            "/api/app/messages/${encodePath(messageId)}/read",
            JSONObject(),
            identity,
        )
    }

    /**
     * Asks the server for a playable URL for one item, tied to the given session token.
     */
    private fun prepareStream(
        path: String,
        identity: DeviceIdentity,
        kind: String,
        contentId: String,
        extension: String,
        sessionToken: String,
    ): PreparedStream {
        val response = request(
            "POST",
            path,
            JSONObject()
                .put("kind", kind)
                .put("contentId", contentId)
                .put("extension", extension)
                .put("sessionToken", sessionToken),
            identity,
        )
        var url = response.getString("url")
        // A server-relative URL is made absolute against baseUrl, e.g. /s/abc becomes baseUrl
        // followed by /s/abc; absolute URLs pass through unchanged.
        if (url.startsWith("/")) url = "$baseUrl$url"
        return PreparedStream(
            url = url,
            mimeType = response.optNullableString("mimeType"),
            mode = response.optString("mode"),
            expiresAt = response.optNullableString("expiresAt"),
        )
    }

    fun startPlayback(identity: DeviceIdentity): PlaybackSession {
        val response = request(
            "POST",
            "/api/app/playback/start",
            JSONObject().put("type", "LOCAL"),
            identity,
        )
        // heartbeatSeconds falls back to 60 when heartbeatEverySeconds is missing or not numeric.
        return PlaybackSession(
            sessionToken = response.getString("sessionToken"),
            heartbeatSeconds = response.optInt("heartbeatEverySeconds", 60),
        )
    }

    fun heartbeat(identity: DeviceIdentity, token: String) {
        request("POST", "/api/app/playback/heartbeat", JSONObject().put("sessionToken", token), identity)
    }

    fun stopPlayback(identity: DeviceIdentity, token: String) {
        request("POST", "/api/app/playback/stop", JSONObject().put("sessionToken", token), identity)
    }

    /**
     * Uses the same transport as request, but with fixed 20 s and 45 s timeouts; it parses a JSON
     * array and checks the status before parsing.
     */
    private fun requestArray(
        method: String,
        path: String,
        body: JSONObject? = null,
        identity: DeviceIdentity? = null,
    ): JSONArray {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = 20_000
                readTimeout = 45_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                identity?.let {
                    setRequestProperty("x-device-id", it.installationId)
                    setRequestProperty("x-device-secret", it.deviceSecret)
                }
            }
            body?.let { payload ->
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
            }
            val code = connection.responseCode
            // HttpURLConnection exposes error bodies only through errorStream, which can be null;
            // the ?. on the next line then leaves text empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().trim()
            if (code !in 200..299) {
                // Error text comes from the body's error field when the body is JSON; otherwise
                // runCatching yields an empty string and the generic message is used, e.g. a
                // plain-text 502 body gives the generic text with 502.
                val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                throw PrimeViewApiException(error.ifBlank { "Eroare server ROTV Live ($code)" }, code)
            }
            // A 2xx reply with an empty body is treated as an empty array.
            if (text.isBlank()) JSONArray() else try {
            JSONArray(text)
        } catch (error: Throwable) {
            throw PrimeViewApiException("Serverul ROTV Live a trimis un răspuns invalid.", code)
        }
        } catch (error: PrimeViewApiException) {
            // Rethrown unchanged so the generic catch below does not relabel server and parse
            // errors as connection failures; this catch must stay before the Exception one.
            throw error
        } catch (error: Exception) {
            // Other exceptions raised inside the try, such as timeouts or I/O errors, become a
            // connection error naming baseUrl, with the original kept as cause.
            throw PrimeViewApiException(
                "Nu mă pot conecta la serviciul ROTV Live ($baseUrl).",
                cause = error,
            )
        } finally {
            // Releases the connection after success and failure alike.
            connection.disconnect()
        }
    }

    /**
     * Core transport for object replies: applies timeouts and identity headers, writes the body
     * only when one is given, reads the success or error stream, and turns failures inside the try
     * into PrimeViewApiException.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        identity: DeviceIdentity? = null,
        connectTimeoutMs: Int = 20_000,
        readTimeoutMs: Int = 45_000,
    ): JSONObject {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Authentication is by headers only; without an identity the request goes out
                // unauthenticated.
                identity?.let {
                    setRequestProperty("x-device-id", it.installationId)
                    setRequestProperty("x-device-secret", it.deviceSecret)
                }
            }
            // doOutput is set only when a body exists, so calls without one, such as GET and
            // DELETE here, send no body.
            body?.let { payload ->
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().trim()
            // The body is parsed before the status is checked, so a non-JSON error body raises the
            // invalid-reply error carrying the status code, while an empty body becomes an empty
            // object.
            val json = if (text.isBlank()) JSONObject() else try {
                JSONObject(text)
            } catch (error: Throwable) {
                throw PrimeViewApiException("Serverul ROTV Live a trimis un răspuns invalid.", code)
            }
            // For non-2xx statuses the server's error field becomes the message; when it is absent
            // the generic text is used, e.g. an empty 404 body gives the generic message with 404.
            if (code !in 200..299) {
                throw PrimeViewApiException(
                    json.optString("error", "Eroare server ROTV Live ($code)"),
                    code,
                )
            }
            json
        } catch (error: PrimeViewApiException) {
            throw error
        } catch (error: Exception) {
            throw PrimeViewApiException(
                "Nu mă pot conecta la serviciul ROTV Live ($baseUrl).",
                cause = error,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form encoding: a space becomes + and a slash becomes %2F, e.g. a b/c becomes a+b%2Fc.
     */
    private fun encodePath(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Treats a missing key, JSON null and a blank string alike as null, so callers never get an
     * empty string or the text null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
}
