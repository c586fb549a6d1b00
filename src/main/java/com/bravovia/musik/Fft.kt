/*
 * Computes an unscaled forward FFT in place on separate real and imaginary float arrays of length
 * n. The constructor precomputes the twiddle factors e^(-2πik/n) for k < n/2 and a bit-reversal
 * table, so run can be reused without trigonometry calls. run first permutes into bit-reversed
 * order and then merges butterflies of size 2, 4, … up to n.
 */
package com.bravovia.musik

import kotlin.math.cos
import kotlin.math.sin

/** FFT Cooley-Tukey radix-2 in-place. n harus pangkat dua. */
internal class Fft(private val n: Int) {
    private val cosT = FloatArray(n / 2)
    private val sinT = FloatArray(n / 2)
    private val rev = IntArray(n)

    init {
        for (i in 0 until n / 2) {
            val a = -2.0 * Math.PI * i / n
            cosT[i] = cos(a).toFloat(); sinT[i] = sin(a).toFloat()
        }
        val bits = Integer.numberOfTrailingZeros(n)
        // bits is log2 n. For n=8, bits=3, so i=1 (001) maps to 4 (100).
        for (i in 0 until n) rev[i] = Integer.reverse(i) ushr (32 - bits)
    }

    fun run(re: FloatArray, im: FloatArray) {
        for (i in 0 until n) {
            val j = rev[i]
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var size = 2
        while (size <= n) {
            val half = size / 2
            // The stride walks the shared twiddle table. For example, with n=8 and size=4, step=2
            // uses k=0 and k=2.
            val step = n / size
            var i = 0
            while (i < n) {
                var k = 0
                for (j in i until i + half) {
                    val tr = re[j + half] * cosT[k] - im[j + half] * sinT[k]
                    val ti = re[j + half] * sinT[k] + im[j + half] * cosT[k]
                    re[j + half] = re[j] - tr; im[j + half] = im[j] - ti
                    re[j] += tr; im[j] += ti
                    k += step
                }
                i += size
            }
            size = size shl 1
        }
    }
}
