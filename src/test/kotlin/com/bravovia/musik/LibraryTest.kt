package com.bravovia.musik

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
        val c = Host.session.player
        assertTrue(Host.waitFor { c.isPlaying })
        assertEquals("Senja", c.currentMediaItem!!.mediaMetadata.title)
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById<View>(R.id.tvBadge).visibility)
        assertEquals(View.GONE, rv.getChildAt(0).findViewById<View>(R.id.tvBadge).visibility)
    }

    @Test fun barSwitchesPagesByTapAndDrag() {
        val a = Host.start(tmp.root).get()
        val nav = a.findViewById<PillNav>(R.id.nav)
        val pages = listOf(R.id.pageList, R.id.pagePlayer, R.id.pageSearch).map { a.findViewById<View>(it) }
        fun shown() = pages.indexOfFirst { it.visibility == View.VISIBLE }.also { i -> assertEquals(1, pages.count { it.visibility == View.VISIBLE }) }
        assertEquals(0, shown())
        (nav.getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        assertEquals(1, shown())
        // A drag from the first tab to the last takes the pill there.
        val y = nav.height / 2f
        fun touch(action: Int, x: Float) = nav.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 20f)
        for (x in 40..nav.width - 20 step 20) touch(MotionEvent.ACTION_MOVE, x.toFloat())
        touch(MotionEvent.ACTION_UP, nav.width - 20f)
        assertEquals(2, shown())
    }
}
