/*
 * Binds Song rows into a RecyclerView, highlighting the row whose id text equals playingId and, in
 * select mode, showing checks for ids in selected. Row and delete taps pass the holder's current
 * position to the constructor callbacks. Changes to selectMode, selected or playingId show only
 * after a rebind such as submit.
 */
package com.bravovia.musik

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SongAdapter(
    private var items: List<Song>,
    private val onClick: (Int) -> Unit,
    private val onDelete: (Int) -> Unit,
    private val onToggle: (Int) -> Unit
) : RecyclerView.Adapter<SongAdapter.VH>() {

    var selectMode = false
    /**
     * Keyed by song id, not position, so a selection still applies after the list is reordered.
     */
    val selected = mutableSetOf<Long>()
    var playingId: String = ""

    fun submit(list: List<Song>) {
        items = list
        // Rebinds every row with no diffing, which also applies any pending selection or playing
        // changes.
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvSongTitle)
        val artist: TextView = v.findViewById(R.id.tvSongArtist)
        val badge: TextView = v.findViewById(R.id.tvBadge)
        val delete: View = v.findViewById(R.id.btnSongDelete)
        val check: ImageView = v.findViewById(R.id.ivCheck)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val s = items[position]
        holder.title.text = s.title
        holder.artist.text = s.artist
        val active = s.id.toString() == playingId
        val sel = selectMode && selected.contains(s.id)
        holder.badge.visibility = if (active) View.VISIBLE else View.GONE
        // Playing and selected rows share one background; only the badge marks the playing one.
        holder.itemView.setBackgroundResource(
            if (active || sel) R.drawable.bg_clay_card_active else R.drawable.bg_clay_card
        )
        holder.check.visibility = if (selectMode) View.VISIBLE else View.GONE
        holder.check.setImageResource(if (sel) R.drawable.ic_check_on else R.drawable.ic_check_off)
        holder.delete.visibility = if (selectMode) View.GONE else View.VISIBLE
        // jelly's touch listener returns false, so the click listener below still fires.
        holder.itemView.jelly(0.96f)
        holder.itemView.setOnClickListener {
            // Position is read at click time because rows may shift after binding; NO_POSITION, as
            // during a removal, is ignored.
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) { if (selectMode) onToggle(p) else onClick(p) }
        }
        holder.delete.jelly(0.85f)
        holder.delete.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onDelete(p)
        }
    }
}
