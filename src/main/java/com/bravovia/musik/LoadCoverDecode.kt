package com.bravovia.musik

import android.graphics.Bitmap

/** Loader for [Art.load]: a remote cover, fetched and decoded (off-main). */
fun loadCoverDecode(url: String, px: Int): () -> Bitmap? = { Art.decode(Art.fetch(url), px) }
