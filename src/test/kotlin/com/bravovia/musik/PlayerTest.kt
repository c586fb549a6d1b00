/*
 * Drives MainActivity under Robolectric against three generated songs and checks the player page,
 * the visualizer, the queue carousel and the session's custom commands. Each test starts from
 * Host.start on its own temporary folder of tones and ends with Host.stop, so every test gets its
 * own PlaybackService and session. The helpers act on views and then let device time pass with
 * Host.idle, because a click's effect reaches the controller and the views only as the main looper
 * runs. The assertions read the player through c and the views through text and drawableRes.
 */
package com.bravovia.musik

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bravovia.musik.stubs.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity
    /**
     * A getter, so each use reads the player of the session that Host started for the current
     * test.
     */
    private val c get() = Host.session.player

    @Before fun start() {
        // The folder comes from TemporaryFolder, so each test gets its own three 30-second tones
        // and its own media-store rows.
        a = Host.start(Host.songs(tmp.root, "Rina - Pagi", "Budi - Senja", "Sari - Malam")).get()
    }
    @After fun end() = Host.stop()

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Each click is followed by 300 ms of device time, so that its effect reaches the controller
     * and the views before the next assertion.
     */
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); Host.idle(300) }
    /**
     * Gives the resource a drawable was created from, the view's background unless another is
     * passed, through Robolectric's shadow; the tests use it to tell a button's on and off states
     * apart.
     */
    private fun drawableRes(v: View, d: android.graphics.drawable.Drawable = v.background) = shadowOf(d).createdFromResId
    /**
     * Clicks the p-th child on screen of the song list, which is the p-th row only while the list
     * is not scrolled.
     */
    private fun playRow(p: Int) { a.findViewById<RecyclerView>(R.id.rvSongs).getChildAt(p).performClick(); Host.idle(500) }

    @Test fun playerShowsTheSongAndItsControlsWork() {
        // Malam (row 0) has a saved cover, Pagi (row 1) none.
        a.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "title = ?", arrayOf("Malam"), null)!!.use {
            it.moveToFirst()
            // The cover file is named by the song's media-store id, so the id is read back from
            // the media store by title.
            val f = File(Art.coverDir(a).apply { mkdirs() }, "${it.getLong(0)}.jpg")
            val bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            f.outputStream().use { o -> bmp.compress(Bitmap.CompressFormat.JPEG, 90, o) }
        }
        assertEquals(a.getString(R.string.not_playing), text(R.id.tvNowTitle))
        // Robolectric's audio output takes the music faster than it plays: repeat ONE keeps the
        // song in place while the controls are tried.
        click(R.id.btnRepeat)
        assertEquals(Player.REPEAT_MODE_ONE, c.repeatMode)
        assertEquals(R.drawable.bg_clay_btn_on, drawableRes(a.findViewById(R.id.btnRepeat)))
        playRow(0)
        val cover = a.findViewById<ImageView>(R.id.ivCover)
        // A BitmapDrawable not created from ic_note means the saved cover was loaded rather than
        // the placeholder; the wait gives the loading time.
        assertTrue(Host.waitFor { cover.drawable is BitmapDrawable && shadowOf(cover.drawable).createdFromResId != R.drawable.ic_note })
        assertEquals("Malam", text(R.id.tvNowTitle)); assertEquals("Sari", text(R.id.tvNowArtist))
        // Songs from Host.songs last 30 000 ms, shown here as 0:30.
        assertEquals("0:30", text(R.id.tvTotal))

        // Playing first, as the controller sees it, so the button pauses.
        assertTrue(Host.waitFor { c.isPlaying }); Host.idle(50)
        click(R.id.btnPlay); assertFalse(c.isPlaying)
        click(R.id.btnPlay); assertTrue(c.isPlaying)
        val seek = a.findViewById<SeekBar>(R.id.seekBar)
        seek.progress = 20_000
        // Setting progress alone does not seek; calling the listener's stop-tracking method, as
        // when a finger leaves the bar, is what makes the jump.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        Host.idle(50)
        // At least 20 000 rather than equal, because the song keeps playing after the seek.
        assertTrue(c.currentPosition >= 20_000)

        click(R.id.btnNext)
        assertEquals("Pagi", text(R.id.tvNowTitle))
        Host.idle(200)
        // Pagi has no saved cover, so the view falls back to the ic_note resource.
        assertEquals(R.drawable.ic_note, drawableRes(cover, cover.drawable))
        click(R.id.btnPrev)
        assertEquals("Malam", text(R.id.tvNowTitle))

        // A second press moves the mode from ONE to ALL, and the button's background returns to
        // the off drawable.
        click(R.id.btnRepeat)
        assertEquals(Player.REPEAT_MODE_ALL, c.repeatMode)
        assertEquals(R.drawable.bg_clay_btn, drawableRes(a.findViewById(R.id.btnRepeat)))

        click(R.id.btnStop)
        // Stop empties the queue as well as ending playback, which is why the empty-queue text
        // becomes visible.
        assertEquals(0, c.mediaItemCount)
        assertEquals(a.getString(R.string.not_playing), text(R.id.tvNowTitle))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvQueueEmpty).visibility)
    }

    @Test fun visualizerFollowsTheMusic() {
        val viz = a.findViewById<VisualizerView>(R.id.viz)
        assertFalse(viz.playing)
        // AudioBus is shared by the whole process, so levels left from earlier tests are cleared
        // and only this song can satisfy the wait below.
        AudioBus.clear()
        click(R.id.btnRepeat)  // keeps the song in place, see above
        playRow(0)
        assertTrue(viz.playing)
        // A level above 0.3 in any band shows that the tone reached the spectrum path while
        // playing.
        assertTrue(Host.waitFor { AudioBus.current()?.any { it > 0.3f } == true })
        click(R.id.btnStop)
        assertFalse(viz.playing)
    }

    @Test fun carouselShowsTheQueueAndFollowsTheCurrentSong() {
        // Switches the nav to its second page, which holds the queue carousel.
        a.findViewById<PillNav>(R.id.nav).select(1)
        click(R.id.btnRepeat)  // keeps the song in place, see above
        playRow(1)
        Host.idle(300)
        val pager = a.findViewById<ViewPager2>(R.id.queuePager)
        assertEquals(1, pager.currentItem)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvQueueEmpty).visibility)
        val rv = pager.getChildAt(0) as RecyclerView
        // The pager's cards are sorted by their left edge, because the RecyclerView's child order
        // need not match their order on screen.
        val cards = (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.left }
            .map { it.findViewById<TextView>(R.id.tvQNo).text.toString() + " " + it.findViewById<TextView>(R.id.tvQTitle).text }
        // The queue holds all three songs in list order, and playing row 1 left Pagi at pager item
        // 1.
        assertEquals(listOf("1 Malam", "2 Pagi", "3 Senja"), cards)
        click(R.id.btnNext)
        assertEquals(2, pager.currentItem)
    }

    @Test fun notificationCommandsRepeatAndStopAndOpenTheApp() {
        playRow(0)
        click(R.id.btnRepeat)
        val session = Host.session
        // The session's first custom button mirrors the repeat state, ONE after the click.
        assertEquals(R.drawable.ic_notif_repeat_on, session.customLayout[0].iconResId)
        // The notification sends the session's own commands, as any other controller does.
        val future = MediaController.Builder(a, session.token).buildAsync()
        Host.waitFor { future.isDone }
        val other = future.get()
        other.sendCustomCommand(SessionCommand(PlaybackService.CMD_REPEAT, Bundle.EMPTY), Bundle.EMPTY)
        Host.idle(300)
        assertEquals(Player.REPEAT_MODE_ALL, c.repeatMode)
        assertEquals(R.drawable.ic_notif_repeat, session.customLayout[0].iconResId)
        assertEquals(R.drawable.bg_clay_btn, drawableRes(a.findViewById(R.id.btnRepeat)))
        other.sendCustomCommand(SessionCommand(PlaybackService.CMD_STOP, Bundle.EMPTY), Bundle.EMPTY)
        Host.idle(300)
        assertEquals(0, c.mediaItemCount)
        assertEquals(a.getString(R.string.not_playing), text(R.id.tvNowTitle))
        // The session's activity intent must lead back to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(session.sessionActivity).savedIntent.component!!.className)
        other.release()
    }
}
