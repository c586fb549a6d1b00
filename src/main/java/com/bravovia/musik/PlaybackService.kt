/*
 * Runs background playback: onCreate builds an ExoPlayer with a SpectrumProcessor in its audio
 * sink, a long buffer and bitrate-estimated seeking, then wraps it in a MediaSession that
 * controllers reach through onGetSession. Two custom commands, a repeat toggle and stop, are
 * granted to each controller in onConnect and handled in onCustomCommand. refreshButtons rebuilds
 * the notification's custom layout from the repeat mode, and a player listener reruns it whenever
 * that mode changes. The player must exist before the session, and refreshButtons does nothing
 * while the session is null.
 */
package com.bravovia.musik

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy, so every use goes through a safe call.
     */
    private var session: MediaSession? = null
    /**
     * Assigned in onCreate; onTaskRemoved and the session callback read it and assume onCreate has
     * already run.
     */
    private lateinit var player: ExoPlayer

    override fun onCreate() {
        super.onCreate()

        // Default renderers, with the spectrum tap inserted into the audio
        // sink between decoder and speaker.
        val renderersFactory = object : DefaultRenderersFactory(this@PlaybackService) {
            // The sink builder receives only the context and a processor array that holds one
            // SpectrumProcessor.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf<AudioProcessor>(SpectrumProcessor()))
                .build()
        }

        // Constant-bitrate seeking: estimate seek positions from the bitrate
        // instead of building a per-file seek table.
        val extractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)

        // Large forward buffer (up to 90 s).
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 40_000,
                /* maxBufferMs = */ 90_000,
                /* bufferForPlaybackMs = */ 4_000,
                /* bufferForPlaybackAfterRebufferMs = */ 10_000
            ).build()

        // The true after the audio attributes lets the player manage audio focus, and the
        // becoming-noisy handling pauses playback when the audio output is unplugged.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this, extractorsFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL) // keep the CPU awake → music keeps playing screen-off
            .build()
        // Starts on repeat-all; the repeat command only switches between repeat-one and
        // repeat-all, so this code never sets repeat-off.
        player.repeatMode = Player.REPEAT_MODE_ALL

        // Tapping the media notification opens the (already running) app.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(contentIntent)
            .setCallback(Callback())
            .build()

        // Notification actions: loop toggle (stays lit when on) and
        // hentikan (stop, clear the queue).
        refreshButtons()
        // Keeps the buttons in step with repeat changes from any source, including the custom
        // command; the direct call above covers the starting mode.
        player.addListener(object : Player.Listener {
            override fun onRepeatModeChanged(repeatMode: Int) = refreshButtons()
        })

        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().apply {
                setSmallIcon(R.drawable.ic_notif_small)
            }
        )
    }

    /**
     * Property initializers run when the service object is constructed, before the system calls
     * onCreate, so these already exist when refreshButtons first runs.
     */
    private val repeatCmd = SessionCommand(CMD_REPEAT, Bundle.EMPTY)
    private val stopCmd = SessionCommand(CMD_STOP, Bundle.EMPTY)

    private fun refreshButtons() {
        // Only repeat-one counts as looping; repeat-all shows the plain icon and label.
        val looping = player.repeatMode == Player.REPEAT_MODE_ONE
        val repeat = CommandButton.Builder()
            .setDisplayName(if (looping) "Ulang terus: aktif" else "Ulang terus")
            .setIconResId(if (looping) R.drawable.ic_notif_repeat_on else R.drawable.ic_notif_repeat)
            .setSessionCommand(repeatCmd)
            .build()
        val stop = CommandButton.Builder()
            .setDisplayName("Hentikan")
            .setIconResId(R.drawable.ic_notif_stop)
            .setSessionCommand(stopCmd)
            .build()
        session?.setCustomLayout(ImmutableList.of(repeat, stop))
    }

    private inner class Callback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // A controller can only send commands in its available set, so both custom commands
            // are added to the defaults here so that they reach onCustomCommand.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                .buildUpon()
                .add(repeatCmd)
                .add(stopCmd)
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .setCustomLayout(session.customLayout)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Matches on the action string; an unknown action changes nothing and still reports
            // success.
            when (customCommand.customAction) {
                // Repeat-one becomes repeat-all and any other mode becomes repeat-one; the change
                // fires onRepeatModeChanged, which rebuilds the buttons.
                CMD_REPEAT -> player.repeatMode =
                    if (player.repeatMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_ALL
                    else Player.REPEAT_MODE_ONE
                CMD_STOP -> {
                    // Stop and clear the queue; the service itself keeps running.
                    player.stop()
                    player.clearMediaItems()
                }
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    companion object {
        /**
         * These strings tie the SessionCommand fields to the branches in onCustomCommand, so both
         * must stay equal.
         */
        const val CMD_REPEAT = "example.player.REPEAT"
        const val CMD_STOP = "example.player.STOP"
    }

    /**
     * Every controller gets the same session, which is null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Swiped from recents: keep going only if playback is requested and a
     * queue exists — otherwise stop the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // For example, a paused player with songs queued, or a playing one with an empty queue,
        // both stop the service.
        if (!player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Runs only while a session exists, so a second onDestroy releases nothing; the player is
        // released before the session and the field is cleared afterwards.
        session?.run {
            player.release()
            release()
            session = null
        }
        super.onDestroy()
    }
}
