/*
 * Shows a vertical list of categories, each row holding a horizontal list of that category's
 * programs, with a separate bottom row for categories flagged isPlanTree that shows a stored tree
 * count. resolveViewType picks the row type, and createItemViewHolder inflates the matching
 * layout. bindItem fills the holder. Each Category keeps its own ProgramAdapter, created on first
 * bind and reused on later binds. Header taps report the row index through categoryListener.
 * Program taps reach programListener, which is passed down to the child adapter on every bind.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.R
import com.welsalia.app.billing.IndexCallback
import com.welsalia.app.billing.ProgramCallback
import com.welsalia.app.frameworks.Category

class CategoryAdapter(activity: Activity,data:ArrayList<Category>):BaseListAdapter<Category,RecyclerView.ViewHolder>(activity,data) {
    var categoryListener: IndexCallback? = null
    var programListener: ProgramCallback? = null
    /**
     * Row type for a normal category with a title and a program list; rows whose
     * Category.isPlanTree is true use planTreeViewType instead.
     */
    private var categoryViewType=0
    private val planTreeViewType=1
    /**
     * Any viewType other than categoryViewType gets the bottom layout, so only these two values
     * are expected here.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType==categoryViewType){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_category, parent, false)
            return CategoryHolder(view)
        }else{
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.category_bottom_view, parent, false)
            return BottomViewHolder(view)
        }
    }

    override fun bindItem(
        activity: Activity,
        viewHolder: RecyclerView.ViewHolder,
        i: Int,
        data: ArrayList<Category>
    ) {
        if (viewHolder is CategoryHolder){
             viewHolder.titleText.text = data[i].name
        // The adapter is stored on the Category, so a recycled row showing the same category gets
        // back the same adapter object and its data instead of a new one.
        var programAdapter = data[i].adapterCategoryProgram
         if(programAdapter==null){
             // The row index becomes the adapter's categoryPosition; ProgramAdapter uses free
             // cells for index 0 and reports this index from its arrow cell.
             programAdapter=ProgramAdapter(activity,data[i].programs,i)
             data[i].adapterCategoryProgram = programAdapter
         }
         // Each row's own list takes a snap helper once, whichever category it first shows.
         if(viewHolder.programsRecycler.onFlingListener==null){
             androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(viewHolder.programsRecycler)
         }
        viewHolder.programsRecycler.adapter = programAdapter
        // Set on every bind, so a programListener assigned after a child adapter was created still
        // reaches it once the row binds again.
        programAdapter.programListener = programListener
        // The click handler reads the index from the tag, which each bind overwrites, so a reused
        // view reports its current row rather than the one it first showed.
        viewHolder.categoryLayout.tag=i
        viewHolder.categoryLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                if(categoryListener!=null){

                    categoryListener!!.onIndexSelected(v.tag as Int)

                }
            }

        })
    }else if(viewHolder is BottomViewHolder){
            // Reads TOTAL_TREE_PLANTED, falling back to TOTAL_TREE_PLANTED_FALLBACK and then to an
            // empty string when neither key is stored.
            viewHolder.totalTreesText.text=Prefs.getString("TOTAL_TREE_PLANTED", Prefs.getString("TOTAL_TREE_PLANTED_FALLBACK",""))
    }
    }
    override fun resolveViewType(i: Int, data: ArrayList<Category>): Int {
       return if(data[i].isPlanTree)planTreeViewType else categoryViewType
    }
    inner class CategoryHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var categoryLayout:LinearLayout=itemView.findViewById(R.id.lnrCategory)
        var titleText:TextView = itemView.findViewById(R.id.txtCategoryTitle)
        var programsRecycler:RecyclerView = itemView.findViewById(R.id.rcvCategory)
    }
    inner class BottomViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var totalTreesText:TextView=itemView.findViewById(R.id.txtTotalTreePlanted)
    }

}
