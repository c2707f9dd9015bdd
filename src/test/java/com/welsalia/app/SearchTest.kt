/*
 * Drives the search page of the main activity under Robolectric against a BackendServer that setUp
 * starts and tearDown stops. Each test first calls openSearch, which launches ActMain through
 * Browse, opens the Yoga category and presses its search button, then works on the returned page
 * view. On that page, search types words and fires the keyboard action, choose picks a filter
 * entry by its label, and assertResults polls the result list. Filtering is asynchronous, so every
 * check of the rows goes through assertResults rather than reading the list once.
 */
package com.welsalia.app

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.Browse.item
import com.welsalia.app.Browse.openCategory
import com.welsalia.app.Browse.text
import com.welsalia.app.Browse.texts
import com.welsalia.app.Browse.top
import com.welsalia.app.activities.ActMain
import com.welsalia.app.adapters.SearchAdapter
import com.welsalia.app.category.ProgramCategoryFragment
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.fragments.SearchFragment
import com.welsalia.app.frameworks.Program
import com.welsalia.app.frameworks.SearchPrograms
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import stubs.server.BackendServer

/** Search from a category's search button. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Replaced in every setUp, so each test talks to a server of its own.
     */
    private lateinit var server: BackendServer
    /**
     * Handed to Browse.start; tearDown pauses, stops and destroys every controller in it.
     */
    private val controllers = ArrayList<ActivityController<ActMain>>()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        // Marks the first-run email screen as seen, so the launch reaches the main screen instead
        // of ActEmailCollection (see StartupTest).
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
    }

    @After
    fun tearDown() {
        // Runs before server.stop, so the activities end while their server is still up.
        controllers.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** Starts the app and opens search from the Yoga page's search button. */
    private fun openSearch(): Pair<ActMain, View> {
        val main = Browse.start(controllers)
        // The category's search button swaps a SearchFragment into containerCategory, which may
        // take a turn of the main loop, hence the wait.
        openCategory(main, "Yoga").findViewById<View>(R.id.searchButton).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is SearchFragment }
        // The view is read after the wait, from the fragment now on top, so later lookups reach
        // the search page and not the category page.
        return main to top(main, R.id.containerCategory)!!.requireView()
    }

    /** Submits the words as the keyboard's search key does. */
    private fun search(page: View, words: String) {
        page.findViewById<EditText>(R.id.edtSearch).setText(words)
        // The text is set first, so the IME_ACTION_SEARCH action submits these words.
        page.findViewById<EditText>(R.id.edtSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Opens a menu and taps the entry with that label. */
    private fun choose(page: View, menu: Int, label: String) {
        page.findViewById<View>(menu).performClick()
        // One rvFilters list serves every menu and holds the entries of whichever menu was clicked
        // last.
        val entries = page.findViewById<RecyclerView>(R.id.rvFilters)
        // The entry is found by its label's position among the tvFilter texts; a label missing
        // from the menu gives -1, and that index goes to item.
        item(entries, texts(entries, R.id.tvFilter).indexOf(label)).performClick()
    }

    /** The result rows' titles (a class's for class rows of a program), once filtering has given them. */
    private fun assertResults(page: View, expected: List<String>) {
        val list = page.findViewById<RecyclerView>(R.id.rvClasses)
        // A list that is not VISIBLE counts as no rows, so a page with no match (list hidden,
        // message shown) equals emptyList().
        fun shown() = if (list.visibility == View.VISIBLE) texts(list, R.id.txtProgramSubTitle) else emptyList()
        try {
            // Polls for up to 5000 ms for exactly these titles in this order; on a timeout,
            // assertEquals reruns the comparison so the failure shows both lists.
            TestSupport.waitUntil(5000) { shown() == expected }
        } catch (e: AssertionError) {
            assertEquals(expected, shown())
        }
    }

    @Test
    fun searchFindsProgramsByWordsAndMenusAndOpensOne() {
        val (main, page) = openSearch()
        // Before any search: the programs of "All Programs" and "All Individual Classes".
        assertResults(page, listOf("Vinyasa Foundations", "Yin for Deep Rest", "Ashtanga Primary Series", "Hatha Basics",
            "Morning Meditation", "Power Barre", "Yoga for Better Sleep", "Breathwork Reset"))

        // Surrounding spaces and lower case still match: the five Yoga-category programs stay, and
        // Morning Meditation, Power Barre and Breathwork Reset drop out.
        search(page, "  yoga ")
        assertResults(page, listOf("Vinyasa Foundations", "Yin for Deep Rest", "Ashtanga Primary Series", "Hatha Basics",
            "Yoga for Better Sleep"))
        // Menus combine with the words: of the five yoga matches, only Yin for Deep Rest is
        // Intermediate.
        choose(page, R.id.lnlLevel, "Intermediate")
        assertEquals("Intermediate", text(page, R.id.txtLevel))
        assertEquals(View.GONE, page.findViewById<View>(R.id.lnlFilter).visibility)
        assertResults(page, listOf("Yin for Deep Rest"))

        // Clearing the words keeps the Intermediate level, so the rows widen to every Intermediate
        // program: Yin for Deep Rest and Power Barre.
        page.findViewById<View>(R.id.ivSearchClear).performClick()
        assertResults(page, listOf("Yin for Deep Rest", "Power Barre"))
        // Row 1 is Power Barre; its details open in fragContainerMain, not in containerCategory.
        item(page.findViewById(R.id.rvClasses), 1).performClick()
        TestSupport.waitUntil { top(main, R.id.fragContainerMain) is ProgramDetailsFragment }
        assertEquals("Power Barre", text(top(main, R.id.fragContainerMain)!!.requireView(), R.id.tvProgramTitle))
    }

    @Test
    fun noMatchShowsTheMessageAndBackLeavesSearchForTheCategoryPage() {
        val (main, page) = openSearch()
        // No program or class has all of these words.
        search(page, "nothing like this")
        assertResults(page, emptyList())
        // With no rows, the list is hidden and txtNoClasses takes its place.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.txtNoClasses).visibility)

        // Back leaves the search page for the Yoga category page it was opened from.
        page.findViewById<View>(R.id.ivBack).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is ProgramCategoryFragment }
        assertEquals("Yoga", text(top(main, R.id.containerCategory)!!.requireView(), R.id.categoryTitle))
    }

    // The filter rules.

    @Test
    fun wordsMustAllMatchSomeFieldOfTheProgramOrClass() {
        val (_, page) = openSearch()
        // Instructor and level, title and class title, description words.
        search(page, "devi advanced")
        // Every word has to match somewhere, so a program matching only "devi" or only "advanced"
        // drops out.
        assertResults(page, listOf("Ashtanga Primary Series"))
        search(page, "vinyasa hip")
        assertResults(page, listOf("Vinyasa Foundations"))
        // Case is ignored: "DEVI" finds the same instructor that "devi" does.
        search(page, "DEVI breathing")
        assertResults(page, listOf("Ashtanga Primary Series", "Breathwork Reset"))
    }

    @Test
    fun menusNarrowByTypeLevelInstructorAndLength() {
        val (_, page) = openSearch()
        // The shared menu list, read directly to check the order of the instructor entries.
        val menu = page.findViewById<RecyclerView>(R.id.rvFilters)
        // "All Yoga" is the Yoga category; a style is a word; another type is a category.
        choose(page, R.id.lnlType, "All Yoga")
        assertResults(page, listOf("Vinyasa Foundations", "Yin for Deep Rest", "Ashtanga Primary Series", "Hatha Basics",
            "Yoga for Better Sleep"))
        // A style entry acts as a search word, and the chosen entry replaces the Type label.
        choose(page, R.id.lnlType, "Yin")
        assertEquals("Yin", text(page, R.id.txtType))
        assertResults(page, listOf("Yin for Deep Rest"))
        choose(page, R.id.lnlType, "Meditation")
        assertResults(page, listOf("Morning Meditation", "Breathwork Reset"))
        // The catch-all entry puts the Type label back.
        choose(page, R.id.lnlType, "All Types")
        assertEquals("Type", text(page, R.id.txtType))

        // Instructors: sorted, after the catch-all.
        page.findViewById<View>(R.id.lnlInstructor).performClick()
        // The catch-all comes first, then the instructors in alphabetical order.
        assertEquals(listOf("All Instructors", "Ana Sol", "Devi Rao", "Lena Park", "Maya Lind", "Tomas Reyes"), texts(menu, R.id.tvFilter))
        choose(page, R.id.lnlInstructor, "Ana Sol")
        assertResults(page, listOf("Morning Meditation", "Yoga for Better Sleep"))
        // Reset, so the length checks below see every instructor.
        choose(page, R.id.lnlInstructor, "All Instructors")

        // A length gives one row per class of at most that length, leaving out previews and
        // introductions; "60+" the classes of an hour or more.
        choose(page, R.id.lnlLength, "15 min or less")
        // With a length chosen, the rows are class titles such as Gentle Start, not program
        // titles.
        assertResults(page, listOf("Gentle Start", "Morning Meditation", "Breathwork Reset"))
        choose(page, R.id.lnlLength, "60+ min")
        assertResults(page, listOf("Long Evening Yin"))
        // Filters stack: no class of 60 minutes or more is Beginner level, so nothing is left.
        choose(page, R.id.lnlLevel, "Beginner")
        assertResults(page, emptyList())
    }

    @Test
    fun rowsChangeOnlyWhenTheFilterPassIsPublished() {
        val (main, page) = openSearch()
        val list = page.findViewById<RecyclerView>(R.id.rvClasses)
        // The adapter's android.widget.Filter; its two protected steps are called by reflection so
        // each can be checked on its own.
        val filter = (list.adapter as SearchAdapter).filter
        // Android runs the pass on a worker thread, then publishes its result on the main thread.
        val words = from(CharSequence::class.java, "nothing like this")
        // performFiltering computes the matches but leaves the shown rows alone.
        val result = ReflectionHelpers.callInstanceMethod<Any>(filter, "performFiltering", words)
        // Still the eight unfiltered rows.
        assertEquals(8, list.adapter!!.itemCount)
        // publishResults is the step that replaces the adapter's rows: zero after it.
        ReflectionHelpers.callInstanceMethod<Any>(filter, "publishResults", words, from(result.javaClass, result))
        assertEquals(0, list.adapter!!.itemCount)

        // A program of no classes, as listed before any search.
        val adapter = SearchAdapter(main, SearchPrograms(programsList = arrayListOf(Program(programTitle = "No Classes"))))
        adapter.onBindViewHolder(adapter.onCreateViewHolder(list, 0), 0)
    }
}
