/*
 * Shows a list of Filters as text cells in a RecyclerView, colouring each label by the filter's
 * isSelected flag. A click on a cell stores that filter's filterBy text in selectedFilter and then
 * hands the Filters object to selectListener, if one is set. The adapter itself changes no
 * selection state or colours on click.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsalia.app.R
import com.welsalia.app.frameworks.Filters

class FilterAdapter(val activity: Activity, private  val filters: ArrayList<Filters>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    @JvmField var selectListener: FilterSelectListener? = null
    @JvmField var selectedFilter: String? = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_filter,parent,false)
        return FilterViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The size is forced non-null, so a null filters list throws here.
        return filters?.size!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val filterHolder = holder as FilterViewHolder
        val filter = filters?.get(position)
        filterHolder.filterText.text = filter?.filterBy
        // isSelected is forced non-null, so a null entry in the list throws here.
        if (filter?.isSelected!!)
            filterHolder.filterText.setTextColor(activity.getColor(R.color.colorPrimary))
        else
            filterHolder.filterText.setTextColor(activity.getColor(R.color.black))

        // The listener is rebuilt on each bind, so it holds the filter now at this position.
        filterHolder.itemView.setOnClickListener(filterHolder.FilterClickListener(filterHolder,filter))

    }

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterText = itemView.findViewById(R.id.tvFilter) as TextView

        inner class FilterClickListener(var holder: FilterViewHolder, var filter: Filters?) : View.OnClickListener{
            override fun onClick(v: View?) {
                selectedFilter = filter?.filterBy
                selectListener?.onFilterSelected(filter)

            }
        }
    }

    interface FilterSelectListener {
        fun onFilterSelected(filter: Filters?)
    }
}
