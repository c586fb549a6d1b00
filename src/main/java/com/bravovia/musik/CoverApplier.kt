package com.bravovia.musik

import android.content.ContentUris
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.ImageView

/** Callback for [Art.load]: puts the cover on [view] unless the view has moved on to another key. */
fun coverApplier(view: ImageView, key: String): (Bitmap?) -> Unit = { bmp ->
    if (bmp != null && view.tag == key) view.setImageBitmap(bmp)
}

/**
 * Shows the cover of a queue item: its remote [art] if it has one, else the local song whose
 * MediaStore id is [mediaId]. The ic_note placeholder stays until a cover arrives.
 */
fun ImageView.showCover(mediaId: String, art: String?, px: Int) {
    setImageResource(R.drawable.ic_note)
    val local = mediaId.toLongOrNull()
        ?.let { ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it) }
    val key = when {
        art != null -> Art.remoteKey(art, px)
        local != null -> Art.localKey(local, px)
        else -> null
    }
    tag = key
    key ?: return
    Art.load(key, if (art != null) loadCoverDecode(art, px) else loadCoverLocal(context, local!!, px),
        coverApplier(this, key))
}
