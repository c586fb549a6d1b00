/*
 * The single test walks MainActivity's library, player and search pages in that order, so the
 * player page shows the song started from the library. Each page is printed with rows and
 * photographed with save before the next tab is clicked.
 */
package com.bravovia.musik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravovia.musik.stubs.Host
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (not part of the test run):
 *   mvn -q test -Dtest=Start [-Dsongs=FOLDER]
 * runs MainActivity with the stand-ins, on the songs of FOLDER ("Artist - Title.wav"; without
 * it, three short tones written to target/songs), prints what each page shows and saves a PNG
 * of each page under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val dir = System.getProperty("songs")?.let(::File)
            ?: Host.songs(File("target/songs"), "Rina - Pagi Cerah", "Budi - Senja", "Sari - Malam")
        val a = Host.start(dir).get()
        val nav = a.findViewById<PillNav>(R.id.nav)
        // The nav's second child holds the tab buttons; child 1 is the player tab and child 2 the
        // search tab.
        val tabs = (nav.getChildAt(1) as ViewGroup)

        println("== Pustaka")
        val rv = a.findViewById<RecyclerView>(R.id.rvSongs)
        rows(rv, R.id.tvSongTitle, R.id.tvSongArtist)
        a.findViewById<TextView>(R.id.tvEmpty).takeIf { it.visibility == View.VISIBLE }?.let { println(it.text) }
        // Starts the first song, if the list has any rows, so that the player page has something
        // to show; 1500 ms lets it load.
        rv.getChildAt(0)?.performClick()
        Host.idle(1500)
        save(a, "pustaka")

        println("== Putar")
        tabs.getChildAt(1).performClick(); Host.idle(300)
        for (id in listOf(R.id.tvNowTitle, R.id.tvNowArtist, R.id.tvCurrent, R.id.tvTotal, R.id.tvQueueEmpty)) {
            a.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.let { println(it.text) }
        }
        rows(a.findViewById<ViewGroup>(R.id.queuePager).getChildAt(0) as RecyclerView, R.id.tvQNo, R.id.tvQTitle)
        save(a, "putar")

        println("== Cari")
        tabs.getChildAt(2).performClick()
        val q = System.getProperty("q") ?: "Cerah"
        a.findViewById<EditText>(R.id.etOnline).apply { setText(q); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The hidden progress bar marks the search as finished; waitFor gives up after ten seconds
        // of real time.
        Host.waitFor { a.findViewById<View>(R.id.pbSearch).visibility == View.GONE }
        Host.idle(500)
        // The message is printed only while it is visible, otherwise an empty string follows the
        // query.
        println("\"$q\": " + a.findViewById<TextView>(R.id.tvOnlineMsg).let { if (it.visibility == View.VISIBLE) it.text else "" })
        rows(a.findViewById(R.id.rvOnline), R.id.tvSongTitle, R.id.tvSongArtist)
        save(a, "cari")
        Host.stop()
    }

    private fun rows(rv: RecyclerView, vararg ids: Int) {
        // Only the children currently laid out are printed, one line per row, with the given texts
        // joined by a dash.
        for (i in 0 until rv.childCount) println(ids.joinToString(" — ") { rv.getChildAt(i).findViewById<TextView>(it).text })
    }

    private fun save(a: MainActivity, name: String) {
        val root = a.window.decorView
        // Sized from the decor view after layout; NATIVE graphics mode makes draw produce real
        // pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-> target/$name.png")
    }
}
