package com.bravovia.musik

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A BaseAudioProcessor placed in the audio pipeline. Every PCM buffer that
 * flows to the output passes through queueInput — we keep an FFT ring buffer
 * here, and at up to ~50 Hz we windowed-FFT the latest samples, fold magnitudes
 * into 16 log-spaced bands (35 Hz – 14 kHz), tilt them, dB-normalize, and push
 * to AudioBus. The input buffer is passed through unchanged.
 */
class SpectrumProcessor : BaseAudioProcessor() {

    private val fftSize = 2048
    private val fft = Fft(fftSize)
    private val ring = FloatArray(fftSize)
    private var pos = 0
    private var filled = 0
    private val re = FloatArray(fftSize)
    private val im = FloatArray(fftSize)
    private val win = FloatArray(fftSize) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / (fftSize - 1))).toFloat()
    }

    private val bandCount = AudioBus.BANDS

    private var channels = 2
    private var rate = 44100

    private var lastCompute = 0L

    // Log-spaced band edges (bin index ranges) + per-band tilt
    private val lo = IntArray(bandCount)
    private val hi = IntArray(bandCount)
    private val tilt = FloatArray(bandCount)

    private fun layout() {
        val hzPerBin = rate.toFloat() / fftSize
        val fMin = 35f
        // Capping fMax at 0.45 × rate keeps every band below Nyquist at low sample rates.
        val fMax = minOf(14000f, rate * 0.45f)
        // Ratio between neighbouring band edges; at 44100 Hz it is (14000/35)^(1/16) ≈ 1.454.
        val r = (fMax / fMin).pow(1f / bandCount)
        for (b in 0 until bandCount) {
            val f0 = fMin * r.pow(b)
            val f1 = f0 * r
            // Bin 0 (DC) is skipped, and h ≥ l keeps one bin per band. At 44100 Hz, 21.5 Hz per
            // bin, band 0 spans 35–51 Hz, so bins 2..2.
            var l = (f0 / hzPerBin).roundToInt().coerceAtLeast(1)
            var h = (f1 / hzPerBin).roundToInt().coerceAtLeast(l)
            // Clamped below the Nyquist bin, and l follows so the range is never empty.
            h = minOf(h, fftSize / 2 - 1); l = minOf(l, h)
            lo[b] = l; hi[b] = h
            val fc = sqrt(f0 * f1)
            // For example, fc = 800 Hz gives log2(4) × 3 = +6 dB.
            tilt[b] = if (fc > 200f) log2(fc / 200f) * 3f else 0f // ~+3dB/octave
        }
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount < 1)
            // Any other encoding leaves the processor inactive, so the audio skips it.
            return AudioProcessor.AudioFormat.NOT_SET // only handle 16-bit PCM
        channels = inputAudioFormat.channelCount
        rate = inputAudioFormat.sampleRate
        layout()
        return inputAudioFormat // pass-through format
    }

    override fun onFlush() {
        // Stale samples would otherwise be analyzed after a seek.
        ring.fill(0f); pos = 0; filled = 0
        AudioBus.clear()
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytes = inputBuffer.remaining()
        if (bytes == 0) return

        // Analyze: copy the newest FFT window from the (non-destructive) view and mix to mono
        val sb = inputBuffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
        val frames = sb.remaining() / channels
        // Only the last fftSize frames can survive in the ring. For 4096 stereo frames, reading
        // starts at frame 2048, short index 4096.
        var idx = maxOf(0, frames - fftSize) * channels
        for (f in maxOf(0, frames - fftSize) until frames) {
            var sum = 0
            for (c in 0 until channels) sum += sb.get(idx++)
            // Averages the channels and scales 16-bit samples to [-1, 1).
            ring[pos] = sum / (32768f * channels)
            // The mask wraps correctly only because fftSize is a power of two.
            pos = (pos + 1) and (fftSize - 1)
            if (filled < fftSize) filled++
        }
        val now = SystemClock.uptimeMillis()
        // Waits for a full window, then analyzes at most once per 20 ms.
        if (filled >= fftSize && now - lastCompute >= 20) {
            lastCompute = now
            analyze()
        }

        // Pass the audio through unchanged (copy to output buffer)
        val out = replaceOutputBuffer(bytes)
        // Consumes inputBuffer entirely, which marks the input as processed.
        out.put(inputBuffer)
        (out as Buffer).flip()
    }

    private fun analyze() {
        for (i in 0 until fftSize) {
            val s = ring[(pos + i) and (fftSize - 1)] * win[i] // oldest → newest
            re[i] = s; im[i] = 0f
        }
        fft.run(re, im)
        val mags = FloatArray(bandCount)
        for (b in 0 until bandCount) {
            var m = 0f
            for (k in lo[b]..hi[b]) m = maxOf(m, sqrt(re[k] * re[k] + im[k] * im[k]))
            // A Hann-windowed full-scale sine peaks near fftSize/4, so this is about 0 dB; the
            // 1e-9 keeps log10 finite on silence.
            val db = (20f * log10(m / (fftSize / 4f) + 1e-9f)) + tilt[b]
            // Maps -62..-10 dB onto 0..1; -36 dB gives 0.5.
            mags[b] = ((db + 62f) / 52f).coerceIn(0f, 1f)
        }
        AudioBus.push(mags)
    }
}
