package com.bravovia.musik

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.bravovia.musik.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun end() = Host.stop()

    private fun rows(a: MainActivity) = a.findViewById<RecyclerView>(R.id.rvSongs).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvSongTitle).text.toString() }
    }

    @Test fun listsFiltersAndTellsWhy() {
        val a = Host.start(Host.songs(tmp.root, "Rina - Pagi", "Budi - Senja", "Sari - Malam")).get()
        assertEquals(listOf("Malam", "Pagi", "Senja"), rows(a))
        val q = a.findViewById<EditText>(R.id.etSearch)
        q.setText("budi"); Host.idle(50)
        assertEquals(listOf("Senja"), rows(a))
        q.setText("zzz"); Host.idle(50)
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        assertEquals(a.getString(R.string.not_found), empty.text)
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test fun withoutPermissionSaysSo() {
        val a = Host.start(Host.songs(tmp.root, "Rina - Pagi"), grant = false).get()
        assertEquals(a.getString(R.string.no_permission), a.findViewById<TextView>(R.id.tvEmpty).text)
        assertTrue(rows(a).isEmpty())
    }

    @Test fun tappedRowPlaysWithBadge() {
        val ctl = Host.start(Host.songs(tmp.root, "Rina - Pagi", "Budi - Senja"))
        val a = ctl.get()
        val rv = a.findViewById<RecyclerView>(R.id.rvSongs)
        // Robolectric's audio output takes the music faster than it plays: repeat ONE keeps it.
        a.findViewById<View>(R.id.btnRepeat).performClick()
        rv.getChildAt(1).performClick()
        Host.idle(200)
        val c = a.controllerForTest()
        assertEquals(Player.STATE_READY, c.playbackState)
        assertTrue(c.isPlaying)
        assertEquals("Senja", c.currentMediaItem!!.mediaMetadata.title)
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById<View>(R.id.tvBadge).visibility)
        assertEquals(View.GONE, rv.getChildAt(0).findViewById<View>(R.id.tvBadge).visibility)
    }
}
