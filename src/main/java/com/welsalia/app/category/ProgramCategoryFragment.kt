/*
 * Shows the programs of one category in a RecyclerView, with a title, a back button and a search
 * button. updateData has to run before the views are built so initViews can take the title, list
 * and HomeFragment listener from it; later calls only swap the adapter's items. Tapping an item
 * opens ProgramDetailsFragment in fragContainerMain with that program and the same listener.
 * Search builds a SearchFragment from the category JSON saved in Prefs and shows it in
 * containerCategory.
 */
package com.welsalia.app.category

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.adapters.SpecificCategoryAdapter
import com.welsalia.app.fragments.BaseFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.fragments.SearchFragment
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper

class ProgramCategoryFragment : BaseFragment() {
    private var adapter: SpecificCategoryAdapter? = null
    var arrPrograms: ArrayList<Program> = arrayListOf()
    private var categoryName = ""
    private var listener: HomeFragment? = null

    override fun getLayoutId(): Int =
        R.layout.frag_sepcific_category

    override fun initViews() {
        view?.findViewById<TextView>(R.id.categoryTitle)?.text = categoryName
        updateLayoutManager()

        // The click lambda gets an adapter position and reads arrPrograms when the tap happens, so
        // it indexes whichever list updateData set last.
        adapter = SpecificCategoryAdapter(baseActivity, arrPrograms) {
            val programDetails = ProgramDetailsFragment()
            programDetails.setProgram(arrPrograms[it], listener)
            AppHelper.replaceFragment(baseActivity.supportFragmentManager, programDetails, R.id.fragContainerMain)
        }
        view?.findViewById<RecyclerView>(R.id.programsList)?.adapter = adapter
        view?.findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
            // AllCategoryFragment and MyCategoryFragment add this page without a back stack entry,
            // so it removes itself; the pop below then finds nothing of its own to undo.
            baseActivity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            baseActivity.supportFragmentManager.popBackStack()
        }
        view?.findViewById<ImageView>(R.id.searchButton)?.setOnClickListener {
            val fragment = SearchFragment().apply {
                callback = this@ProgramCategoryFragment.listener
                // Categories come from the JSON string stored under ALL_CATEGORY_DATA, decoded
                // into AllData each time search is opened.
                loadCategories(Gson().fromJson(Prefs.getString("ALL_CATEGORY_DATA", ""), AllData::class.java).categories)
            }
            AppHelper.replaceFragment(baseActivity.supportFragmentManager, fragment, R.id.containerCategory)
        }
    }

    /**
     * Only tablets get a grid here: 3 columns in landscape and 2 in portrait; on phones the list's
     * layout manager is left unchanged.
     */
    fun updateLayoutManager() {
        if (App.isTablet) {
            if (AppHelper.isLandscape(baseActivity)) {
                view?.findViewById<RecyclerView>(R.id.programsList)?.layoutManager =
                        GridLayoutManager(baseActivity, 3)
            } else {
                view?.findViewById<RecyclerView>(R.id.programsList)?.layoutManager =
                        GridLayoutManager(baseActivity, 2)
            }
        }
    }

    /**
     * Before initViews these values feed the title and list; afterwards the existing adapter takes
     * the new list (the title stays).
     */
    fun updateData(arrNewProgramsAll: ArrayList<Program>, categoryName: String, listener: HomeFragment?) {
        arrPrograms = arrNewProgramsAll
        this.categoryName = categoryName
        this.listener = listener
        // Before initViews the adapter is null, so these calls are skipped and only the fields are
        // stored.
        adapter?.items = arrNewProgramsAll
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Detaching the adapter before destruction stops the RecyclerView from holding on to it.
        view?.findViewById<RecyclerView>(R.id.programsList)?.adapter = null
        super.onDestroy()
    }
}
