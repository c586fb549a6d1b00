// Stand-in for the online catalogue that Hasic calls: a small HTTP server on 127.0.0.1 serving the
// tracks of stubs/catalog.tsv. Starting it points Hasic at it (system property hasic.base).
package com.bravovia.musik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class CatalogStub private constructor(private val server: HttpServer) {
    class Track(val id: String, val title: String, val artist: String, val format: String, val durationMs: Long)

    val port = server.address.port
    val base = "http://127.0.0.1:$port"

    fun stop() = server.stop(0)

    companion object {
        val tracks = File("stubs/catalog.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }.map { Track(it[0], it[1], it[2], it[3], it[4].toLong()) }

        fun start(port: Int = 0): CatalogStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/api/v1/search") { ex -> search(ex) }
            // The audio answers after a moment, as over a network.
            server.createContext("/api/v1/audio/") { ex -> Thread.sleep(200); send(ex, audio(track(ex) ?: return@createContext send(ex, null))) }
            server.createContext("/api/v1/cover/") { ex -> send(ex, cover(track(ex) ?: return@createContext send(ex, null))) }
            server.start()
            return CatalogStub(server).also { System.setProperty("hasic.base", it.base) }
        }

        private fun track(ex: HttpExchange) = tracks.find { it.id == ex.requestURI.path.substringAfterLast('/') }

        private fun search(ex: HttpExchange) {
            val q = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("q=") }
                ?.let { URLDecoder.decode(it.substring(2), "UTF-8").trim() }
            if (q.isNullOrEmpty()) return send(ex, null, 400)
            val hits = tracks.filter { it.title.contains(q, true) || it.artist.contains(q, true) }
            val arr = JSONArray()
            for (t in hits) arr.put(JSONObject().apply {
                if (t.id.isNotEmpty()) put("id", t.id)
                put("title", t.title)
                if (t.artist.isNotEmpty()) put("artist", t.artist)
                if (t.format != "none") put("audio", "/api/v1/audio/${t.id}")
                put("cover", "/api/v1/cover/${t.id}")
                put("duration_ms", t.durationMs)
            })
            send(ex, JSONObject().put("results", arr).toString().toByteArray(), 200, "application/json")
        }

        private fun send(ex: HttpExchange, body: ByteArray?, code: Int = if (body == null) 404 else 200, type: String? = null) {
            type?.let { ex.responseHeaders.add("Content-Type", it) }
            ex.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }

        /** The row's audio: a tone whose pitch comes from its id, as WAV or as MPEG frames. */
        fun audio(t: Track): ByteArray = when (t.format) {
            "wav" -> wav(t)
            "mp3" -> mp3(t)
            "mp3id3" -> id3("TIT2", "Tag lama ${t.id}") + mp3(t)
            "short" -> "RIFF".toByteArray()
            else -> ByteArray(2048) { 'x'.code.toByte() }
        }

        private fun wav(t: Track): ByteArray {
            val rate = 22050
            val n = (rate * t.durationMs / 1000).toInt()
            val hz = 220.0 + 110 * (t.id.hashCode() and 7)
            val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) b.putShort((sin(2 * PI * hz * i / rate) * 12000).toInt().toShort())
            return b.array()
        }

        /** MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each) holding silence. */
        private fun mp3(t: Track): ByteArray {
            val frames = (t.durationMs * 44100 / 1152 / 1000).toInt()
            val out = ByteArray(frames * 417)
            for (f in 0 until frames) {
                out[f * 417] = 0xFF.toByte(); out[f * 417 + 1] = 0xFB.toByte()
                out[f * 417 + 2] = 0x90.toByte(); out[f * 417 + 3] = 0x64
            }
            return out
        }

        /** An ID3v2.3 tag with one Latin-1 text frame. */
        fun id3(frame: String, text: String): ByteArray {
            val data = byteArrayOf(0) + text.toByteArray(Charsets.ISO_8859_1)
            val n = data.size
            val body = frame.toByteArray() + byteArrayOf(0, 0, (n shr 8).toByte(), n.toByte(), 0, 0) + data
            val s = body.size
            return "ID3".toByteArray() + byteArrayOf(3, 0, 0, (s shr 21 and 0x7F).toByte(),
                (s shr 14 and 0x7F).toByte(), (s shr 7 and 0x7F).toByte(), (s and 0x7F).toByte()) + body
        }

        /** A small PNG filled with a colour of the row's own. */
        fun cover(t: Track): ByteArray {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val rgb = 0x404040 or (t.id.hashCode() * 2654435761L).toInt() and 0xFFFFFF
            for (y in 0 until 64) for (x in 0 until 64) img.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}
