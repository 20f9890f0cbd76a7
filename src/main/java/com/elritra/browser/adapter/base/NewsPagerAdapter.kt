/*
 * Pages and titles are paired by index, so titles needs at least as many entries as fragments,
 * while the page count comes from fragments alone.
 */
package com.elritra.browser.adapter.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * ViewPager 的页面适配器：每页一个 Fragment，标题取自同一下标的 titles
 */
class NewsPagerAdapter(fm: FragmentManager, private val fragments: MutableList<Fragment>, private val titles: MutableList<String>) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]
}
