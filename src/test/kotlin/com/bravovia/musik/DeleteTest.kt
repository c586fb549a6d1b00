package com.bravovia.musik

import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravovia.musik.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeleteTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity

    @Before fun start() {
        a = Host.start(Host.songs(tmp.root, "Rina - Pagi", "Budi - Senja", "Sari - Malam", "Tono - Hujan")).get()
    }
    @After fun end() = Host.stop()

    private val rv get() = a.findViewById<RecyclerView>(R.id.rvSongs)
    private fun rows() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvSongTitle).text.toString() }
    private fun row(title: String) = (0 until rv.childCount).map { rv.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tvSongTitle).text == title }
    private fun click(v: View) { v.performClick(); Host.idle(50) }
    private fun click(id: Int) = click(a.findViewById<View>(id))
    private fun stored() = a.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("title"), null, null, "title")!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    private fun visible(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test fun deleteHidesAndUndoBringsBackUntilTheCountdownEnds() {
        click(row("Pagi").findViewById(R.id.btnSongDelete))
        assertEquals(listOf("Hujan", "Malam", "Senja"), rows())
        assertEquals(true, visible(R.id.undoBar))
        assertEquals("${MainActivity.UNDO_SECONDS}", a.findViewById<TextView>(R.id.undoTimer).text)
        click(R.id.btnUndo)
        assertEquals(listOf("Hujan", "Malam", "Pagi", "Senja"), rows())
        Host.idle(MainActivity.UNDO_SECONDS * 1000L + 500)
        assertEquals(4, stored().size)

        click(row("Pagi").findViewById(R.id.btnSongDelete))
        Host.idle(MainActivity.UNDO_SECONDS * 1000L + 500)
        assertEquals(false, visible(R.id.undoBar))
        assertEquals(listOf("Hujan", "Malam", "Senja"), stored())
        assertEquals(3, tmp.root.list()!!.size)
        assertEquals(listOf("Hujan", "Malam", "Senja"), rows())
    }

    @Test fun selectModeDeletesTheSelectedTogether() {
        click(R.id.btnDeleteAll)
        assertEquals(true, visible(R.id.selectBar))
        click(R.id.btnConfirmDelete)
        assertEquals(a.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast())
        assertEquals(false, visible(R.id.undoBar))

        val selectAll = a.findViewById<TextView>(R.id.btnSelectAll)
        click(selectAll)
        assertEquals(a.getString(R.string.unselect_all), selectAll.text)
        click(selectAll)
        assertEquals(a.getString(R.string.select_all), selectAll.text)
        click(R.id.btnCancelSel)
        assertEquals(false, visible(R.id.selectBar))
        assertEquals(View.VISIBLE, row("Pagi").findViewById<View>(R.id.btnSongDelete).visibility)

        click(R.id.btnDeleteAll)
        click(row("Pagi")); click(row("Senja")); click(row("Malam")); click(row("Malam"))
        click(R.id.btnConfirmDelete)
        assertEquals(listOf("Hujan", "Malam"), rows())
        Host.idle(MainActivity.UNDO_SECONDS * 1000L + 500)
        assertEquals(listOf("Hujan", "Malam"), stored())
    }
}
