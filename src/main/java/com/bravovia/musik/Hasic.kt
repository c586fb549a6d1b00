/*
 * Runs a music search over HTTP GET and turns the JSON reply into a list of OnlineTrack. search
 * opens the connection with open, reads each field through str, and makes audio and cover URLs
 * absolute with absolute. The connection is disconnected in the finally block whether parsing
 * succeeds or throws. The network call blocks, so it must run off the main thread.
 */
package com.bravovia.musik

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Client untuk API pencarian musik (tanpa auth).
 *
 *   GET /api/v1/search?q=...
 *   -> { results: [ { id, title, artist, audio, cover, duration_ms }, ... ] }
 *
 * `audio` & `cover` bisa berupa PATH relatif (mis. "/api/v1/audio/<id>"),
 * maka perlu digabung ke BASE agar bisa diputar/diunduh.
 */
object Hasic {

    /**
     * Read once, when the object is first used; absolute prefixes relative paths with it.
     */
    val BASE: String = System.getProperty("hasic.base") ?: "https://catalog.example"
    private const val USER_AGENT = "HPPly/1.6 (Android)"

    /** Buka koneksi GET (UA + timeout). */
    fun open(url: String, readMs: Int = 20_000): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = readMs
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "*/*")
        }

    /**
     * JSON null, a missing key, or a whitespace-only value all become null, so callers treat a
     * blank field as absent.
     */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key, "").trim().ifEmpty { null }

    private fun absolute(u: String?): String? = when {
        u == null -> null
        u.startsWith("http://") || u.startsWith("https://") -> u
        // For example, "/api/v1/audio/7" becomes BASE + "/api/v1/audio/7", and "a.mp3" becomes
        // BASE + "/a.mp3".
        u.startsWith("/") -> BASE + u
        else -> "$BASE/$u"
    }

    /** Cari berdasarkan query mentah. Jaringan — panggil dari background thread. */
    fun search(query: String): List<OnlineTrack> {
        val q = URLEncoder.encode(query, "UTF-8")
        // URLEncoder encodes a space as "+", so it is swapped for %20; "lo fi" becomes "lo%20fi".
        // A literal plus is already encoded as %2B, so the swap leaves it alone.
        val url = "$BASE/api/v1/search?q=" + q.replace("+", "%20")
        val conn = open(url)
        try {
            val code = conn.responseCode
            // A non-2xx status throws before the body is read.
            if (code !in 200..299) throw IOException("HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A missing results array yields an empty list, while malformed JSON throws.
            val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
            val out = ArrayList<OnlineTrack>(results.length())
            for (i in 0 until results.length()) {
                val o = results.optJSONObject(i) ?: continue
                val id = o.str("id") ?: continue
                // Entries without an id or a playable audio URL are skipped.
                val audio = absolute(o.str("audio")) ?: continue
                var title = o.str("title") ?: "Tanpa judul"
                // Beberapa entri menaruh "Artis - Judul" di kolom title, bukan artist.
                var artist = o.str("artist")
                if (artist == null) {
                    val sep = title.indexOf(" - ")
                    // sep > 0 requires a non-empty prefix, so "A - B" splits into artist "A" and
                    // title "B".
                    if (sep > 0) {
                        val a = title.substring(0, sep).trim()
                        val t = title.substring(sep + 3).trim()
                        if (a.isNotEmpty() && t.isNotEmpty()) { artist = a; title = t }
                    }
                }
                out.add(
                    OnlineTrack(
                        id = id,
                        title = title,
                        artist = artist ?: "Artis tidak diketahui",
                        audio = audio,
                        cover = absolute(o.str("cover")),
                        durationMs = if (o.isNull("duration_ms")) 0L else o.optLong("duration_ms", 0L)
                    )
                )
            }
            return out
        } finally {
            conn.disconnect()
        }
    }
}
