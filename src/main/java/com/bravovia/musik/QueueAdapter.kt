package com.bravovia.musik

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The queue's cards in the carousel: number, title, artist and cover. */
class QueueAdapter : RecyclerView.Adapter<QueueAdapter.VH>() {

    var items: List<QueueEntry> = emptyList()
        private set

    fun submit(list: List<QueueEntry>) { items = list; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.ivQCover)
        val no: TextView = v.findViewById(R.id.tvQNo)
        val title: TextView = v.findViewById(R.id.tvQTitle)
        val artist: TextView = v.findViewById(R.id.tvQArtist)
    }

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_queue, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val e = items[pos]
        h.no.text = "${e.index + 1}"
        h.title.text = e.title
        h.artist.text = e.artist
        h.cover.showCover(e.mediaId, e.art, h.cover.dp(64))
    }
}
