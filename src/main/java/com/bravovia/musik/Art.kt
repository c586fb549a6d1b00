package com.bravovia.musik

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.Size
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * Bild-Helfer: Cover-Bytes off-main besorgen, off-main dekodieren (inSampleSize an
 * die Pixelgröße gekoppelt) und einen speicherbeschränkten Memory-LruCache davor.
 * Remote- und Datei-/MediaStore-Bilder landen beide in diesem Cache. Der Schlüssel
 * enthält die Pixelgröße, damit kein kleineres Bild für eine größere Ansicht
 * wiederverwendet wird. [load] liefert auf dem MAIN-Thread.
 */
object Art {
    private val pool = Executors.newFixedThreadPool(3)
    private val ui = Handler(Looper.getMainLooper())

    /** 10 % des App-Heaps in kB, mindestens 4096 kB. */
    private val cache = object : LruCache<String, Bitmap>(
        maxOf(4096, (Runtime.getRuntime().maxMemory() / 1024 / 10).toInt())
    ) {
        // Sizes are in kB to match the maxSize unit; without this override the limit would count
        // entries, not memory.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** Keys, deren Laden tatsächlich "nichts" lieferte - kein Nachladen mehr im selben Prozess. */
    private val misses = Collections.synchronizedSet(HashSet<String>())

    fun remoteKey(url: String, px: Int) = "r:$px:$url"
    fun localKey(uri: Uri, px: Int) = "l:$px:$uri"

    /**
     * Lädt aus dem Cache oder off-main über [loader] und liefert das Ergebnis an [cb]
     * auf dem Main-Thread (bei Cache-Treffer oder bekanntem Miss sofort).
     */
    fun load(key: String, loader: () -> Bitmap?, cb: (Bitmap?) -> Unit) {
        // The cache is checked before the misses, so a key that later yields a bitmap is never
        // hidden by an old miss.
        cache.get(key)?.let { cb(it); return }
        if (key in misses) { cb(null); return }
        pool.execute {
            var failed = false
            // Any throwable is caught so a pool thread never dies and cb is always called.
            val bmp = try { loader() } catch (_: Throwable) { failed = true; null }
            // Ein Fehler beim Laden ist KEIN Miss - nur ein echtes "nichts" wird gemerkt.
            if (bmp != null) cache.put(key, bmp) else if (!failed) misses.add(key)
            // Posted even for null, so the caller always gets exactly one callback on the main
            // thread.
            ui.post { cb(bmp) }
        }
    }

    /** Bytes eines Covers (off-main!). */
    fun fetch(url: String): ByteArray {
        val c = Hasic.open(url)
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally {
            // Runs on the non-2xx throw as well, so the connection is always released.
            c.disconnect()
        }
    }

    /** Dekodiert Bytes auf grob [reqPx] herunter. */
    fun decode(bytes: ByteArray, reqPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var s = 1
        // Halves while both sides stay at least reqPx, e.g. 1000x800 with reqPx 200 gives s = 4
        // (250x200). With failed bounds the sizes are not positive and s stays 1.
        while (o.outWidth / (s * 2) >= reqPx && o.outHeight / (s * 2) >= reqPx) s *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = s }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o2)
    }

    /** Unterordner "covers" im filesDir der App. */
    fun coverDir(ctx: Context): File = File(ctx.filesDir, "covers")

    /** Cover eines lokalen Tracks off-main: zuerst die gespeicherte Datei "<id>.jpg" in
     * [coverDir], dann das eingebettete Bild, dann (Android 10+) das MediaStore-Thumbnail. */
    fun localArt(ctx: Context, uri: Uri, px: Int): Bitmap? {
        // A non-numeric last path segment makes parseId throw, and -1 then skips the saved-file
        // lookup.
        val id = try { ContentUris.parseId(uri) } catch (_: Exception) { -1L }
        if (id >= 0) {
            val f = File(coverDir(ctx), "$id.jpg")
            if (f.exists()) try {
                // An unreadable or undecodable file falls through to the embedded picture.
                decode(f.readBytes(), px)?.let { return it }
            } catch (_: Exception) { }
        }
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, uri)
            mmr.embeddedPicture?.let { pic ->
                decode(pic, px)?.let { return it }
            }
        } catch (_: Exception) {
        } finally {
            // Also runs after the early return inside the try.
            try { mmr.release() } catch (_: Exception) { }
        }
        // loadThumbnail only exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            return try {
                ctx.contentResolver.loadThumbnail(uri, Size(px, px), null)
            } catch (_: Exception) {
                null
            }
        }
        return null
    }
}
