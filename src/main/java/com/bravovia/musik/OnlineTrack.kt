package com.bravovia.musik

/** Entri dari hasil pencarian daring. */
data class OnlineTrack(
    val id: String,
    val title: String,
    val artist: String,
    val audio: String,   // URL absolut untuk diunduh/putar
    val cover: String?,  // URL absolut cover, bisa null
    val durationMs: Long
)
