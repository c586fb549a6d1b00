package com.bravovia.musik

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravovia.musik.stubs.CatalogStub
import com.bravovia.musik.stubs.Host
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity

    @Before fun start() { a = Host.start(tmp.root).get(); a.findViewById<PillNav>(R.id.nav).select(2) }
    @After fun end() = Host.stop()

    private val rv get() = a.findViewById<RecyclerView>(R.id.rvOnline)
    private val msg get() = a.findViewById<TextView>(R.id.tvOnlineMsg)
    private fun search(q: String) {
        a.findViewById<EditText>(R.id.etOnline).apply { setText(q); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }
    private fun done() = Host.waitFor { a.findViewById<View>(R.id.pbSearch).visibility == View.GONE }.also { Host.idle(100) }
    private fun rows() = (0 until rv.childCount).map { rv.getChildAt(it) }
    private fun shown() = if (msg.visibility == View.VISIBLE) msg.text.toString() else ""

    @Test fun searchListsResultsThenCoversAndSaysWhenNone() {
        assertEquals(a.getString(R.string.online_idle), shown())
        search("cerah")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pbSearch).visibility)
        done()
        assertEquals(listOf("Pagi Cerah|Rina · 0:03", "Senja Cerah|Budi · 0:03"), rows().map {
            it.findViewById<TextView>(R.id.tvSongTitle).text.toString() + "|" + it.findViewById<TextView>(R.id.tvSongArtist).text
        })
        assertTrue(Host.waitFor { rows().all { it.findViewById<ImageView>(R.id.ivThumb).drawable is BitmapDrawable } })
        assertEquals(View.GONE, rows()[0].findViewById<View>(R.id.tvThumbLetter).visibility)

        search("zzz"); done()
        assertEquals(a.getString(R.string.online_none), shown())
        search("  ")
        assertEquals(View.GONE, a.findViewById<View>(R.id.pbSearch).visibility)
        assertEquals(a.getString(R.string.online_idle), shown())

        val port = Host.catalog!!.port
        Host.catalog!!.stop()
        try {
            search("cerah"); done()
            assertEquals(a.getString(R.string.online_err), shown())
        } finally {
            Host.catalog = CatalogStub.start(port)
        }
    }

    @Test fun tappedResultStreamsWithItsBadgeAndCover() {
        search("hujan"); done()
        rows()[0].performClick()
        Host.idle(500)
        val c = Host.session.player
        assertTrue(Host.waitFor { c.isPlaying })
        assertEquals("t4", c.currentMediaItem!!.mediaId)
        assertEquals(View.VISIBLE, rows()[0].findViewById<View>(R.id.tvBadge).visibility)
        assertEquals("Hujan Deras", a.findViewById<TextView>(R.id.tvNowTitle).text)
        val cover = a.findViewById<ImageView>(R.id.ivCover)
        assertTrue(Host.waitFor { cover.drawable is BitmapDrawable && (cover.drawable as BitmapDrawable).bitmap.width == 64 })
    }

    @Test fun hasicRules() {
        val base = Host.catalog!!.base
        val t = Hasic.search("pagi cerah").single()
        assertEquals(OnlineTrack("t1", "Pagi Cerah", "Rina", "$base/api/v1/audio/t1", "$base/api/v1/cover/t1", 3000), t)
        // "Artist - Title" in the title of a row without an artist.
        val m = Hasic.search("malam").single()
        assertEquals("Doni" to "Malam Sunyi", m.artist to m.title)
        // Rows without an id or without audio are dropped.
        assertEquals(emptyList<OnlineTrack>(), Hasic.search("tanpa"))
        assertEquals("HTTP 400", assertThrows(IOException::class.java) { Hasic.search("") }.message)
    }
}
