/*
 * Shows news in tabs, one page per category, with the categories fetched by NewsCategoryPresenter
 * when the screen is created. The presenter answers through the NewsCategoryContract.View
 * callbacks, and only the success case builds the pager. That case fills fragmentList and
 * titleList in step, so page i and tab i belong to the same category, then attaches the adapter
 * and links the TabLayout to the ViewPager.
 */
package com.elritra.browser.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.adapter.base.NewsPagerAdapter
import com.elritra.browser.db.bean.NewsCategoryBean
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.kingLog
import com.elritra.browser.fragment.NewsFragment
import com.elritra.browser.presenter.NewsCategoryContract
import com.elritra.browser.presenter.NewsCategoryPresenter

class NewsActivity : BaseActivity(), NewsCategoryContract.View {

    private val TAG = NewsActivity::class.java.simpleName
    private var fragmentList: MutableList<Fragment> = ArrayList()
    private var titleList: MutableList<String> = ArrayList()
    private val presenter: NewsCategoryPresenter = NewsCategoryPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        this.presenter.getNewsCategory()
    }

    override fun getNewsCategoryStart() {}

    override fun getNewsCategorySuccess(newsCategoryBean: NewsCategoryBean) {

        kingLog(TAG, newsCategoryBean.toString())

        // Keeps two pages on each side of the current one alive, and 5dp is converted to pixels
        // for the gap between pages.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
        findViewById<ViewPager>(R.id.viewPager).pageMargin = dp2px(5f)

        for (index in 0 until newsCategoryBean.categoryList.size) {

            // Each page's fragment is keyed by the category's English name, while its tab shows
            // the Chinese name.
            fragmentList.add(NewsFragment.newInstance(newsCategoryBean.categoryList[index].nameEN))
            titleList.add(newsCategoryBean.categoryList[index].nameCN)

        }
        val adapter = NewsPagerAdapter(supportFragmentManager, fragmentList, titleList)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    override fun getNewsCategoryFail(status: String, msg: String) {}

}
