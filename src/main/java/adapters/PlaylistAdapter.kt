/*
 * Shows PlaylistItem rows as plain TextViews built in code. A submitted list is diffed by
 * SameItem, which pairs rows by id and redraws a row only when its item no longer equals the old
 * one.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import playlist.PlaylistItem

/**
 * One row a track, its title over its artist; a tap hands the track to onClick.
 */
class PlaylistAdapter(private val onClick: (PlaylistItem) -> Unit) :
    ListAdapter<PlaylistItem, PlaylistAdapter.ViewHolder>(SameItem) {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val text = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Padding is in pixels, not dp.
            setPadding(32, 24, 32, 24)
        }
        return ViewHolder(text)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.text.text = "${item.title}\n${item.artist}"
        // The listener is set again on every bind, so a recycled view reports the item it now
        // shows.
        holder.text.setOnClickListener { onClick(item) }
    }

    private object SameItem : DiffUtil.ItemCallback<PlaylistItem>() {
        override fun areItemsTheSame(oldItem: PlaylistItem, newItem: PlaylistItem) = oldItem.id == newItem.id

        /**
         * Relies on PlaylistItem's equals: a row whose item equals its old version is not bound
         * again.
         */
        override fun areContentsTheSame(oldItem: PlaylistItem, newItem: PlaylistItem) = oldItem == newItem
    }
}
