package com.welsalia.app.category

import android.view.View
import com.welsalia.app.R
import com.welsalia.app.customviews.SlideDisableViewpager
import com.welsalia.app.fragments.BaseFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.helper.AppHelper

class CategoryMainFragment : BaseFragment() {

    var homeFragment: HomeFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.frag_category_main
    }

    override fun initViews() {
        // A view made again keeps the category list its child manager already holds.
        if (childFragmentManager.findFragmentById(R.id.containerCategory) != null) return

        // The category list is added only when homeFragment was set before initViews runs;
        // otherwise the container stays empty.
        homeFragment?.let {
            AppHelper.addFragment(
                childFragmentManager,
                AllCategoryFragment().apply {
                    mainFragment = it
                },
                R.id.containerCategory
            )
        }

    }

    override fun onResume() {
        super.onResume()
        // Re-selects the home tab that matches the home pager's current page
        val position = (homeFragment?.findCachedView(R.id.viewPager) as SlideDisableViewpager?)?.currentItem
        // If homeFragment or its pager is missing, position is null, and selectTab is handed the
        // text "null".
        homeFragment?.selectTab(position.toString())
    }

}
