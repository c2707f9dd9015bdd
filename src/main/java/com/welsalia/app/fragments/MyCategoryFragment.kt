/*
 * Shows the categories given by setCategories as a list of names, and opens a
 * ProgramCategoryFragment for the one tapped. The adapter and openCategory read the same
 * categories field, so a row's index maps straight to its category. mainFragment is passed on to
 * the program screen unchanged and may be null. The program screen goes into containerCategory,
 * not into this fragment's own view.
 */
package com.welsalia.app.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsalia.app.R
import com.welsalia.app.category.ProgramCategoryFragment
import com.welsalia.app.frameworks.Category
import com.welsalia.app.helper.AppHelper

/**
 * Lists the stored categories by name; a tap opens that category's programs, as a row header of
 * the category list does.
 */
class MyCategoryFragment : BaseFragment() {

    /**
     * Only forwarded to ProgramCategoryFragment; this fragment never reads it otherwise.
     */
    var mainFragment: HomeFragment? = null
    /**
     * Starts empty, so a fragment shown without setCategories lists nothing.
     */
    private var categories = ArrayList<Category>()

    override fun getLayoutId(): Int {
        return R.layout.frag_my_category
    }

    override fun initViews() {
        view?.findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
            // Added without a back stack entry, so it removes itself.
            baseActivity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
        view?.findViewById<RecyclerView>(R.id.rcvMyCategory)?.adapter = CategoryNameAdapter()
    }

    /**
     * Must be called before the view is built; the list shows these categories in this order.
     */
    fun setCategories(categories: ArrayList<Category>) {
        // The caller's list is kept by reference, not copied, so the caller's later changes show
        // up on the next bind.
        this.categories = categories
    }

    private fun openCategory(index: Int) {
        val fragment = ProgramCategoryFragment()
        // For example, index 2 opens the third category with its own programs list and name.
        fragment.updateData(categories[index].programs, categories[index].name, mainFragment)
        AppHelper.addFragment(baseActivity.supportFragmentManager, fragment, R.id.containerCategory)
    }

    private inner class CategoryNameAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cell_my_category, parent, false)
            // An anonymous holder is enough, because every bind looks its TextView up again.
            return object : RecyclerView.ViewHolder(itemView) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.txtCategoryName).text = categories[position].name
            // The position is read at click time, so it follows the row if the list changes.
            holder.itemView.setOnClickListener { openCategory(holder.adapterPosition) }
        }

        override fun getItemCount(): Int = categories.size
    }
}
