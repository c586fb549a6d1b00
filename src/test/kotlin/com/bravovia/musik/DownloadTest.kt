package com.bravovia.musik

import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravovia.musik.stubs.CatalogStub
import com.bravovia.musik.stubs.Host
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity

    @Before fun start() { a = Host.start(tmp.root).get() }
    @After fun end() = Host.stop()

    private fun track(q: String) = Hasic.search(q).single()
    private fun served(id: String) = CatalogStub.audio(CatalogStub.tracks.first { it.id == id })
    private fun titles() = a.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("title"), null, null, "title")!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test fun mp3GetsANewTagInPlaceOfItsOwn() {
        val uri = Downloader.download(a, track("malam sunyi")) {}
        val saved = a.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val size = (0..3).fold(0) { s, i -> (s shl 7) or saved[6 + i].toInt() }
        val tag = saved.copyOfRange(10, 10 + size)
        assertEquals("ID3", String(saved, 0, 3, Charsets.ISO_8859_1)); assertEquals(3, saved[3].toInt())
        fun frame(id: String): ByteArray {
            val at = String(tag, Charsets.ISO_8859_1).indexOf(id)
            val n = (0..3).fold(0) { s, i -> (s shl 8) or (tag[at + 4 + i].toInt() and 0xFF) }
            return tag.copyOfRange(at + 10, at + 10 + n)
        }
        assertEquals("Malam Sunyi", String(frame("TIT2"), 1, frame("TIT2").size - 1, Charsets.UTF_16))
        assertEquals("Doni", String(frame("TPE1"), 1, frame("TPE1").size - 1, Charsets.UTF_16))
        val pic = frame("APIC")
        assertEquals(0xFF, pic[14].toInt() and 0xFF); assertEquals(0xD8, pic[15].toInt() and 0xFF)
        // The audio follows, without the tag it came with.
        val own = served("t3")
        assertArrayEquals(own.copyOfRange(10 + own[9], own.size), saved.copyOfRange(10 + size, saved.size))
        assertEquals(listOf("Malam Sunyi"), titles())
    }

    @Test fun wavIsSavedWholeWithItsCoverBesideIt() {
        val uri = Downloader.download(a, track("hujan")) {}
        assertArrayEquals(served("t4"), a.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        val cover = File(Art.coverDir(a), "${android.content.ContentUris.parseId(uri)}.jpg").readBytes()
        assertEquals(0xFF, cover[0].toInt() and 0xFF); assertEquals(0xD8, cover[1].toInt() and 0xFF)
    }

    @Test fun tooShortOrUnknownFailsAndLeavesNothing() {
        assertEquals("File audio kosong", assertThrows(IOException::class.java) { Downloader.download(a, track("kabar rusak")) {} }.message)
        assertTrue(assertThrows(IOException::class.java) { Downloader.download(a, track("kabar aneh")) {} }.message!!.startsWith("Format audio tidak dikenali"))
        assertEquals(emptyList<String>(), titles())
        assertEquals(0, a.cacheDir.listFiles()!!.count { it.name.startsWith("unduh") })
    }

    @Test fun downloadButtonSavesIntoTheLibrary() {
        a.findViewById<PillNav>(R.id.nav).select(2)
        val rv = a.findViewById<RecyclerView>(R.id.rvOnline)
        fun search(q: String) {
            a.findViewById<EditText>(R.id.etOnline).apply { setText(q); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            Host.waitFor { a.findViewById<View>(R.id.pbSearch).visibility == View.GONE }; Host.idle(100)
        }
        fun row(p: Int) = rv.findViewHolderForAdapterPosition(p)!!.itemView
        fun dlIcon(p: Int) = shadowOf(row(p).findViewById<android.widget.ImageView>(R.id.ivDl).drawable).createdFromResId
        search("cerah")
        assertEquals(R.drawable.ic_download, dlIcon(0))
        // What the first row shows, frame by frame: … then percent, then done.
        val shown = mutableListOf<String>()
        fun seen() = row(0).findViewById<TextView>(R.id.tvDlPct).takeIf { it.visibility == View.VISIBLE }
            ?.text?.toString()?.takeIf { it != shown.lastOrNull() }?.let { shown += it }
        rv.getChildAt(0).findViewById<View>(R.id.btnDl).performClick()
        rv.getChildAt(1).findViewById<View>(R.id.btnDl).performClick()
        assertTrue(Host.waitFor { seen(); (0..1).all { row(it).findViewById<View>(R.id.ivDl).visibility == View.VISIBLE && dlIcon(it) == R.drawable.ic_done } })
        assertEquals("…", shown.first())
        assertTrue(shown.drop(1).all { it.matches(Regex("\\d+%")) })
        assertEquals(listOf("Pagi Cerah", "Senja Cerah"), titles())
        val songs = a.findViewById<RecyclerView>(R.id.rvSongs)
        assertEquals(2, songs.adapter!!.itemCount)

        search("kabar rusak")
        rv.getChildAt(0).findViewById<View>(R.id.btnDl).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "File audio kosong" })
        assertEquals(R.drawable.ic_download, dlIcon(0))
        assertEquals(2, titles().size)
    }
}
