/*
 * Drives a search screen over the app's programs and classes. loadCategories flattens two named
 * categories into searchPrograms' programs and classes lists. initViews then derives the type,
 * level, length and instructor option lists, wires the four menu chips, and builds two adapters:
 * SearchAdapter from searchPrograms, and FilterAdapter over filterList. Tapping a chip copies that
 * menu's options into filterList and shows the option panel. Picking an option records it in
 * searchPrograms.selectedFilter and asks the classes adapter to filter again with searchText.
 * loadCategories has to run before initViews, because the type and instructor options are read
 * from programsList.
 */
package com.welsalia.app.fragments

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.adapters.FilterAdapter
import com.welsalia.app.adapters.SearchAdapter
import com.welsalia.app.billing.ProgramCallback
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.frameworks.Category
import com.welsalia.app.frameworks.ClassAndProgram
import com.welsalia.app.frameworks.Filters
import com.welsalia.app.frameworks.Program
import com.welsalia.app.frameworks.SearchPrograms
import com.welsalia.app.helper.AppHelper

class SearchFragment : BaseFragment() {

    /**
     * Built from searchPrograms in initViews; every filter pick and every committed search asks
     * its filter to run again with searchText.
     */
    private var classesAdapter: SearchAdapter? = null
    /**
     * Built over filterList, which replaceFilters refills in place, so it shows whichever menu was
     * opened last.
     */
    private var filterAdapter: FilterAdapter? = null
    /**
     * The chip highlighted now. highlightSelected reads it to restore the previous chip before
     * each click listener stores the new one. All fields start null, so the first call restores
     * nothing.
     */
    private var selectedMenu = SelectedMenu()

    /**
     * Changes only on the keyboard's search action or on clear, not on typing. A filter pick
     * therefore reuses the last committed query.
     */
    private var searchText = ""
    /**
     * Shared model: the flat programs and classes lists, the four option lists and the current
     * selectedFilter.
     */
    private var searchPrograms = SearchPrograms()
    /**
     * Holds the options of the menu opened last. It is empty until a chip is tapped.
     */
    private var filterList = ArrayList<Filters>()

    // The views of act_search, looked up by the ids the synthetic views had. Those the adapter's
    // callbacks read may be asked for after the view is gone, and are null then.
    private val ivBack: ImageView get() = requireView().findViewById(R.id.ivBack)
    private val edtSearch: EditText get() = requireView().findViewById(R.id.edtSearch)
    private val ivSearchClear: ImageView get() = requireView().findViewById(R.id.ivSearchClear)
    private val lnlType: LinearLayout get() = requireView().findViewById(R.id.lnlType)
    private val txtType: TextView get() = requireView().findViewById(R.id.txtType)
    private val ivType: ImageView get() = requireView().findViewById(R.id.ivType)
    private val lnlLevel: LinearLayout get() = requireView().findViewById(R.id.lnlLevel)
    private val txtLevel: TextView get() = requireView().findViewById(R.id.txtLevel)
    private val ivLevel: ImageView get() = requireView().findViewById(R.id.ivLevel)
    private val lnlInstructor: LinearLayout get() = requireView().findViewById(R.id.lnlInstructor)
    private val txtInstructor: TextView get() = requireView().findViewById(R.id.txtInstructor)
    private val ivInstructor: ImageView get() = requireView().findViewById(R.id.ivInstructor)
    private val lnlLength: LinearLayout get() = requireView().findViewById(R.id.lnlLength)
    private val txtLength: TextView get() = requireView().findViewById(R.id.txtLength)
    private val ivLength: ImageView get() = requireView().findViewById(R.id.ivLength)
    private val lnlFilter: LinearLayout get() = requireView().findViewById(R.id.lnlFilter)
    private val rvFilters: RecyclerView get() = requireView().findViewById(R.id.rvFilters)
    private val rvClasses: RecyclerView? get() = view?.findViewById(R.id.rvClasses)
    private val txtNoClasses: TextView? get() = view?.findViewById(R.id.txtNoClasses)

    // Passed on to the program page that ProgramClickListener opens. It may be null; the page's
    // premium redirects then select no page.
    var callback: HomeFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.act_search
    }


    /**
     * Clears both flat lists, then reads only the categories named "All Programs" and "All
     * Individual Classes"; other categories add nothing. A program found in both categories is
     * added twice. If either list is null, nothing is added to it.
     */
    fun loadCategories(categoryList: ArrayList<Category>) {
        searchPrograms.categoryList = categoryList
        searchPrograms.programsList?.clear()
        searchPrograms.classesList?.clear()

        searchPrograms.categoryList?.let { categories ->

            categories.forEach { category ->

                // All Programs
                if (category.name == "All Programs") {

                    category.programs.forEach { program ->

                        searchPrograms.programsList?.add(program)

                        // Example: a program with class A (freePreview false) and class B
                        // (freePreview true) adds only the pair (program, A) here.
                        program.classes.forEach { clazz ->
                            if (clazz.freePreview == false) {
                                searchPrograms.classesList?.add(ClassAndProgram(program, clazz))
                            }
                        }
                    }
                }

                // All Individual Classes
                if (category.name == "All Individual Classes") {

                    category.programs.forEach { program ->

                        searchPrograms.programsList?.add(program)

                        // Here every class is paired, whatever its freePreview value.
                        program.classes.forEach { clazz ->
                            searchPrograms.classesList?.add(ClassAndProgram(program, clazz))
                        }
                    }
                }
            }
        }
    }


    /**
     * Fills the option lists, attaches every listener, then creates both adapters. Each option
     * list starts with an entry whose filterBy equals its filterType, such as "All Types";
     * updateMenuLabels treats that entry as "no filter".
     */
    override fun initViews() {
        searchPrograms.types = ArrayList()
        searchPrograms.types!!.add(Filters(true, "All Types", "All Types"))
        searchPrograms.types!!.add(Filters(false, "All Types", "All Yoga"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Vinyasa"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Yin"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Ashtanga"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Hatha"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Buti"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Meditation"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Fitness"))
        searchPrograms.types!!.add(Filters(false, "All Types", "Barre"))

        // After the fixed types, each program category not already listed is appended, except
        // "Yoga". The duplicate check runs contains on a freshly built entry, so it relies on how
        // Filters defines equality.
        searchPrograms.programsList?.forEach { program ->
            val found = searchPrograms.types!!.contains(Filters(false, "All Types", program.category))
            if (found == false) {
                if (program.category != "Yoga") {
                    searchPrograms.types!!.add(Filters(false, "All Types", program.category))
                }
            }
        }

        searchPrograms.levels = ArrayList()
        searchPrograms.levels!!.add(Filters(true, "All Levels", "All Levels"))
        searchPrograms.levels!!.add(Filters(false, "All Levels", "Beginner"))
        searchPrograms.levels!!.add(Filters(false, "All Levels", "Intermediate"))
        searchPrograms.levels!!.add(Filters(false, "All Levels", "Advanced"))

        // Only labels are built here; matching a class's length against them is left to the
        // adapter's filter.
        searchPrograms.length = ArrayList()
        searchPrograms.length!!.add(Filters(true, "All Times", "All Times"))
        searchPrograms.length!!.add(Filters(false, "All Times", "15 min or less"))
        searchPrograms.length!!.add(Filters(false, "All Times", "30 min or less"))
        searchPrograms.length!!.add(Filters(false, "All Times", "45 min or less"))
        searchPrograms.length!!.add(Filters(false, "All Times", "60 min or less"))
        searchPrograms.length!!.add(Filters(false, "All Times", "60+ min"))

        // One instructor entry per name, by the same contains check. searchPrograms.instructors
        // must already be non-null, because of the !! here.
        searchPrograms.programsList?.forEach { program ->
            if (!searchPrograms.instructors!!.contains(Filters(false, "All Instructors", program.instructorName))) {
                searchPrograms.instructors?.add(Filters(false, "All Instructors", program.instructorName))
            }
        }

        // Sorts by filterBy with FilterByComparator. This happens before the "All Instructors"
        // entry is inserted, so that entry does not take part in the sort.
        searchPrograms.instructors?.let {
            if (it.size > 1) {
                it.sortWith(FilterByComparator())
            }
        }
        // Inserted at index 0 after sorting, so it stays first whatever the instructor names are.
        searchPrograms.instructors?.add(0, Filters(true, "All Instructors", "All Instructors"))


        lnlType.setOnClickListener(TypeFilterClickListener())
        lnlLevel.setOnClickListener(LevelFilterClickListener())
        lnlInstructor.setOnClickListener(InstructorFilterClickListener())
        lnlLength.setOnClickListener(LengthFilterClickListener())

        ivBack.setOnClickListener(BackClickListener())

        ivSearchClear?.setOnClickListener(SearchClearClickListener())
        edtSearch.setOnEditorActionListener(SearchEditorActionListener())
        edtSearch.addTextChangedListener(SearchTextWatcher())

        // activity!! requires the fragment to be attached when initViews runs.
        classesAdapter = SearchAdapter(activity!!, searchPrograms)
        rvClasses?.also {
            // Two columns on tablets, one elsewhere.
            it.layoutManager = if (App.isTablet) {
                GridLayoutManager(baseActivity, 2)
            } else {
                GridLayoutManager(baseActivity, 1)
            }
            it.adapter = classesAdapter
        }
        classesAdapter?.emptyStateListener = ClassesEmptyListener()
        classesAdapter?.clickListener = ProgramClickListener()


        // filterList is empty at this point; the chip listeners fill it later.
        filterAdapter = FilterAdapter(activity!!, filterList)
        rvFilters.also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = filterAdapter
        }
        filterAdapter?.selectListener = FilterItemClickListener()
    }


    /**
     * Restores the previous chip's colour and paints the new one white on the selected background.
     * Example: if the previous chip is Level and shows "Beginner", it goes back to colorPrimary;
     * if it shows "Level", it goes back to black.
     */
    private fun highlightSelected(layout: LinearLayout?, textView: TextView?, imageView: ImageView) {
        selectedMenu.lnl?.background = null
        // A default label means no filter is chosen in that menu
        if (selectedMenu.txtView?.text == "Type" || selectedMenu.txtView?.text == "Level" || selectedMenu.txtView?.text == "Instructor" || selectedMenu.txtView?.text == "Length") {
            selectedMenu.txtView?.setTextColor(resources.getColor(R.color.black))
            selectedMenu.imgView?.setColorFilter(activity?.resources?.getColor(R.color.black)!!)
        } else {
            selectedMenu.txtView?.setTextColor(resources.getColor(R.color.colorPrimary))
            selectedMenu.imgView?.setColorFilter(activity?.resources?.getColor(R.color.colorPrimary)!!)
        }
        layout?.background = resources.getDrawable(R.drawable.selected_type_bg)
        textView?.setTextColor(resources.getColor(R.color.white))
        imageView.setColorFilter(activity?.resources?.getColor(R.color.white)!!)
    }

    /**
     * list must be non-null because of the !!. addAll copies references, so filterList holds the
     * same Filters objects as the menu's list.
     */
    private fun replaceFilters(list: ArrayList<Filters>?) {
        filterList.clear()
        filterList.addAll(list!!)
        filterAdapter?.notifyDataSetChanged()
    }


    /**
     * Clears isSelected on every option of the menu the picked entry belongs to. onFilterSelected
     * then marks just the picked one, leaving one selected option per menu. A null entry clears
     * nothing.
     */
    private fun clearSelections(filters: Filters?) {
        if (filters?.filterType == "All Types") {
            searchPrograms.types?.forEach { it?.isSelected = false }
        }
        if (filters?.filterType == "All Levels") {
            searchPrograms.levels?.forEach { it?.isSelected = false }
        }
        if (filters?.filterType == "All Instructors") {
            searchPrograms.instructors?.forEach { it?.isSelected = false }
        }
        if (filters?.filterType == "All Times") {
            searchPrograms.length?.forEach { it?.isSelected = false }
        }
    }

    /**
     * Removes the selected background from the chip of the picked entry's menu and turns it black.
     * updateMenuLabels runs after this and may recolour it.
     */
    private fun resetMenuHighlight(filters: Filters?) {

        if (filters?.filterType == "All Types") {
            lnlType?.background = null
            txtType?.setTextColor(resources.getColor(R.color.black))
            ivType?.setColorFilter(activity?.resources?.getColor(R.color.black)!!)
        }
        if (filters?.filterType == "All Levels") {
            lnlLevel?.background = null
            txtLevel?.setTextColor(resources.getColor(R.color.black))
            ivLevel?.setColorFilter(activity?.resources?.getColor(R.color.black)!!)
        }
        if (filters?.filterType == "All Instructors") {
            lnlInstructor?.background = null
            txtInstructor?.setTextColor(resources.getColor(R.color.black))
            ivInstructor?.setColorFilter(activity?.resources?.getColor(R.color.black)!!)
        }
        if (filters?.filterType == "All Times") {
            lnlLength?.background = null
            txtLength?.setTextColor(resources.getColor(R.color.black))
            ivLength?.setColorFilter(activity?.resources?.getColor(R.color.black)!!)
        }

    }

    /**
     * For each menu: if the picked entry is the "all" one (filterBy equals filterType), the chip
     * goes back to its default label in black. Otherwise it shows the option text in colorPrimary.
     * Example: picking "Beginner" sets txtLevel to "Beginner" in colorPrimary. These default
     * labels are the same strings highlightSelected checks.
     */
    private fun updateMenuLabels(filters: Filters?) {
        if (filters?.filterType == "All Types" && filters.filterBy != filters.filterType) {
            updateFilterLabel(
                txtType,
                true,
                filters.filterBy,
                ivType
            )
        } else if (filters?.filterType == "All Types" && filters.filterBy == filters.filterType) {
            updateFilterLabel(
                txtType,
                false,
                "Type",
                ivType
            )
        }
        if (filters?.filterType == "All Levels" && filters.filterBy != filters.filterType) {
            updateFilterLabel(
                txtLevel,
                true,
                filters.filterBy,
                ivLevel
            )
        } else if (filters?.filterType == "All Levels" && filters.filterBy == filters.filterType) {
            updateFilterLabel(
                txtLevel,
                false,
                "Level",
                ivLevel
            )
        }
        if (filters?.filterType == "All Instructors" && filters.filterBy != filters.filterType) {
            updateFilterLabel(
                txtInstructor,
                true,
                filters.filterBy,
                ivInstructor
            )
        } else if (filters?.filterType == "All Instructors" && filters.filterBy == filters.filterType) {
            updateFilterLabel(
                txtInstructor,
                false,
                "Instructor",
                ivInstructor
            )
        }
        if (filters?.filterType == "All Times" && filters.filterBy != filters.filterType) {
            updateFilterLabel(
                txtLength,
                true,
                filters.filterBy,
                ivLength
            )
        } else if (filters?.filterType == "All Times" && filters.filterBy == filters.filterType) {
            updateFilterLabel(
                txtLength,
                false,
                "Length",
                ivLength
            )
        }
    }

    /**
     * Uses the fragment's context when there is one, otherwise baseActivity. Both branches set the
     * text; only the colour differs.
     */
    private fun updateFilterLabel(textView: TextView?, selected: Boolean, text: String?, imageView: ImageView) {
        if (selected) {
            textView?.text = text
            textView?.setTextColor(ContextCompat.getColor(context ?: baseActivity, R.color.colorPrimary))
            imageView.setColorFilter(ContextCompat.getColor(context ?: baseActivity, R.color.colorPrimary))
        } else {
            textView?.text = text
            textView?.setTextColor(ContextCompat.getColor(context ?: baseActivity, R.color.black))
            imageView.setColorFilter(ContextCompat.getColor(context ?: baseActivity, R.color.black))
        }
    }


    /**
     * The three views that make up one menu chip; kept together so one call can restore or repaint
     * them.
     */
    data class SelectedMenu(
        var lnl: LinearLayout? = null, var txtView: TextView? = null, var imgView: ImageView? = null
    )


    /**
     * Opens the option panel with the type options. highlightSelected has to run before
     * selectedMenu is replaced, because it restores the chip stored there.
     */
    private inner class TypeFilterClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            lnlFilter.visibility = View.VISIBLE
            highlightSelected(
                lnlType,
                txtType,
                ivType
            )
            selectedMenu = SelectedMenu(
                lnlType,
                txtType,
                ivType
            )
            replaceFilters(searchPrograms.types)
            filterAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same sequence as the type chip, with the level views and options.
     */
    private inner class LevelFilterClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            lnlFilter.visibility = View.VISIBLE
            highlightSelected(
                lnlLevel,
                txtLevel,
                ivLevel
            )
            selectedMenu = SelectedMenu(
                lnlLevel,
                txtLevel,
                ivLevel
            )
            replaceFilters(searchPrograms.levels)
            filterAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same sequence, with the instructor views and the sorted instructor options.
     */
    private inner class InstructorFilterClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            lnlFilter.visibility = View.VISIBLE
            highlightSelected(
                lnlInstructor,
                txtInstructor,
                ivInstructor
            )
            selectedMenu = SelectedMenu(
                lnlInstructor,
                txtInstructor,
                ivInstructor
            )
            replaceFilters(searchPrograms.instructors)
            filterAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same sequence, with the length views and options.
     */
    private inner class LengthFilterClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            lnlFilter.visibility = View.VISIBLE
            highlightSelected(
                lnlLength,
                txtLength,
                ivLength
            )
            selectedMenu = SelectedMenu(
                lnlLength,
                txtLength,
                ivLength
            )
            replaceFilters(searchPrograms.length)
            filterAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Closes the panel, marks the picked option, stores its filterBy in selectedFilter and filters
     * the classes again.
     */
    private inner class FilterItemClickListener : FilterAdapter.FilterSelectListener {
        override fun onFilterSelected(filters: Filters?) {
            lnlFilter.visibility = View.GONE

            clearSelections(filters)

            // Because filterList shares its entries with the menu list, clearSelections plus this
            // flag also update what the panel shows after the notify below.
            if (filters?.filterType == "All Types") {
                filters.isSelected = true
                // Picking the "all" entry stores its own label, e.g. "All Types", as the selected
                // type.
                searchPrograms.selectedFilter?.type = filters.filterBy!!
            }
            if (filters?.filterType == "All Levels") {
                filters.isSelected = true
                searchPrograms.selectedFilter?.level = filters.filterBy!!
            }
            if (filters?.filterType == "All Instructors") {
                filters.isSelected = true
                searchPrograms.selectedFilter?.instructor = filters.filterBy!!
            }
            if (filters?.filterType == "All Times") {
                filters.isSelected = true
                searchPrograms.selectedFilter?.length = filters.filterBy!!
            }

            // Stops any running scroll before the adapter's contents change.
            rvClasses?.stopScroll()
            classesAdapter?.filter?.filter(searchText)
            filterAdapter?.notifyDataSetChanged()
            // Order matters: resetMenuHighlight paints the chip black, then updateMenuLabels sets
            // the final text and colour.
            resetMenuHighlight(filters)
            updateMenuLabels(filters)
        }
    }

    private inner class BackClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Unlike typing, clearing resets searchText and filters again at once, then empties the field.
     */
    private inner class SearchClearClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            ivSearchClear!!.visibility = View.INVISIBLE
            searchText = ""
            classesAdapter?.filter?.filter(searchText)
            edtSearch!!.text.clear()
        }
    }

    /**
     * Only the search action commits the text, trimmed: "  yin " becomes "yin". It then drops
     * focus and hides the keyboard. It returns true to consume that action and false for all
     * others, which are left to default handling.
     */
    private inner class SearchEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchText = edtSearch!!.text.toString().trim()
                classesAdapter?.filter?.filter(searchText)
                edtSearch!!.clearFocus()

                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(edtSearch.windowToken, 0)
                return true
            }
            return false
        }
    }

    /**
     * Only shows or hides the clear icon while typing; it never filters.
     */
    private inner class SearchTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            if (charSequence.toString().isEmpty()) {
                ivSearchClear.visibility = View.INVISIBLE
            } else {
                ivSearchClear.visibility = View.VISIBLE
            }
        }

        override fun afterTextChanged(editable: Editable?) {}
    }

    /**
     * Shows the "no classes" text in place of the list when the adapter reports no results, and
     * the reverse otherwise.
     */
    private inner class ClassesEmptyListener : SearchAdapter.EmptyStateListener {
        override fun onEmpty() {
            txtNoClasses?.visibility = View.VISIBLE
            rvClasses?.visibility = View.GONE
        }

        override fun onNotEmpty() {
            txtNoClasses?.visibility = View.GONE
            rvClasses?.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the program's detail page in fragContainerMain, passing callback on.
     */
    private inner class ProgramClickListener : ProgramCallback {
        override fun onProgramSelected(program: Program) {
            var fragmentProgramDetails = ProgramDetailsFragment()
            fragmentProgramDetails.setProgram(program, callback)
            AppHelper.replaceFragment(baseActivity.supportFragmentManager, fragmentProgramDetails, R.id.fragContainerMain)
        }
    }

    /**
     * Orders entries by filterBy, with null first. The === check returns 0 for the same reference
     * or two nulls. String compareTo is case-sensitive, so "anna" sorts after "Ben". Any element
     * that is not a Filters fails at the cast.
     */
    class FilterByComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val s1 = (o1 as Filters?)?.filterBy
            val s2 = (o2 as Filters?)?.filterBy
            return if (s1 === s2) 0
            else if (s1 == null) -1
            else if (s2 == null) 1
            else s1.compareTo(s2)
        }
    }

}
