package com.bravovia.musik

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** Loader for [Art.load]: the cover of a song on the device (off-main). */
fun loadCoverLocal(ctx: Context, uri: Uri, px: Int): () -> Bitmap? = { Art.localArt(ctx, uri, px) }
