package com.bravovia.musik

/** A single track shown in the queue. */
data class QueueEntry(
    val index: Int,
    val title: String,
    val artist: String,
    val mediaId: String = "",
    val art: String? = null,    // remote cover URL, if any
)
