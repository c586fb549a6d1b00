/*
 * Binds online search results into rows that show the title, the artist with duration, a highlight
 * for the playing track, an asynchronously loaded cover and a download control. Callers supply
 * callbacks for play, download, download-state lookup and the local check. submit replaces the
 * whole list, and refreshId repaints one row when its download state changes. Each cover load is
 * tagged with its cache key, so a recycled row ignores a bitmap that arrives late.
 */
package com.bravovia.musik

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SearchAdapter(
    private val onPlay: (Int) -> Unit,
    private val onDownload: (OnlineTrack) -> Unit,
    private val stateOf: (String) -> Int?,   // null = idle, negative = pending, 100 = done, else progress percent
    private val isLocal: (OnlineTrack) -> Boolean,
) : RecyclerView.Adapter<SearchAdapter.VH>() {

    var items: List<OnlineTrack> = emptyList()
    // The track currently playing; the matching result row is highlighted.
    var playingId: String = ""

    fun submit(list: List<OnlineTrack>) { items = list; notifyDataSetChanged() }

    // Repaint just the row with the given id, e.g. when its download state changes.
    fun refreshId(id: String) {
        // Only the first row with a matching id is repainted, and an unknown id does nothing.
        val p = items.indexOfFirst { it.id == id }
        if (p >= 0) notifyItemChanged(p)
    }

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val t = items[pos]
        h.title.text = t.title
        h.artist.text = if (t.durationMs > 0) "${t.artist} · ${dur(t.durationMs)}" else t.artist

        // Active indicator: the row that is playing gets a badge + active card.
        val active = t.id == playingId
        h.badge.visibility = if (active) View.VISIBLE else View.GONE
        h.itemView.setBackgroundResource(
            if (active) R.drawable.bg_clay_card_active else R.drawable.bg_clay_card
        )

        // Instant neutral initial while real art streams in.
        h.letter.text = t.title.firstOrNull { it.isLetterOrDigit() }
            ?.uppercaseChar()?.toString() ?: "♪"
        // Every bind resets the letter and cover, because holders are recycled and would otherwise
        // show the previous track's image until the new load finishes.
        h.letter.visibility = View.VISIBLE
        h.cover.setImageDrawable(null)
        h.cover.visibility = View.INVISIBLE
        val cover = t.cover
        if (cover != null) {
            val px = (56 * h.cover.resources.displayMetrics.density).toInt()
            val key = Art.remoteKey(cover, px)
            h.cover.tag = key   // recycle guard across fast scroll
            // The callback applies the bitmap only if the tag still equals this key, so a row
            // rebound meanwhile drops the result. A null bitmap leaves the letter visible.
            Art.load(
                key,
                { Art.decode(Art.fetch(cover), px) },
                { bmp ->
                    if (bmp != null && h.cover.tag == key) {
                        h.cover.setImageBitmap(bmp)
                        h.cover.visibility = View.VISIBLE
                        h.letter.visibility = View.GONE
                    }
                },
            )
        } else {
            // Clearing the tag makes any pending load from this holder's earlier track fail the
            // key check.
            h.cover.tag = null
        }

        val st = stateOf(t.id)
        // A row counts as saved when its state is 100, or when no state is tracked and the track
        // is local. For example, st = -1 shows "…" and st = 42 shows "42%".
        val saved = st == 100 || (st == null && isLocal(t))
        if (saved) {
            h.dlIcon.visibility = View.VISIBLE
            h.dlIcon.setImageResource(R.drawable.ic_done)
            h.dlPct.visibility = View.GONE
        } else if (st != null) {
            h.dlIcon.visibility = View.GONE
            h.dlPct.visibility = View.VISIBLE
            h.dlPct.text = if (st < 0) "…" else "$st%"
        } else {
            h.dlIcon.visibility = View.VISIBLE
            h.dlIcon.setImageResource(R.drawable.ic_download)
            h.dlPct.visibility = View.GONE
        }

        h.itemView.jelly(0.96f)
        // The position is read at click time, so onPlay gets the row's current index, and a tap
        // during NO_POSITION is ignored.
        h.itemView.setOnClickListener { h.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onPlay) }
        h.dl.jelly(0.85f)
        h.dl.setOnClickListener { h.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onDownload(items[it]) } }
    }

    /**
     * Truncates to whole seconds, so 185000 ms becomes 185 s and prints as "3:05". Minutes are
     * never split into hours.
     */
    private fun dur(ms: Long): String {
        val s = (ms / 1000).toInt()
        return "%d:%02d".format(s / 60, s % 60)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.ivThumb)
        val letter: TextView = v.findViewById(R.id.tvThumbLetter)
        val title: TextView = v.findViewById(R.id.tvSongTitle)
        val artist: TextView = v.findViewById(R.id.tvSongArtist)
        val badge: TextView = v.findViewById(R.id.tvBadge)
        val dl: View = v.findViewById(R.id.btnDl)
        val dlIcon: ImageView = v.findViewById(R.id.ivDl)
        val dlPct: TextView = v.findViewById(R.id.tvDlPct)
    }
}
