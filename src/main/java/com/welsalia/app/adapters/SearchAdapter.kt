/*
 * Backs a search result list that has two row modes, and filters it by search text and by selected
 * options. When the selected length is anything but "All Times", each row is a class paired with
 * its program; otherwise each row is a program. The filter's worker step narrows the class list by
 * search words. applyFilters then narrows it by type, level, instructor and length, and rebuilds
 * the program list from the classes that remain, keeping one program per programID. publishResults
 * swaps the results into the shown lists on the main thread and redraws, while every count and
 * bind reads the row mode again from selectedFilter.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.welsalia.app.R
import com.welsalia.app.billing.ProgramCallback
import com.welsalia.app.frameworks.ClassAndProgram
import com.welsalia.app.frameworks.Program
import com.welsalia.app.frameworks.SearchPrograms
import com.welsalia.app.helper.AppHelper
import java.util.Locale

/**
 * The working lists start as the same list objects held by searchPrograms. Each filter step here
 * builds a new ArrayList rather than changing a list in place.
 */
class SearchAdapter(
    private val activity: Activity,
    private val searchPrograms: SearchPrograms?
): RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * The working program result. applyFilters overwrites it with the deduplicated programs of the
     * remaining classes, and performFiltering passes it on to publishResults.
     */
    private var programs: ArrayList<Program>? = searchPrograms?.programsList
    /**
     * performFiltering resets this to one program per remaining class, with duplicates, before
     * they are deduplicated.
     */
    private var allPrograms: ArrayList<Program>? = searchPrograms?.programsList
    /**
     * The working class list. performFiltering restarts it from searchPrograms.classesList on each
     * run, so every query filters the full set and not the previous result.
     */
    private var classes: ArrayList<ClassAndProgram>? = searchPrograms?.classesList
    // The lists shown. Only publishResults replaces them, on the main thread, as it notifies.
    private var shownPrograms: ArrayList<Program>? = programs
    private var shownClasses: ArrayList<ClassAndProgram>? = classes
    /**
     * applyFilters sets this to whether a type other than "All Types" is selected.
     */
    private var typeFilterActive = false

    /**
     * Receives the Program behind a tapped row in both modes, so class mode hands over the parent
     * program.
     */
    var clickListener: ProgramCallback? = null
    /**
     * Told whether the list is empty, both when the count is read and after each filter result is
     * published.
     */
    var emptyStateListener: EmptyStateListener? = null

    /**
     * Both row modes use this holder and the cell_search layout; onBindViewHolder decides which
     * views show.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val heroImage: ImageView = itemView.findViewById<RoundedImageView>(R.id.imgHero)
        val titleText: TextView = itemView.findViewById(R.id.txtProgramTitle)
        val subtitleText: TextView = itemView.findViewById(R.id.txtProgramSubTitle)
        val typeText: TextView = itemView.findViewById(R.id.txtProgramType)
        val levelText: TextView = itemView.findViewById(R.id.txtLevels)
        val levelIcon: ImageView = itemView.findViewById(R.id.imgLevel)
        val typeIcon: ImageView = itemView.findViewById(R.id.imgProgramType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_search, parent, false)

        return ViewHolder(view)
    }

    /**
     * Returns the row count for the current mode and also reports empty or not empty to
     * emptyStateListener on each call. The mode test compares the selected length label with "All
     * Times", exactly as onBindViewHolder does, so the two tests must change together.
     */
    override fun getItemCount(): Int =
        if(this.searchPrograms?.selectedFilter?.length != "All Times"){
            if (shownClasses?.size == 0) emptyStateListener?.onEmpty() else emptyStateListener?.onNotEmpty()
            shownClasses!!.size
        }else{
            if (shownPrograms?.size == 0) emptyStateListener?.onEmpty() else emptyStateListener?.onNotEmpty()
            shownPrograms!!.size
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Class mode, where each row is one class shown with its program.
        if(this.searchPrograms?.selectedFilter?.length != "All Times"){
            val holder = holder as ViewHolder
            val eachClass = shownClasses!![position]
            var url = eachClass.eachProgram?.heroImageURL

            holder.levelText.text = eachClass.eachProgram?.level
            // Bundle programs show the class thumbnail, the program title and the class title
            // below it. Other programs keep the hero image, hide the title line and show the
            // program title as the subtitle.
            if (eachClass.eachProgram?.programTypeBundle == true){
                url = eachClass.eachClass?.classThumbnailURL
            }
            AppHelper.loadImage(url, holder.heroImage, false, true)
            if(eachClass.eachProgram?.programTypeBundle == false){
                holder.titleText.visibility = View.GONE
                holder.subtitleText.text = eachClass.eachProgram?.programTitle
            }else{
                holder.titleText.visibility = View.VISIBLE
                holder.titleText.text = eachClass.eachProgram?.programTitle
                holder.subtitleText.text = eachClass.eachClass?.classTitle
            }
            holder.typeIcon.setImageResource(R.drawable.ic_timer)
            // Class rows always show that class's length, so a classDuration of 20 reads "20 min".
            holder.typeText.text = "${eachClass.eachClass?.classDuration} min"

            // The !! requires the program's level to be non-null here.
            AppHelper.setLevelImage(activity, eachClass.eachProgram?.level!!, holder.levelIcon)

            holder.itemView.setOnClickListener {
                clickListener?.onProgramSelected(eachClass.eachProgram!!)
            }
        }else{
            // Program mode, where each row is one program.
            val holder = holder as ViewHolder
            val rootProgram = shownPrograms!![position]

            holder.levelText.text = rootProgram.level
            holder.titleText.text = rootProgram.programTitle
            AppHelper.loadImage(
                rootProgram.heroImageURL,
                holder.heroImage,
                true,
                false
            )
            // The title text set above stays hidden, so the program title shows only through the
            // subtitle.
            holder.titleText.visibility = View.GONE
            holder.subtitleText.text = rootProgram.programTitle
            AppHelper.setLevelImage(activity, rootProgram.level!!, holder.levelIcon)
            // Bundles show a class count, with numberOfClasses 8 followed directly by the classes_
            // string. Non-bundles show a timer icon with a duration.
            if (rootProgram.programTypeBundle) {
                holder.typeText.text = "${rootProgram.numberOfClasses}${activity.getString(R.string.classes_)}"
                holder.typeIcon.setImageResource(R.drawable.ic_play_white)
            }else{
                // Non-bundle programs show the duration of their first class, and none without one.
                holder.typeText.text = if (rootProgram.classes.isEmpty()) "" else AppHelper.formatDuration(rootProgram.classes[0].classDuration!!)
                holder.typeIcon.setImageResource(R.drawable.ic_timer)
            }
            holder.itemView.setOnClickListener {
                clickListener?.onProgramSelected(rootProgram)
            }
        }
    }

    /**
     * Each call builds a new Filter, and every run of it reads and writes the adapter's working
     * fields.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this on a worker thread. Both lists reach the UI through
             * `publishResults`.
             */
            protected override fun performFiltering(charSequence: CharSequence): FilterResults {
                classes = searchPrograms?.classesList
                // Lowercases with the default locale, trims, splits on single spaces and drops
                // empty pieces, so "  Hatha  flow " gives "hatha" and "flow". An empty query gives
                // no tokens and keeps every class.
                val searchArr = charSequence.toString().lowercase(Locale.getDefault()).trim().split(" ").filter { it.isNotEmpty() }

                // Loop through each token and apply as an "AND" filter
                for (token in searchArr) {
                    // A class stays only if every token appears in at least one of its fields. The
                    // program fields are required non-null by !!, while a null class title or
                    // description just counts as no match.
                    classes = ArrayList(classes!!.filter { item ->
                        item.eachProgram?.programTitle?.lowercase(Locale.getDefault())?.contains(token)!! ||
                        item.eachProgram?.programDescription?.lowercase(Locale.getDefault())?.contains(token)!! ||
                        item.eachProgram?.instructorName?.lowercase(Locale.getDefault())?.contains(token)!! ||
                        item.eachProgram?.category?.lowercase(Locale.getDefault())?.contains(token)!! ||
                        item.eachProgram?.level?.lowercase(Locale.getDefault())?.contains(token)!! ||
                        item.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains(token) == true ||
                        item.eachClass?.classDescription?.lowercase(Locale.getDefault())?.contains(token) == true
                    })
                }

                // Re-derive allPrograms from filtered classes, then filter its distinct programs
                allPrograms = ArrayList(classes!!.map { it.eachProgram!! })
                // Keeps the first program seen for each programID, in class order.
                val filteredPrograms = ArrayList<Program>().also { result ->
                    val seen = mutableSetOf<Long>()
                    for (p in allPrograms!!) {
                        if (seen.add(p.programID)) result.add(p)
                    }
                }

                // Overwrites both `classes` and `programs`. The returned value is the pair of lists
                // it leaves behind.
                applyFilters(filteredPrograms)
                val filterResults = FilterResults()
                // Both lists reach publishResults as one Pair, holding whatever applyFilters left
                // in classes and programs.
                filterResults.values = Pair(classes, programs)
                return filterResults
            }

            protected override fun publishResults(
                charSequence: CharSequence?,
                filterResults: FilterResults
            ) {
                // The cast matches the Pair that performFiltering built.
                val (filteredClasses, filteredPrograms) = filterResults.values as Pair<ArrayList<ClassAndProgram>?, ArrayList<Program>?>
                shownClasses = filteredClasses
                shownPrograms = filteredPrograms
                // Emptiness here is judged by the program list only. A null program list reports
                // not empty.
                if (shownPrograms != null && shownPrograms!!.isEmpty())
                    emptyStateListener?.onEmpty()
                else
                    emptyStateListener?.onNotEmpty()
                // A full redraw, since both lists and even the row mode may differ from the last
                // draw.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Reads the number before the first space of the length label, and null or "All Times" gives
     * 3000. In a three-character number "0+" becomes "1", so "60+ min" gives "60+" and then 61,
     * while "30 min" gives 30. A first word that is not a number throws NumberFormatException.
     */
    private fun parseMaxDuration(length: String?): Int =
        length?.takeIf { it != "All Times" }?.split(" ")?.get(0)?.let {
            if (it.length == 3) it.replace("0+", "1").toInt() else it.toInt()
        } ?: 3000

    /**
     * Runs after the word search and narrows classes by type, then level, then instructor, then
     * length, each step working on the previous result. classes must already be set, as each !!
     * requires, and the method ends by rebuilding programs from the final classes only.
     */
    private fun applyFilters(initialPrograms: ArrayList<Program>) {
        // "All Yoga" is turned into "Yoga" so it takes the Yoga branch; the elvis only repeats the
        // type when it is null.
        val searchType = searchPrograms?.selectedFilter?.type
            ?.let { if (it == "All Yoga") "Yoga" else it }
            ?: searchPrograms?.selectedFilter?.type
        typeFilterActive = searchType != "All Types"
        val searchLevel = searchPrograms?.selectedFilter?.level
        val searchInstructor = if (searchPrograms?.selectedFilter?.instructor != "All Instructors")
            searchPrograms?.selectedFilter?.instructor else "All Instructors"
        val searchLength = if (searchPrograms?.selectedFilter?.length != "All Times")
            searchPrograms?.selectedFilter?.length else "All Times"

        var filterList = if (typeFilterActive) {
            if (searchType == "Yoga") {
                // Yoga matches as a case-sensitive substring of the program category, for classes
                // and programs alike.
                classes = ArrayList(classes!!.filter { it.eachProgram?.category!!.contains(searchType!!) })
                ArrayList(initialPrograms.filter { it.category!!.contains(searchType!!) })
            } else if (searchType == "Buti" || searchType == "Hatha" || searchType == "Ashtanga" || searchType == "Yin" || searchType == "Vinyasa") {
                // These styles are searched like a query word across program and class fields, so
                // "Yin" becomes "yin".
                val charString = searchType.toString().lowercase(Locale.getDefault())

                classes = ArrayList(classes!!.filter { item ->
                    item.eachProgram?.programTitle?.lowercase(Locale.getDefault())?.contains(charString)!! ||
                    item.eachProgram?.programDescription?.lowercase(Locale.getDefault())?.contains(charString)!! ||
                    item.eachProgram?.instructorName?.lowercase(Locale.getDefault())?.contains(charString)!! ||
                    item.eachProgram?.category?.lowercase(Locale.getDefault())?.contains(charString)!! ||
                    item.eachProgram?.level?.lowercase(Locale.getDefault())?.contains(charString)!! ||
                    item.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains(charString) == true ||
                    item.eachClass?.classDescription?.lowercase(Locale.getDefault())?.contains(charString) == true
                })

                val filteredProgramsFromClasses = ArrayList(classes!!.map { it.eachProgram!! })
                // Deduplicates by programID, first seen wins, as in performFiltering.
                ArrayList<Program>().also { result ->
                    val seen = mutableSetOf<Long>()
                    for (p in filteredProgramsFromClasses) {
                        if (seen.add(p.programID)) result.add(p)
                    }
                }
            } else {
                // Any other type is a case-sensitive substring of the program category.
                classes = ArrayList(classes!!.filter { it.eachProgram?.category!!.contains(searchType.toString()) })
                ArrayList(initialPrograms.filter { it.category!!.contains(searchType.toString()) })
            }
        } else {
            initialPrograms
        }

        // Level is a case-sensitive substring match on the program's level.
        if (searchLevel != "All Levels") {
            filterList = ArrayList(filterList.filter { it.level!!.contains(searchLevel.toString()) })
            classes = ArrayList(classes!!.filter { it.eachProgram?.level!!.contains(searchLevel.toString()) })
        }

        if (searchInstructor != "All Instructors") {
            filterList.filter { it.level!!.contains(searchInstructor.toString()) }
            // Instructor is a case-sensitive substring match on the program's instructorName.
            classes = ArrayList(classes!!.filter { it.eachProgram?.instructorName!!.contains(searchInstructor.toString()) })
        }

        if (searchLength != "All Times") {
            val maxLength = parseMaxDuration(searchLength)
            // Buckets by the parsed maximum. Maximums of 15, 30, 45 and 60 keep classes at or
            // under that many, so "45 min" keeps durations up to 45, and anything above 60 keeps
            // classes of 60 or more. Every bucket also drops free previews and titles containing
            // "introduction", "what to expect" or "how to".
            if (maxLength <= 15) {
                classes = ArrayList(classes!!.filter {
                    it.eachClass?.classDuration!! <= 15 && !it.eachClass?.freePreview!!
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("introduction") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("what to expect") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("how to") ?: false)
                })
            } else if (maxLength <= 30) {
                classes = ArrayList(classes!!.filter {
                    it.eachClass?.classDuration!! <= 30 && !it.eachClass?.freePreview!!
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("introduction") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("what to expect") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("how to") ?: false)
                })
            } else if (maxLength <= 45) {
                classes = ArrayList(classes!!.filter {
                    it.eachClass?.classDuration!! <= 45 && !it.eachClass?.freePreview!!
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("introduction") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("what to expect") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("how to") ?: false)
                })
            } else if (maxLength <= 60) {
                classes = ArrayList(classes!!.filter {
                    it.eachClass?.classDuration!! <= 60 && !it.eachClass?.freePreview!!
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("introduction") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("what to expect") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("how to") ?: false)
                })
            } else if (maxLength >= 60) {
                classes = ArrayList(classes!!.filter {
                    it.eachClass?.classDuration!! >= 60 && !it.eachClass?.freePreview!!
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("introduction") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("what to expect") ?: false)
                            && !(it.eachClass?.classTitle?.lowercase(Locale.getDefault())?.contains("how to") ?: false)
                })
            }
        }

        // Rebuild programs from filtered classes
        val filteredProgramsFromClasses = ArrayList(classes!!.map { it.eachProgram!! })
        // Keeps one program per programID, first seen wins, in class order, so programs follows
        // the order of the remaining classes.
        val deduped = ArrayList<Program>()
        val seenIds = mutableSetOf<Long>()
        for (p in filteredProgramsFromClasses) {
            if (seenIds.add(p.programID)) deduped.add(p)
        }
        programs = deduped
    }

    /**
     * The adapter calls these from getItemCount and publishResults to report whether the shown
     * list is empty.
     */
    interface EmptyStateListener {
        fun onEmpty()
        fun onNotEmpty()
    }
}
