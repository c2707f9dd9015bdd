/*
 * Fills Program cells for BaseListAdapter, which routes view-type lookup, holder creation and
 * binding to the three overrides here. Binding writes the title, level, class info and hero image
 * into the cell. It then installs a click listener that reports the holder's current adapter
 * position to the lambda given at construction. Recycling a cell clears its hero image.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.welsalia.app.R
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper

class SpecificCategoryAdapter(activity: Activity, data: ArrayList<Program>, private val itemClickListener: (Int)->Unit) : BaseListAdapter<Program, SpecificCategoryAdapter.SpecificCategoryViewHolder>(activity,data) {

    override fun bindItem(activity: Activity, holder: SpecificCategoryViewHolder, position: Int, data: ArrayList<Program>) {
        val program = data[position]
        with (holder.itemView) {
            findViewById<TextView>(R.id.tvProgramTitle)?.text = program.programTitle

            findViewById<TextView>(R.id.tvLevel)?.text = program.level
            AppHelper.setLevelImage(activity,program.level,findViewById<ImageView>(R.id.ivLevel))
            if (program.programTypeBundle){
                // A bundle shows its class count followed by the classes_ string; for example, 5
                // classes gives "5" followed by that text.
                findViewById<TextView>(R.id.tvClassInfo)?.text = program.numberOfClasses.toString()+ activity.getString(R.string.classes_)
                findViewById<ImageView>(R.id.ivClassIcon)?.setImageResource(R.drawable.ic_play_white)

            }else{
                // Single class program: show the duration of its first class, if any
                if (program.classes.isNotEmpty())
                    findViewById<TextView>(R.id.tvClassInfo)?.text = AppHelper.formatDuration(program.classes[0].classDuration)
                findViewById<ImageView>(R.id.ivClassIcon)?.setImageResource(R.drawable.ic_timer)
            }
            AppHelper.loadImage(program.heroImageURL,findViewById<RoundedImageView>(R.id.ivHeroImage),true,false)
        }
        // This is set after BaseListAdapter's empty click listener, so it replaces that one.
        holder.itemView.setOnClickListener(SpecificCategoryViewHolder.SpecificCategoryClickListener(holder,program,activity,itemClickListener))

    }

    override fun resolveViewType(position: Int, data: ArrayList<Program>): Int {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): SpecificCategoryViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.cell_specific_category,parent,false)
        return SpecificCategoryViewHolder(view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is SpecificCategoryViewHolder) {
            // Drops the hero bitmap so the recycled cell does not keep showing the old program's
            // image.
            holder.itemView.findViewById<RoundedImageView>(R.id.ivHeroImage)?.setImageBitmap(null)
            Log.e("MyViewHolder", "AdapterSpecificCategoryPrograms onViewRecycled")
        }
    }


    class SpecificCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class SpecificCategoryClickListener(var holder: SpecificCategoryViewHolder, val program: Program, val activity: Activity, private val listener: (Int) -> Unit) : View.OnClickListener{
            override fun onClick(view: View?) {
                // adapterPosition is read at click time, so it follows later moves of the item; it
                // is NO_POSITION if the holder has left the adapter.
                listener(holder.adapterPosition)
            }

        }
    }
}
