/*
 * Home screen with bottom tabs over a pager that cannot be swiped. The pager holds the category
 * page, the profile page and, unless App.forceTablet is set, the download page. Tapping a tab row
 * moves the pager and swaps the tab icons. The pages live in a list that lasts longer than the
 * view, so a rebuilt view goes on using the first set. Other code can switch pages through
 * selectPageZero and selectPageOne, or use fetchSubscriptionStatus to make the category list
 * re-read the subscription.
 */
package com.welsalia.app.fragments

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.adapters.FragmentListPagerAdapter
import com.welsalia.app.customviews.SlideDisableViewpager
import com.welsalia.app.category.AllCategoryFragment
import com.welsalia.app.category.CategoryMainFragment
import com.welsalia.app.profile.ProfileFragment

class HomeFragment : BaseFragment() {

    /**
     * The adapter reads pages from this list by position: 0 category, 1 profile, 2 downloads when
     * present.
     */
    private val fragments = ArrayList<Fragment>()
    private lateinit var pagerAdapter: FragmentListPagerAdapter

    override fun getLayoutId(): Int {
        return R.layout.frag_home
    }

    override fun initViews() {
        // A view made again (back from a page that replaced this one) keeps the pages made the
        // first time, which the pager finds in the child manager; those made below are dropped.
        val pagesMade = fragments.size

        val categoryMainFrag = CategoryMainFragment()
        categoryMainFrag.homeFragment = this
        fragments.add(categoryMainFrag)

        val profileFrag = ProfileFragment()
        profileFrag.homeFragment = this
        fragments.add(profileFrag)

        // The download tab is only added when this check fails
       if (!App.forceTablet){
            // The download tab row is made visible only on this path; otherwise it keeps whatever
            // visibility the layout gives it.
            this@HomeFragment.requireView().findViewById<LinearLayout>(com.welsalia.app.R.id.lnrDownload).visibility = View.VISIBLE
            val downloadsFrag = DownloadFragment()
            downloadsFrag.tabsFragment = this
            fragments.add(downloadsFrag)
        }

        // Example: on the first build pagesMade is 0 and all new pages stay. On a rebuild with
        // three kept pages, the list holds six, and subList(3, 6) is cleared, leaving the original
        // three.
        if (pagesMade > 0) fragments.subList(pagesMade, fragments.size).clear()
        pagerAdapter = FragmentListPagerAdapter(childFragmentManager, fragments)
        val viewPager = this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager)
        // With swiping off, the page changes only through the tab rows and the selectPage methods.
        viewPager.setPagingEnabled(false)
        viewPager.adapter = pagerAdapter
        // A limit of 3 covers every page there can be, so no page is destroyed when it goes off
        // screen.
        viewPager.offscreenPageLimit = 3
        // This listener removes itself on the first layout pass and does nothing else.
        this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).viewTreeObserver
                .addOnGlobalLayoutListener(ViewPagerLayoutListener())

        val playTab = this@HomeFragment.view?.findViewById<LinearLayout>(com.welsalia.app.R.id.lnrPlay)
        playTab?.setOnClickListener {
            // The keys "0", "1" and "2" given to selectTab match the pager positions set on the
            // next line.
            selectTab("0")
            this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).currentItem = 0
        }

        val profileTab = this@HomeFragment.view?.findViewById<LinearLayout>(com.welsalia.app.R.id.lnrUser)
        profileTab?.setOnClickListener {
            selectTab("1")
            this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).currentItem = 1
        }

        val downloadTab = this@HomeFragment.view?.findViewById<LinearLayout>(com.welsalia.app.R.id.lnrDownload)
        downloadTab?.setOnClickListener {
            selectTab("2")
            this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).currentItem = 2
        }
    }

    // Removes itself after the first layout pass
    inner class ViewPagerLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).viewTreeObserver.removeOnGlobalLayoutListener(this)
        }

    }

    /**
     * Each branch sets all three icons, so the last call decides the look. Any other key, or a
     * missing view, leaves the icons unchanged.
     */
    fun selectTab(pos: String) {
        if (pos == "0") {
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgUser)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_user))
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgPlay)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_play))
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgDownload)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_tab_download))
        } else if (pos == "1") {
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgUser)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_user_blue))
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgPlay)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_play_gray))
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgDownload)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_tab_download))
        } else if (pos == "2") {
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgUser)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_user))
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgPlay)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_play_gray))
            this@HomeFragment.view?.findViewById<ImageView>(com.welsalia.app.R.id.imgDownload)?.setImageDrawable(baseActivity.getDrawable(R.drawable.ic_tab_download_selected))
        }
    }

    fun selectPageOne() {
        // post runs the switch later on the UI thread, after work already queued on the pager. If
        // the fragment has no view, nothing is queued.
        this@HomeFragment.view?.findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager)?.post(Runnable {
            this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).currentItem = 1
            selectTab("1")
        })
    }

    /**
     * Re-reads the subscription status through the category list, as it does when it opens.
     */
    fun fetchSubscriptionStatus() {
        // Returns quietly until initViews has put a CategoryMainFragment first. Otherwise each
        // AllCategoryFragment now in that page's child manager re-reads, and if there is none,
        // nothing happens.
        val categoryMainFrag = fragments.firstOrNull() as? CategoryMainFragment ?: return
        categoryMainFrag.childFragmentManager.fragments.filterIsInstance<AllCategoryFragment>().forEach {
            it.fetchSubscriptionStatus()
        }
    }

    fun selectPageZero() {
        // The same deferred switch as selectPageOne, but to the category page.
        this@HomeFragment.view?.findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager)?.post(Runnable {
            this@HomeFragment.requireView().findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager).currentItem = 0
            selectTab("0")
        })
    }
}
