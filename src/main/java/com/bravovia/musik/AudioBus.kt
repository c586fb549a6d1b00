package com.bravovia.musik

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * Transport für Live-Audiopegel: Pegel werden mit Zeitstempel abgelegt und mit
 * einer einstellbaren Verzögerung ([delayMs]) wieder abgefragt.
 */
object AudioBus {
    /** Anzahl der Pegelbänder. */
    const val BANDS = 16

    /** Verzögerung der Anzeige in ms. */
    @Volatile
    var delayMs: Long = 300L

    // Uhrzeit + Pegel, geordnet nach Ankunft.
    private val queue = ArrayDeque<Pair<Long, FloatArray>>()

    fun push(levels: FloatArray) = synchronized(queue) {
        // The array itself is stored, so the caller must not change it afterwards.
        queue.addLast(SystemClock.uptimeMillis() to levels)
        // Begrenzt per Anzahl: höchstens 80 Einträge.
        while (queue.size > 80) queue.removeFirst()
    }

    /** Verwirft alle gespeicherten Pegel. */
    fun clear() = synchronized(queue) { queue.clear() }

    /**
     * Der jüngste Eintrag, der mindestens [delayMs] zurückliegt. Liegt er 400 ms oder
     * mehr vor diesem Zeitpunkt, oder gibt es keinen, wird null geliefert.
     */
    fun current(): FloatArray? = synchronized(queue) {
        val target = SystemClock.uptimeMillis() - delayMs
        var best: Pair<Long, FloatArray>? = null
        // Stopping early relies on arrival order matching uptimeMillis order.
        for (e in queue) { if (e.first <= target) best = e else break }
        // E.g. delayMs 300 and the best entry 500 ms older than target gives null.
        best?.takeIf { target - it.first < 400 }?.second
    }
}
