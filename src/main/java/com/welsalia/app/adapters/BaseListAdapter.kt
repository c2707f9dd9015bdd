package com.welsalia.app.adapters

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<L, VH : RecyclerView.ViewHolder>(
        private val activity: Activity,
        var items: ArrayList<L>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var parent : ViewGroup? = null
    private var limit = -1

    /**
     * resolve viewtype given position
     */
    final override fun getItemViewType(position: Int): Int {
        return resolveViewType(position, items)
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        this.parent = parent
        return createItemViewHolder(parent, viewType)
    }

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Clears any listener left on a reused view. bindItem may set its own afterwards.
        holder.itemView.setOnClickListener { }
        // The cast assumes every holder came from createItemViewHolder.
        bindItem(activity, holder as VH, position, items)
    }

    override fun getItemCount(): Int {
        // A limit of -1 means all items are shown.
        return if(limit == -1) items.size else limit
    }

    /**
     * Ids are positions, so they change when items are inserted, removed or moved.
     */
    final override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * @param position of the viewholder
     * @return viewtype for the item at position
     */
    abstract fun resolveViewType(position: Int, data: ArrayList<L>): Int

    /**
     * creates a viewHolder given a viewType
     * @param parent RecyclerView
     * @param viewType viewtype for viewholder
     */
    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): VH

    /**
     * bind viewholder to specific data
     */
    abstract fun bindItem(activity: Activity, holder: VH, position: Int, data: ArrayList<L>)

}
