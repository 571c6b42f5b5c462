/*
 * Keeps one API base address in private shared preferences and hands it out as a ServerConfig.
 * Both save and load pass input through normalizeOrBlank, which rebuilds it from scheme, host,
 * optional port and path. On top of that, load keeps only a public https value and otherwise falls
 * back to the default, writing the outcome back. Every write also removes the legacy cast key, and
 * connectionCandidates lists the preset before the current config.
 */
package com.dravarix.app

import android.content.Context
import java.net.URL
import java.util.Locale

class ServerConfigStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): ServerConfig {
        val fallback = normalizeRequired(DEFAULT_API_BASE_URL)
        val saved = preferences.getString(KEY_API_BASE_URL, null)
        // A saved value that fails normalization throws, so it becomes blank here, fails the https
        // check and yields the default.
        val safeSaved = runCatching { normalizeOrBlank(saved) }.getOrDefault("")
        // Only a public https address is restored; anything else falls back to the default server.
        val restored = safeSaved.takeIf { isValidPublicHttps(it) } ?: fallback
        // This is also true when nothing was saved, so the first load stores the default.
        if (saved != restored) {
            preferences.edit()
                .putString(KEY_API_BASE_URL, restored)
                .remove(LEGACY_CAST_KEY)
                .apply()
        }
        return ServerConfig(apiBaseUrl = restored)
    }

    /**
     * Unlike load, save accepts http addresses, and the next load replaces such a value with the
     * default.
     */
    fun save(apiBaseUrl: String): ServerConfig {
        val normalized = normalizeRequired(apiBaseUrl)
        preferences.edit()
            .putString(KEY_API_BASE_URL, normalized)
            .remove(LEGACY_CAST_KEY)
            .apply()
        return ServerConfig(apiBaseUrl = normalized)
    }

    fun reset(): ServerConfig {
        preferences.edit()
            .remove(KEY_API_BASE_URL)
            .remove(LEGACY_CAST_KEY)
            .apply()
        // Going through load returns the default and writes it back, since the key was just
        // removed.
        return load()
    }

    companion object {
        private const val PREFS_NAME = "primeview_server_config"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val LEGACY_CAST_KEY = "cast_base_url"
        private const val DEFAULT_API_BASE_URL = "https://api.streaming.example"

        fun normalizeRequired(value: String): String {
            val normalized = normalizeOrBlank(value)
            require(normalized.isNotBlank()) { "Introdu adresa serverului ROTV Live." }
            return normalized
        }

        fun normalizeOrBlank(value: String?): String {
            val raw = value.orEmpty().trim()
            if (raw.isBlank()) return ""

            val withScheme = if (raw.contains("://")) raw else "http://$raw"
            val url = try {
                URL(withScheme)
            } catch (_: Throwable) {
                throw IllegalArgumentException("Adresa serverului nu este validă.")
            }

            require(url.protocol == "http" || url.protocol == "https") {
                "Serverul trebuie să folosească http:// sau https://."
            }
            require(url.host.isNotBlank()) { "Adresa serverului nu este validă." }
            require(url.query.isNullOrBlank() && url.ref.isNullOrBlank()) {
                "Folosește numai adresa de bază a serverului, fără parametri."
            }

            // A port of -1 means none was written, so no port is added.
            val portPart = if (url.port == -1) "" else ":${url.port}"
            // A root path of "/" and any trailing slashes are dropped.
            val pathPart = (url.path ?: "").trimEnd('/').takeIf { it.isNotBlank() && it != "/" }.orEmpty()
            return "${url.protocol}://${url.host}$portPart$pathPart"
        }

        fun buildPreset(): ServerConfig {
            return ServerConfig(apiBaseUrl = normalizeOrBlank(DEFAULT_API_BASE_URL))
        }

        /**
         * Returns the preset, then current, skipping blanks and duplicates, so a current equal to
         * the preset gives one entry.
         */
        fun connectionCandidates(current: ServerConfig): List<ServerConfig> {
            val candidates = mutableListOf<ServerConfig>()
            val seen = mutableSetOf<String>()
            fun add(config: ServerConfig) {
                if (config.apiBaseUrl.isBlank()) return
                if (seen.add(config.apiBaseUrl)) candidates.add(config)
            }
            add(buildPreset())
            add(current)
            return candidates
        }

        // Rejects non-https addresses, loopback hosts and private IPv4 ranges.
        private fun isValidPublicHttps(value: String): Boolean {
            val url = runCatching { URL(value) }.getOrNull() ?: return false
            if (url.protocol != "https" || url.host.isBlank()) return false
            val host = url.host.lowercase(Locale.ROOT)
            if (host == "localhost" || host == "::1") return false
            val parts = host.split('.').mapNotNull { it.toIntOrNull() }
            if (parts.size == 4) {
                val first = parts[0]
                val second = parts[1]
                if (first == 10 || first == 127 || (first == 192 && second == 168) || (first == 172 && second in 16..31)) return false
            }
            return true
        }
    }
}
