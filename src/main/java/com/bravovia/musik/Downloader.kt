/*
 * Downloads a track's audio over HTTP into a temporary cache file and works out the container from
 * the first 16 bytes, falling back to the Content-Type. It then copies the audio into the public
 * Music storage. For MP3, a new ID3v2.3 tag with title, artist and an optional JPEG cover is
 * written in front of the audio, and any ID3v2 tag already at the start is skipped. Other formats
 * get the cover as a sidecar file named after the numeric id of the resulting Uri. A single local
 * write function feeds either the MediaStore path (SDK 29+) or the legacy file-plus-scanner path.
 * The temporary file is deleted in a finally block, whether saving succeeds or throws.
 */
package com.bravovia.musik

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Download lagu lalu simpan ke penyimpanan perangkat.
//
//  • Android 10+ (scoped storage) → MediaStore, file langsung tercatat di media.
//  • Android ≤9 → File di folder Music publik + pemindai media supaya muncul.
//
// Tag ID3 ditulis manual (SELALU di paling depan) untuk MP3.
object Downloader {

    /**
     * The extension becomes part of the saved file name, and the MIME type is passed to MediaStore
     * or to the media scanner.
     */
    private class Fmt(val ext: String, val mime: String)

    /**
     * Unduh trek. [onProgress] dipanggil dengan -1 di awal (indeterminate), lalu dengan
     * persen (0..99) bila server memberi panjang konten.
     * Mengembalikan Uri file hasil.
     */
    fun download(ctx: Context, t: OnlineTrack, onProgress: (Int) -> Unit): Uri {
        // 1) Streaming ke file sementara dulu (tanpa memuat seluruh lagu ke RAM).
        val tmp = File.createTempFile("unduh", ".tmp", ctx.cacheDir)
        try {
            val conn = Hasic.open(t.audio, 30000)
            var ctype: String? = null
            try {
                // A non-2xx status throws before any progress is reported, but the inner finally
                // still disconnects.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                ctype = conn.contentType
                // When the length is unknown this is -1, so `total > 0` fails and only the initial
                // -1 progress is ever reported.
                val total = conn.contentLengthLong
                // `last` starts at -2 so that it differs from every possible percentage, which
                // means the first computed percent is always delivered.
                var done = 0L; var last = -2
                onProgress(-1)                                   // mulai: indeterminate
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(32768)
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            if (total > 0) {
                                // The value is capped at 99, so 100 is never reported while
                                // streaming. For example, done=5,000,000 of total=8,000,000 gives
                                // 62, and overshooting the declared length still gives 99.
                                val p = (done * 100 / total).toInt().coerceIn(0, 99)
                                if (p != last) { last = p; onProgress(p) }
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // Anything under 1024 bytes is rejected as empty audio before any format detection or
            // saving happens.
            if (tmp.length() < 1024) throw IOException("File audio kosong")

            // 2) Tentukan format dari byte awal.
            val head = ByteArray(16)
            // `hn` records how many bytes were actually read, so sniff and oldId3Size only trust
            // that many bytes of `head`.
            val hn = tmp.inputStream().use { it.read(head) }
            val fmt = sniff(head, hn, ctype)
                ?: throw IOException("Format audio tidak dikenali (${ctype ?: "?"})")

            val isMp3 = fmt.ext == "mp3"
            // 3) Cover → JPEG (untuk APIC ID3 di MP3, dan sidecar untuk format lain).
            val cover = coverJpeg(t.cover)
            // 4) Header ID3 tulis manual hanya untuk MP3; selain itu cover ditaruh sebagai file sidecar.
            val hdr: ByteArray? = if (isMp3) id3(t.title, t.artist, cover) else null
            // Skipping the source's own leading tag makes the new header replace it instead of
            // stacking a second tag in front of it.
            val tagLen = if (isMp3) oldId3Size(head, hn) else 0

            // Each call rereads tmp from the start: first the new header (if any), then the audio
            // with the old tag bytes skipped.
            fun write(out: OutputStream) {
                hdr?.let { out.write(it) }
                tmp.inputStream().use { ins ->
                    var skip = tagLen.toLong()
                    // `skip` may skip fewer bytes than asked, so it loops until the count is used
                    // up, and stops if a call skips nothing.
                    while (skip > 0) { val s = ins.skip(skip); if (s <= 0) break; skip -= s }
                    ins.copyTo(out, 65536)
                }
            }

            val base = safeName("${t.artist} - ${t.title}")
            // SDK 29 is Android 10, the first release where RELATIVE_PATH and IS_PENDING are
            // available.
            val uri = if (Build.VERSION.SDK_INT >= 29) {
                saveMediaStore(ctx, base, fmt, t, ::write)
            } else {
                saveLegacy(ctx, base, fmt, ::write)
            }
            // Sidecar cover untuk format yang tag-nya tidak kita tulis, dinamai dengan ID MediaStore-nya.
            if (!isMp3 && cover != null) {
                try {
                    // parseId needs a numeric last path segment. If it throws, the catch below
                    // drops only the sidecar, and the download still returns the Uri.
                    val id = ContentUris.parseId(uri)
                    val dir = Art.coverDir(ctx); dir.mkdirs()
                    File(dir, "$id.jpg").writeBytes(cover)
                } catch (_: Exception) {}
            }
            return uri
        } finally {
            tmp.delete()
        }
    }

    /** Android 10+: simpan lewat MediaStore. */
    private fun saveMediaStore(ctx: Context, base: String, fmt: Fmt, t: OnlineTrack,
                               write: (OutputStream) -> Unit): Uri {
        val r = ctx.contentResolver
        // These values create the row. They are reused after the write to clear IS_PENDING.
        val v = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$base.${fmt.ext}")
            put(MediaStore.MediaColumns.MIME_TYPE, fmt.mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/Musik")
            put(MediaStore.Audio.Media.TITLE, t.title)
            put(MediaStore.Audio.Media.ARTIST, t.artist)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            // IS_PENDING=1 keeps the new item hidden from other apps until it is cleared after the
            // bytes are written.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        // external_primary = volume penyimpanan utama.
        val coll = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = r.insert(coll, v) ?: throw IOException("Tidak bisa membuat file di Musik")
        try {
            // `use { write(it) }` yields Unit, so the elvis throw fires only when openOutputStream
            // returns null.
            r.openOutputStream(uri)?.use { write(it) }
                ?: throw IOException("Tidak bisa menulis file")
            // The values are cleared first, so this update changes only IS_PENDING to 0 and
            // publishes the file.
            v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0)
            r.update(uri, v, null, null)
            // lengkapi metadata judul & artis
            val md = ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, t.title)
                put(MediaStore.Audio.Media.ARTIST, t.artist)
            }
            // Title and artist are set again as a separate update. A failure here is ignored
            // because the file is already published.
            try { r.update(uri, md, null, null) } catch (_: Exception) {}
            return uri
        } catch (e: Exception) {
            // Any failure after insert, including the publish update, removes the pending row
            // before the exception is rethrown.
            try { r.delete(uri, null, null) } catch (_: Exception) {}
            throw e
        }
    }

    /** Android ≤9: tulis di folder Music lalu beritahu MediaScanner. */
    private fun saveLegacy(ctx: Context, base: String, fmt: Fmt,
                           write: (OutputStream) -> Unit): Uri {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Musik")
        // The folder must either already exist or be created here. Otherwise saving stops before
        // any file is written.
        if (!dir.exists() && !dir.mkdirs()) throw IOException("Tidak bisa membuat folder Musik/HPPly")
        var f = File(dir, "$base.${fmt.ext}")
        var i = 1
        // Name collisions get a counter: if "A - B.mp3" exists the next is "A - B (1).mp3", then
        // "A - B (2).mp3".
        while (f.exists()) { f = File(dir, "$base ($i).${fmt.ext}"); i++ }
        f.outputStream().use { write(it) }

        // Pindai supaya langsung muncul di pemutar/Files.
        val latch = CountDownLatch(1)
        var scanned: Uri? = null
        // The scan result arrives through a callback. The latch makes this method wait for it.
        MediaScannerConnection.scanFile(ctx, arrayOf(f.absolutePath), arrayOf(fmt.mime)) { _, u ->
            scanned = u; latch.countDown()
        }
        // The await result is ignored. After 6 seconds without a callback, `scanned` is still null
        // and the method throws, although the file stays on disk.
        latch.await(6, TimeUnit.SECONDS)
        return scanned ?: throw IOException("File tersimpan tapi belum terbaca pemindai media")
    }

    /**
     * Replaces \ / : * ? " < > | and control characters with spaces, collapses whitespace and
     * trims. It then cuts the result to 100 characters and uses "lagu" if nothing is left. For
     * example, "AC/DC - Back: In Black" becomes "AC DC - Back In Black".
     */
    private fun safeName(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ").replace(Regex("\\s+"), " ").trim()
            .let { if (it.length > 100) it.take(100).trim() else it }.ifEmpty { "lagu" }

    // ---------------- deteksi format (magic byte + Content-Type) ----------------

    private fun sniffAt(n: Int, h: ByteArray, i: Int, s: String) =
        n >= i + s.length && s.indices.all { h[i + it] == s[it].code.toByte() }

    /**
     * The checks run in order, so an ID3 tag or an MPEG frame sync wins before the container
     * signatures. The Content-Type is consulted only when no signature matches.
     */
    private fun sniff(h: ByteArray, n: Int, ctype: String?): Fmt? {
        // Bytes are read as unsigned values, and 0 stands in when fewer bytes were read.
        val b0 = if (n > 0) h[0].toInt() and 0xFF else 0
        val b1 = if (n > 1) h[1].toInt() and 0xFF else 0
        return when {
            sniffAt(n, h, 0, "ID3") -> Fmt("mp3", "audio/mpeg")
            // This is an MPEG frame sync with nonzero layer bits. For example, 0xFF 0xFB gives
            // 0xFB&0xE0=0xE0 and 0xFB&0x06=0x02, so it is detected as mp3.
            b0 == 0xFF && (b1 and 0xE0) == 0xE0 && (b1 and 0x06) != 0 -> Fmt("mp3", "audio/mpeg")
            // Only a sync word with layer bits 00 reaches here (ADTS), for example 0xFF 0xF1,
            // because 0xF1&0xF6 = 0xF0.
            b0 == 0xFF && (b1 and 0xF6) == 0xF0 -> Fmt("aac", "audio/aac")
            // An ISO base-media "ftyp" box at offset 4 is saved as m4a.
            sniffAt(n, h, 4, "ftyp") -> Fmt("m4a", "audio/mp4")
            sniffAt(n, h, 0, "OggS") -> Fmt("ogg", "audio/ogg")
            sniffAt(n, h, 0, "fLaC") -> Fmt("flac", "audio/flac")
            sniffAt(n, h, 0, "RIFF") -> Fmt("wav", "audio/x-wav")
            // 0x1A 0x45 are the first bytes of an EBML header, which is treated as WebM.
            n >= 4 && b0 == 0x1A && b1 == 0x45 -> Fmt("webm", "audio/webm")
            ctype != null && ctype.contains("mpeg", true) -> Fmt("mp3", "audio/mpeg")
            else -> null
        }
    }

    /** Ukuran tag ID3v2 lama di awal file (kalau sumbernya sudah ber‑tag) supaya diganti. */
    private fun oldId3Size(h: ByteArray, n: Int): Int {
        // At least the 10 header bytes must have been read, beginning with "ID3". Otherwise no old
        // tag is skipped.
        if (n < 10 || h[0] != 'I'.code.toByte() || h[1] != 'D'.code.toByte() || h[2] != '3'.code.toByte())
            return 0
        // The size is synchsafe: 7 bits per byte, 28 bits in all. For example, bytes 00 00 02 01
        // give 2*128+1 = 257, so 267 bytes are skipped.
        val sz = ((h[6].toInt() and 0x7F) shl 21) or ((h[7].toInt() and 0x7F) shl 14) or
                ((h[8].toInt() and 0x7F) shl 7) or (h[9].toInt() and 0x7F)
        // Flag bit 0x10 marks a 10-byte footer, which the size field does not include.
        val footer = if (h[5].toInt() and 0x10 != 0) 10 else 0
        return 10 + sz + footer
    }

    // ---------------- cover → JPEG ----------------

    private fun coverJpeg(url: String?): ByteArray? {
        // With no cover URL there is no APIC frame and no sidecar.
        if (url.isNullOrBlank()) return null
        return try {
            val raw = Art.fetch(url)
            // Sudah JPEG → pakai langsung; kalau PNG/lain → konversi ke JPEG.
            if (raw.size > 3 && raw[0] == 0xFF.toByte() && raw[1] == 0xD8.toByte()) raw
            else {
                // If the image cannot be decoded this returns null from coverJpeg, so the track is
                // saved without a cover.
                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
                ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
            }
        } catch (_: Exception) { null }
    }

    // ---------------- penulis tag ID3 (judul, artis, cover) ----------------

    private fun id3(title: String, artist: String, cover: ByteArray?): ByteArray {
        val frames = ByteArrayOutputStream()
        // A frame is a 4-byte id, a plain big-endian 4-byte size (not synchsafe in v2.3) and 2
        // flag bytes. A size of 300 is written as 00 00 01 2C.
        fun frame(id: String, data: ByteArray) {
            frames.write(id.toByteArray(Charsets.ISO_8859_1))
            val n = data.size
            frames.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            frames.write(byteArrayOf(0, 0)) // bendera frame
            frames.write(data)
        }
        // "Hi" becomes 01 FF FE 48 00 69 00: an encoding byte, then the BOM, then UTF-16LE text, 7
        // bytes in all.
        fun text(id: String, s: String) {
            val d = ByteArrayOutputStream()
            d.write(1)                       // encoding: UTF‑16
            d.write(byteArrayOf(0xFF.toByte(), 0xFE.toByte()))  // BOM: little-endian
            d.write(s.toByteArray(Charsets.UTF_16LE))
            frame(id, d.toByteArray())
        }
        text("TIT2", title); text("TPE1", artist)
        // The APIC body is the encoding byte, a zero-terminated MIME type, the picture type, an
        // empty zero-terminated description, and then the raw JPEG.
        if (cover != null) {
            val d = ByteArrayOutputStream()
            d.write(0)                       // encoding: Latin‑1
            d.write("image/jpeg".toByteArray(Charsets.ISO_8859_1)); d.write(0)
            d.write(3)                       // jenis: cover depan
            d.write(0)                       // deskripsi kosong
            d.write(cover)
            frame("APIC", d.toByteArray())
        }
        val fb = frames.toByteArray()
        val h = ByteArrayOutputStream(10 + fb.size)
        h.write("ID3".toByteArray(Charsets.ISO_8859_1))
        h.write(byteArrayOf(3, 0, 0))    // versi 2.3.0, tanpa bendera
        val n = fb.size                  // ukuran synchsafe: 7 bit per byte
        // The size counts only the frames, not the 10-byte header. For example, 300 is written as
        // 00 00 02 2C (2*128+44), which oldId3Size reads back as 310 bytes in total.
        h.write(byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte()))
        h.write(fb)
        return h.toByteArray()
    }
}
