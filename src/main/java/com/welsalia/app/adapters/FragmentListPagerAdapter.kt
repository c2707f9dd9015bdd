/*
 * Serves a fixed list of fragments to a ViewPager by index, with the page count taken from the
 * list size.
 */
package com.welsalia.app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentListPagerAdapter(fm: FragmentManager, private val fragments: ArrayList<Fragment> ) : FragmentPagerAdapter(fm) {


    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemPosition(obj:Any):Int {
        // Reporting every page as gone makes each notifyDataSetChanged rebuild all pages from the
        // list.
        return POSITION_NONE
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
