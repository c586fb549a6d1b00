/*
 * Holds one song's id, title, artist, playable Uri and optional album id.
 */
package com.bravovia.musik

import android.net.Uri

data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val uri: Uri,
    val albumId: Long = 0,
)
