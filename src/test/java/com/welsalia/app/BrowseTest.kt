/*
 * Drives the main activity under Robolectric against a stub backend and checks the browse screens:
 * the home tabs, the category rows and their carousels, a category's program list, the user's
 * category list and a program's page. It also checks the rules those screens follow for free,
 * premium and completed content. Each test starts a fresh backend and launches ActMain through
 * Browse.start, which records the controller so tearDown can destroy every launched activity
 * before the backend stops. Most checks find the fragment on top of a container, scroll a
 * RecyclerView position into view and read its texts, waiting on the main looper because lists
 * bind and fragments commit asynchronously. Expected data comes from catalogue(), the catalogue
 * JSON the app itself stored in preferences.
 */
package com.welsalia.app

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActMain
import com.welsalia.app.adapters.CategoryAdapter
import com.welsalia.app.adapters.FragmentListPagerAdapter
import com.welsalia.app.adapters.ProgramAdapter
import com.welsalia.app.category.CategoryMainFragment
import com.welsalia.app.category.ProgramCategoryFragment
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.fragments.DownloadFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.fragments.MyCategoryFragment
import com.welsalia.app.fragments.SearchFragment
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.profile.ProfileFragment
import com.welsalia.app.Browse.catalogue
import com.welsalia.app.Browse.item
import com.welsalia.app.Browse.openCategory
import com.welsalia.app.Browse.row
import com.welsalia.app.Browse.rows
import com.welsalia.app.Browse.text
import com.welsalia.app.Browse.texts
import com.welsalia.app.Browse.top
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.BackendServer

/** The home tabs, the category rows, a category's programs, my categories, a program's page. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    /**
     * Started fresh for each test in setUp and stopped last in tearDown, once the activities are
     * gone.
     */
    private lateinit var server: BackendServer
    /**
     * Every activity launched in a test, second launches included, so tearDown can take each one
     * through pause, stop and destroy.
     */
    private val controllers = ArrayList<ActivityController<ActMain>>()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        // Stored before any activity launches, so every launch in the test reads it.
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
    }

    @After
    fun tearDown() {
        // The activities are destroyed before the backend stops, so no screen is left waiting on
        // it.
        controllers.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    private fun start() = Browse.start(controllers)

    /**
     * The cell at a position in the horizontal carousel that a category row holds in rcvCategory.
     */
    private fun cell(row: View, position: Int) = item(row.findViewById(R.id.rcvCategory), position)

    /**
     * A cell click commits the program page asynchronously, so this waits until it tops the main
     * container before returning its view.
     */
    private fun programPage(main: ActMain): View {
        TestSupport.waitUntil { top(main, R.id.fragContainerMain) is ProgramDetailsFragment }
        return top(main, R.id.fragContainerMain)!!.requireView()
    }

    /** Opens a catalogue program's page straight, as the rows do. */
    private fun open(main: ActMain, title: String): View {
        // Looks the program up in the stored catalogue by title; a title not found there makes
        // first throw NoSuchElementException.
        val program = catalogue().categories.flatMap { it.programs }.first { it.programTitle == title }
        val page = ProgramDetailsFragment().apply { setProgram(program) }
        // Adds the page onto the main container the way the rows do, then waits until its view has
        // been created.
        AppHelper.addFragment(main.supportFragmentManager, page, R.id.fragContainerMain)
        TestSupport.waitUntil { page.view != null }
        return page.requireView()
    }

    /**
     * One flag per class row of a program page, true where the lock icon is visible; each row is
     * scrolled into view before it is read.
     */
    private fun locks(page: View) = page.findViewById<RecyclerView>(R.id.rvClasses).let { list ->
        (0 until list.adapter!!.itemCount).map { item(list, it).findViewById<View>(R.id.ivLock).visibility == View.VISIBLE }
    }

    /**
     * Each tab click must set the pager page and swap all three icons: the chosen tab gets its
     * blue or selected icon, the others their plain or gray one.
     */
    @Test
    fun homeTabsMoveThePagerAndSwapTheIcons() {
        val main = start()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val pages = pager.adapter as FragmentListPagerAdapter
        // The pager holds exactly these three pages in this order, so tab positions 0, 1 and 2 map
        // to them.
        assertEquals(listOf(CategoryMainFragment::class, ProfileFragment::class, DownloadFragment::class),
            (0 until pages.count).map { pages.getItem(it)::class })

        // Icons are compared by constantState: each getDrawable call gives a new Drawable, but
        // drawables of the same resource share that state.
        fun icons() = listOf(R.id.imgPlay, R.id.imgUser, R.id.imgDownload)
            .map { main.findViewById<ImageView>(it).drawable.constantState }
        fun drawables(vararg ids: Int) = ids.map { main.getDrawable(it)!!.constantState }
        main.findViewById<View>(R.id.lnrUser).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(drawables(R.drawable.ic_play_gray, R.drawable.ic_user_blue, R.drawable.ic_tab_download), icons())
        main.findViewById<View>(R.id.lnrDownload).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(drawables(R.drawable.ic_play_gray, R.drawable.ic_user, R.drawable.ic_tab_download_selected), icons())
        main.findViewById<View>(R.id.lnrPlay).performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(drawables(R.drawable.ic_play, R.drawable.ic_user, R.drawable.ic_tab_download), icons())
    }

    /**
     * Besides the rows, checks the physician dialog shown at the first launch and that a later
     * launch does not show it again.
     */
    @Test
    fun categoryRowsShowTheCatalogueAndOpenCategoriesAndPrograms() {
        val main = start()
        // Kept so that, after the relaunch at the end, it can be compared by identity with the
        // latest dialog.
        val physician = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.physician_message), shadowOf(physician).message.toString())

        val names = listOf("Free For All", "New Releases", "Yoga", "Meditation", "All Programs", "All Individual Classes")
        // Row positions 0 to 5 must carry these titles in this order; item scrolls each into view
        // before it is read.
        assertEquals(names, names.indices.map { text(item(rows(main), it), R.id.txtCategoryTitle) })
        // The last row: the trees planted, as the server counts them.
        TestSupport.waitUntil { Prefs.getString("TOTAL_TREE_PLANTED", "") != "" }
        // The tree row sits right after the six category rows, at position 6.
        assertEquals(server.totalTrees.toString(), text(item(rows(main), names.size), R.id.txtTotalTreePlanted))

        // The first row's cells are the free ones; New Releases has eight programs: seven, then the arrow.
        assertEquals(View.VISIBLE, cell(row(main, "Free For All"), 0).findViewById<View>(R.id.lblFree).visibility)
        val newReleases = row(main, "New Releases")
        assertEquals("Breathwork Reset", text(cell(newReleases, 0), R.id.txtTitle))
        // Positions 0 to 6 are programs and position 7 is the arrow, as the carousel test below
        // shows for any count above seven.
        assertEquals(8, newReleases.findViewById<RecyclerView>(R.id.rcvCategory).adapter!!.itemCount)
        // Position 7 is the arrow, which opens the whole category rather than a program.
        cell(newReleases, 7).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is ProgramCategoryFragment }
        val category = top(main, R.id.containerCategory)!!.requireView()
        assertEquals("New Releases", text(category, R.id.categoryTitle))
        // The category page lists all eight programs, where the row showed only seven.
        assertEquals(8, category.findViewById<RecyclerView>(R.id.programsList).adapter!!.itemCount)
        category.findViewById<View>(R.id.backButton).performClick()
        // Back pops the category page and leaves the category container empty.
        TestSupport.waitUntil { top(main, R.id.containerCategory) == null }

        // A row header opens its category, a cell its program.
        val yoga = openCategory(main, "Yoga")
        assertEquals("Yoga", text(yoga, R.id.categoryTitle))
        yoga.findViewById<View>(R.id.backButton).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) == null }
        // Meditation's second program is the same one that heads New Releases, so the page title
        // must match it.
        cell(row(main, "Meditation"), 1).performClick()
        assertEquals("Breathwork Reset", text(programPage(main), R.id.tvProgramTitle))

        // The physician message shows once per install.
        start()
        // assertSame holds only if the relaunch created no newer dialog.
        assertSame(physician, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun categoryPageListsItsProgramsSearchesAndGoesBack() {
        val main = start()
        var page = openCategory(main, "Meditation")
        assertEquals("Meditation", text(page, R.id.categoryTitle))
        // Titles are read position by position across the whole adapter, not just the rows on
        // screen.
        assertEquals(listOf("Morning Meditation", "Breathwork Reset"), texts(page.findViewById(R.id.programsList), R.id.tvProgramTitle))

        // Search opens above the category page in the same container, so its back arrow returns to
        // that page and not to home.
        page.findViewById<View>(R.id.searchButton).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is SearchFragment }
        top(main, R.id.containerCategory)!!.requireView().findViewById<View>(R.id.ivBack).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is ProgramCategoryFragment }
        top(main, R.id.containerCategory)!!.requireView().findViewById<View>(R.id.backButton).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) == null }

        page = openCategory(main, "Meditation")
        item(page.findViewById(R.id.programsList), 1).performClick()
        assertEquals("Breathwork Reset", text(programPage(main), R.id.tvProgramTitle))
        // The program page replaced the home screen; back, it is made again with its three pages
        // and one category list.
        main.onBackPressedDispatcher.onBackPressed()
        // Back pops the program page, and the home fragment must be rebuilt on the main container.
        TestSupport.waitUntil { top(main, R.id.fragContainerMain) is HomeFragment }
        assertEquals(3, main.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // The first child of the rebuilt home is the category page; its own children are counted
        // below, so a rebuild must not stack a second list.
        val categoryMain = (top(main, R.id.fragContainerMain) as HomeFragment).childFragmentManager.fragments[0]
        assertEquals(1, categoryMain.childFragmentManager.fragments.size)
    }

    /**
     * A page already on screen must rebind to whatever list and title updateData passes, and its
     * clicks must then open programs from the new list.
     */
    @Test
    fun categoryPageShownTakesANewListForItsRowsAndClicks() {
        val main = start()
        val page = openCategory(main, "Meditation")
        val yoga = catalogue().categories.first { it.name == "Yoga" }.programs
        (top(main, R.id.containerCategory) as ProgramCategoryFragment).updateData(yoga, "Yoga", null)
        // The page view read before the update now lists Yoga's titles, so the adapter was updated
        // in place.
        assertEquals(yoga.map { it.programTitle }, texts(page.findViewById(R.id.programsList), R.id.tvProgramTitle))
        item(page.findViewById(R.id.programsList), 1).performClick()
        assertEquals(yoga[1].programTitle, text(programPage(main), R.id.tvProgramTitle))
    }

    @Test
    fun myCategoriesListsTheCategoriesAndOpensOne() {
        val main = start()
        // imgCategories opens the user's category list above home, in the category container.
        main.findViewById<View>(R.id.imgCategories).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is MyCategoryFragment }
        val mine = top(main, R.id.containerCategory)!!.requireView()
        val list = mine.findViewById<RecyclerView>(R.id.rcvMyCategory)
        // Every category of the stored catalogue is listed, in catalogue order.
        assertEquals(catalogue().categories.map { it.name }, texts(list, R.id.txtCategoryName))

        // Position 2 is the third catalogue category, Yoga, which the page then shows with its
        // five programs.
        item(list, 2).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is ProgramCategoryFragment }
        val category = top(main, R.id.containerCategory)!!.requireView()
        assertEquals("Yoga", text(category, R.id.categoryTitle))
        assertEquals(5, category.findViewById<RecyclerView>(R.id.programsList).adapter!!.itemCount)
        category.findViewById<View>(R.id.backButton).performClick()
        // Back from the category page returns to the list, and a second back on the list closes
        // it.
        TestSupport.waitUntil { top(main, R.id.containerCategory) is MyCategoryFragment }
        mine.findViewById<View>(R.id.backButton).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) == null }
    }

    @Test
    fun programPageShowsTheProgramAndItsClasses() {
        // Stored before launch so the class list can mark that class as done; the assertion below
        // shows it is the third class.
        Prefs.putString("COMPLETED_CLASSES", Gson().toJson(listOf("10102")))
        val main = start()
        cell(row(main, "Yoga"), 0).performClick()
        val page = programPage(main)
        assertEquals("Vinyasa Foundations", text(page, R.id.tvProgramTitle))
        // The instructor line carries a "WITH" prefix.
        assertEquals("WITH Maya Lind", text(page, R.id.tvInstructorName))
        assertEquals("Beginner", text(page, R.id.tvLevel))
        // The Beginner level shows the level1 drawable, compared by constantState as the tab icons
        // are.
        assertEquals(main.getDrawable(R.drawable.level1)!!.constantState,
            page.findViewById<ImageView>(R.id.ivLevel).drawable.constantState)
        // 3 + 20 + 25 + 30 = 78 min of classes, shown as 1hr 18min after the count of four
        // classes.
        assertEquals("4 classes | 1hr 18min", text(page, R.id.tvClassCount))
        assertEquals("Take This Program", text(page, R.id.tvTakeProgram))
        // The premium badge shows, as no membership is stored in this test.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ivPremium).visibility)
        // Category position 2 is Yoga, whose first program is the one on this page, so its
        // descriptions must match the stored catalogue.
        val program = catalogue().categories[2].programs[0]
        assertEquals(program.programDescription, text(page, R.id.tvProgramDescription))
        assertEquals(program.instructorDescription, text(page, R.id.tvInstructorDescription))

        val classes = page.findViewById<RecyclerView>(R.id.rvClasses)
        assertEquals(listOf("What to Expect", "Sun Salutations", "Standing Flow", "Hip Openers"), texts(classes, R.id.tvTitle))
        assertEquals(listOf("3min", "20min", "25min", "30min"), texts(classes, R.id.tvDuration))
        // Only the third row, the class stored as completed, shows the completed mark.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE),
            (0 until 4).map { item(classes, it).findViewById<View>(R.id.viewCompleted).visibility })

        // A program of one class: the singular, no class list, "take this class".
        val single = open(main, "Morning Meditation")
        assertEquals("Morning Meditation", text(single, R.id.tvProgramTitle))
        assertEquals("1 class | 10min", text(single, R.id.tvClassCount))
        assertEquals("Take This Class", text(single, R.id.tvTakeProgram))
        assertEquals(View.GONE, single.findViewById<View>(R.id.rvClasses).visibility)
    }

    // The rules that browsing rests on.

    @Test
    fun carouselShowsSevenProgramsThenTheArrowAndTheFirstCategoryIsFree() {
        // The adapters below are built directly; the launched activity serves only as their
        // Context.
        val main = start()
        val parent = FrameLayout(main)
        fun programs(n: Int) = ArrayList((1..n).map { Program() })
        // Pairs of program count and expected item count: up to seven the count is kept, and from
        // eight on it stays at eight, seven programs plus the arrow, so 12 gives 8.
        for ((n, count) in listOf(3 to 3, 7 to 7, 8 to 8, 12 to 8)) {
            assertEquals(count, ProgramAdapter(main, programs(n), 1).itemCount)
        }
        // Creates one holder per position from the view type the adapter reports there and names
        // its class; the last argument is the category's position.
        fun holders(category: Int) = ProgramAdapter(main, programs(12), category).let { adapter ->
            (0 until adapter.itemCount).map { adapter.onCreateViewHolder(parent, adapter.getItemViewType(it))::class.simpleName }
        }
        // Category position 0 takes free cells and position 3 paid cells, both ending with the
        // arrow.
        assertEquals(List(7) { "FreeCellHolder" } + "ArrowCellHolder", holders(0))
        assertEquals(List(7) { "NotFreeCellHolder" } + "ArrowCellHolder", holders(3))
    }

    @Test
    fun premiumMembersDoNotSeeTheFreeCategory() {
        // A member's stored state, as signing in leaves it.
        Prefs.putBoolean("isPremiumMember", true)
        Prefs.putString("MYCLASSES", "[]")
        val main = start()
        // The rows the adapter holds, with the tree row left out by its isPlanTree flag.
        val shown = (rows(main).adapter as CategoryAdapter).items.filter { !it.isPlanTree }.map { it.name }
        assertEquals(listOf("New Releases", "Yoga", "Meditation", "All Programs", "All Individual Classes"), shown)
        // The stored catalogue keeps it; the first row now shown still takes the free cells, without the label.
        assertTrue(catalogue().categories.any { it.name == "Free For All" })
        // For a member, New Releases is the first row shown; it takes the free cell layout, with
        // lblFree hidden and txtLevelsTop shown.
        val first = cell(row(main, "New Releases"), 0)
        assertEquals(View.GONE, first.findViewById<View>(R.id.lblFree).visibility)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.txtLevelsTop).visibility)
    }

    @Test
    fun treesRowFallsBackToTheCatalogueCounterWithoutTheServerTotal() {
        // The first launch stores the catalogue that the second launch below reads.
        start()
        // Offline with the stored catalogue: no total comes, so the catalogue's counter shows, formatted.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("baseUrl", "http://127.0.0.1:9/").commit()
        // With no stored total, the tree row has only the catalogue's counter to show.
        Prefs.remove("TOTAL_TREE_PLANTED")
        val main = start()
        // The tree row is the last adapter item, and the counter shows with a thousands separator.
        assertEquals("1,250", text(item(rows(main), rows(main).adapter!!.itemCount - 1), R.id.txtTotalTreePlanted))
    }

    @Test
    fun classesOfAPremiumProgramAreLockedForNonMembersButTheirPreview() {
        val main = start()
        // Ashtanga is premium, so only its first class, the preview, is open to a non-member;
        // Hatha Basics has no locked class at all.
        assertEquals(listOf(false, true, true), locks(open(main, "Ashtanga Primary Series")))
        assertEquals(listOf(false, false), locks(open(main, "Hatha Basics")))
        // The membership flag is read when a page is built, so a page opened after this shows the
        // member's view.
        Prefs.putBoolean("isPremiumMember", true)
        val member = open(main, "Ashtanga Primary Series")
        assertEquals(listOf(false, false, false), locks(member))
        // A member does not see the premium badge either.
        assertEquals(View.GONE, member.findViewById<View>(R.id.ivPremium).visibility)
    }

    @Test
    fun progressBarWidthIsTheCompletedShareOfTheClassesButPreviews() {
        val main = start()
        // The bar's width is a share of this screen width.
        val width = AppHelper.getScreenWidth(main)
        // Yin for Deep Rest: a 4 min preview, then 45, 50 and 65 min.
        Prefs.putString("COMPLETED_CLASSES", Gson().toJson(listOf("10200", "10202")))
        val bar = open(main, "Yin for Deep Rest").findViewById<View>(R.id.completedProgress)
        assertEquals(View.VISIBLE, bar.visibility)
        // The preview is left out: 45 + 50 + 65 = 160 min, of which the 50 min class is done, so
        // the width is 50 × width / 160; on a 480 px screen that is 150 px.
        assertEquals(50 * width / 160, bar.layoutParams.width)
        Prefs.putString("COMPLETED_CLASSES", Gson().toJson(listOf("10200")))
        // With only the preview completed the share is zero, and the bar is hidden.
        assertEquals(View.GONE, open(main, "Yin for Deep Rest").findViewById<View>(R.id.completedProgress).visibility)
    }
}

/** The steps both browse tests (this and SearchTest) take: start, scroll a list, find the page shown. */
internal object Browse {

    /** Starts the launcher and waits for the category rows. */
    fun start(controllers: MutableList<ActivityController<ActMain>>): ActMain {
        // setup() runs create, start and resume and makes the activity visible; the controller is
        // recorded before the wait, so tearDown reaches it even if the wait fails.
        val controller = Robolectric.buildActivity(ActMain::class.java).setup()
        controllers.add(controller)
        val main = controller.get()
        // Rows bind only once the catalogue has arrived, so the launch counts as done when
        // rvCategories has a child; a view not yet created counts as zero.
        TestSupport.waitUntil { (main.findViewById<RecyclerView>(R.id.rvCategories)?.childCount ?: 0) > 0 }
        return main
    }

    /** The view at the position of a list, scrolled into sight. */
    fun item(list: RecyclerView, position: Int): View {
        // Scrolling only requests a layout, and the holder exists once the main looper has run it,
        // hence the wait.
        list.scrollToPosition(position)
        TestSupport.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads one TextView from every adapter position in turn, scrolling each into view, so lists
     * longer than the screen are read whole.
     */
    fun texts(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { text(item(list, it), id) }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun rows(main: ActMain): RecyclerView = main.findViewById(R.id.rvCategories)

    /**
     * The row for a category name, located by its index in the adapter's items and not by what is
     * on screen.
     */
    fun row(main: ActMain, name: String) =
        item(rows(main), (rows(main).adapter as CategoryAdapter).items.indexOfFirst { it.name == name })

    /**
     * The fragment currently shown in a container, or null when the container is empty.
     */
    fun top(main: ActMain, container: Int) = main.supportFragmentManager.findFragmentById(container)

    /** Taps a row header and gives the category page it opens. */
    fun openCategory(main: ActMain, name: String): View {
        // lnrCategory is the row's header; its click pushes the category page into
        // containerCategory.
        row(main, name).findViewById<View>(R.id.lnrCategory).performClick()
        TestSupport.waitUntil { top(main, R.id.containerCategory) is ProgramCategoryFragment }
        return top(main, R.id.containerCategory)!!.requireView()
    }

    /**
     * Parses the catalogue JSON the app stores under ALL_CATEGORY_DATA, so expected values follow
     * whatever the backend served.
     */
    fun catalogue(): AllData = Gson().fromJson(Prefs.getString("ALL_CATEGORY_DATA", ""), AllData::class.java)
}
