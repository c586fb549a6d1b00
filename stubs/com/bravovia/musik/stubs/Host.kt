// Stand-in for the device's part in starting the app under Robolectric: the media store
// stand-in registered under `media`, the audio permission granted as the user would, and the
// MediaController's binding to PlaybackService. Nothing more.
package com.bravovia.musik.stubs

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.media3.session.MediaSessionService
import com.bravovia.musik.MainActivity
import com.bravovia.musik.PlaybackService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

object Host {
    /** The catalogue stand-in, started once; Hasic reads its address when first used. */
    var catalog: CatalogStub? = null

    private var service: ServiceController<PlaybackService>? = null

    fun start(songs: File, grant: Boolean = true): ActivityController<MainActivity> {
        if (catalog == null) catalog = CatalogStub.start()
        MediaStoreStub.folder = songs
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val app = RuntimeEnvironment.getApplication()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val s = Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), s.get().onBind(intent))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(100) }
    }

    /** Ends the service of [start]: its session's id must stay unique in the process. */
    fun stop() {
        // Stopped first, so the visualizer settles: Robolectric runs the main thread dry on destroy.
        service?.get()?.sessions?.forEach { it.player.stop() }
        idle(2000)
        service?.destroy(); service = null
    }

    /**
     * Lets [ms] of the device's time pass in steps of 10 ms, each with a moment of real time for
     * the player's threads, running the main thread's tasks in their turn: one at a time, as a
     * view that animates while music plays asks for frame after frame.
     */
    fun idle(ms: Long = 0) {
        val main = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        do {
            val step = minOf(end, SystemClock.uptimeMillis() + 10)
            while (main.nextScheduledTaskTime.toMillis().let { it != 0L && it <= step }) main.runOneTask()
            if (SystemClock.uptimeMillis() < step) ShadowSystemClock.advanceBy(Duration.ofMillis(step - SystemClock.uptimeMillis()))
            Thread.sleep(1)
        } while (SystemClock.uptimeMillis() < end)
    }

    /** Runs the main thread until [done] holds, for up to ten seconds of real time. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { if (System.currentTimeMillis() > end) return false; idle(10); Thread.sleep(5) }
        return true
    }

    /** The media session of the started PlaybackService. */
    val session get() = service!!.get().sessions.first()

    /** Songs named "Artist - Title.wav": half a minute of a tone each, pitch by position. */
    fun songs(dir: File, vararg names: String): File {
        dir.mkdirs()
        names.forEachIndexed { i, n ->
            File(dir, "$n.wav").writeBytes(CatalogStub.audio(CatalogStub.Track("s$i", n, "", "wav", 30_000)))
        }
        return dir
    }
}
