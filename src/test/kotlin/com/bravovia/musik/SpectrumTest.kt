/*
 * Checks SpectrumProcessor and AudioBus together: a 16-bit mono sine must leave the processor
 * unchanged and peak in its band, another encoding leaves the processor inactive, and the bus
 * hands out levels only after its delay and drops them once they are old. Time is moved with
 * ShadowSystemClock, so the delay is tested without waiting.
 */
package com.bravovia.musik

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SpectrumTest {
    /**
     * AudioBus is shared by all tests, so each one starts with it empty.
     */
    @Before fun clear() = AudioBus.clear()

    private fun sine(hz: Double, frames: Int): ByteBuffer {
        // Two bytes per frame in native order: one channel of 16-bit PCM at 44.1 kHz, with
        // amplitude 20000 of 32767.
        val b = ByteBuffer.allocateDirect(frames * 2).order(ByteOrder.nativeOrder())
        for (i in 0 until frames) b.putShort((sin(2 * PI * hz * i / 44100) * 20000).toInt().toShort())
        b.flip()
        return b
    }

    @Test fun sineLandsInItsBandAndPassesThroughUnchanged() {
        val p = SpectrumProcessor()
        p.configure(AudioFormat(44100, 1, C.ENCODING_PCM_16BIT))
        p.flush()
        val input = sine(1000.0, 4096)
        // A copy taken before queueInput consumes the buffer, to compare against the output byte
        // for byte.
        val copy = ByteArray(input.remaining()).also { input.duplicate().get(it) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(50))
        p.queueInput(input)
        val out = p.output
        assertArrayEquals(copy, ByteArray(out.remaining()).also { out.get(it) })
        // Advancing by the bus's delay makes the pushed levels the current ones.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AudioBus.delayMs))
        val levels = AudioBus.current()!!
        // 1 kHz lies in band 8 of 16 log-spaced bands from 35 Hz to 14 kHz.
        assertEquals(8, levels.indices.maxByOrNull { levels[it] })
    }

    @Test fun otherEncodingsLeaveItInactive() {
        val p = SpectrumProcessor()
        assertEquals(AudioFormat.NOT_SET, p.configure(AudioFormat(44100, 2, C.ENCODING_PCM_FLOAT)))
        assertFalse(p.isActive)
    }

    @Test fun busDelaysLevelsAndDropsStaleOnes() {
        val l = FloatArray(AudioBus.BANDS) { 0.5f }
        AudioBus.push(l)
        assertNull(AudioBus.current())
        ShadowSystemClock.advanceBy(Duration.ofMillis(AudioBus.delayMs))
        assertArrayEquals(l, AudioBus.current(), 0f)
        // Another 400 ms later the levels count as stale and current() gives null again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        assertNull(AudioBus.current())
    }
}
