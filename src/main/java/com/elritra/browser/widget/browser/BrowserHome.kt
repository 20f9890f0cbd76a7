/*
 * Builds the browser's home page as a FrameLayout. It inflates a pull-to-refresh scroll view that
 * holds a search box, a weather box, a section grid, a hot-word grid, a recommended-site grid,
 * category website rows and a tabbed news pager. Data is pushed in from outside through the public
 * setters. Each setter reveals its box and refills the matching adapter or view list, and a pull
 * to refresh asks the controller to reload through onReqHomeData. Scroll callbacks collapse the
 * header over the first 170dp, snap the scroll when it stops, and switch the news tabs to full
 * screen at the bottom. Every navigation goes through FingerBrowserController.
 */
package com.elritra.browser.widget.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.analytics.HitBuilders
import com.elritra.browser.R
import com.elritra.browser.activity.FingerBrowserController
import com.elritra.browser.adapter.HotWordAdapter
import com.elritra.browser.adapter.RecommendWebsiteAdapter
import com.elritra.browser.adapter.SectionAdapter
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.adapter.base.NewsPagerAdapter
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.WeatherData
import com.elritra.browser.data.WebsiteData
import com.elritra.browser.db.bean.HotWordBean
import com.elritra.browser.db.bean.NewsCategoryBean
import com.elritra.browser.db.bean.SectionBean
import com.elritra.browser.db.bean.WebsiteBean
import com.elritra.browser.fragment.BaseTabFragment
import com.elritra.browser.fragment.TabNewsFragment
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.moveViewOnYWithAnim
import com.elritra.browser.extensions.scrollSlowly
import com.elritra.browser.widget.CommonNestedScrollView
import com.elritra.browser.widget.DefaultItemDecoration
import com.elritra.browser.widget.WebsiteCategoryItemView
import kotlinx.android.synthetic.main.view_browser_home.view.*
import java.util.Random

class BrowserHome : FrameLayout, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Target of every navigation request. All calls go through ?., so a null controller makes the
     * clicks do nothing.
     */
    private var mBrowserController: FingerBrowserController? = null
    private val mSectionBeanList: MutableList<SectionBean> = mutableListOf()
    private var mSectionAdapter: SectionAdapter? = null
    private val mHotWordBeanList: MutableList<HotWordBean> = mutableListOf()
    /**
     * Holds the full hot-word set from setHotWordData. The adapter only shows a random pick drawn
     * from it, and onRefresh draws again from this full set.
     */
    private val mHotWordBeanTempList: MutableList<HotWordBean> = mutableListOf()
    private var mHotWordAdapter: HotWordAdapter? = null
    private val mRecommendWebsiteBeanList: MutableList<WebsiteBean> = mutableListOf()
    private var mRecommendWebsiteAdapter: RecommendWebsiteAdapter? = null
    private var mWebsiteData: WebsiteData? = null
    /**
     * setNewsCategory fills this list and titleList in step, so index i of each belongs to the
     * same news category. Scroll callbacks cast every entry to BaseTabFragment.
     */
    private val fragmentList: MutableList<Fragment> = mutableListOf()
    private val titleList: MutableList<String> = mutableListOf()
    /**
     * Set by the first non-null WeatherData, so a later null no longer replaces the shown weather
     * with the error view.
     */
    private var mWeatherInitSuccess = false
    /**
     * Snapshot of this view drawn by refreshScreenShot. Each call with a non-zero size replaces it
     * with a new bitmap.
     */
    var mScreenShot: Bitmap? = null
    /**
     * True when the scroll is within 5dp of the 170dp collapse point or past it. onStop then
     * leaves the position alone, and onTopScroll skips its collapsed branch.
     */
    private var mIsToTop: Boolean = false


    /**
     * initView must run before initData, because initData configures list views that only exist
     * after inflation.
     */
    constructor(context: Context?, mBrowserController: FingerBrowserController?) : super(context) {
        this.mBrowserController = mBrowserController
        initView()
        initData()
    }


    private fun initView() {
        // Inflating with this as root attaches the layout's children here, where the synthetic
        // view properties find them.
        View.inflate(context, R.layout.view_browser_home, this)

        //下拉刷新
        swipeRefreshLayout.setColorSchemeResources(R.color.mainColor)
        swipeRefreshLayout.setOnRefreshListener(this)
        /**
         * 点击搜索框后跳转到搜索界面
         */
        searchInput.setOnTouchListener { _, event ->
            val drawableLeft = searchInput.compoundDrawables[0]
            // compoundDrawables is ordered left, top, right, bottom, so index 2 is the right
            // drawable.
            val drawableRight = searchInput.compoundDrawables[2]

            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    //点击顶部搜索输入框左侧icon
                    if (null != drawableLeft && event.x <= drawableLeft.bounds.width()) {
                    }
                    //点击顶部搜索输入框右侧icon
                    else if (null !== drawableRight && event.x >= searchInput.width - drawableRight.bounds.width() - context.dp2px(8f)) {
                        mBrowserController?.toQrCodeScan()
                    }
                    //跳转到搜索界面
                    else {
                        mBrowserController?.toSearchActivity(null)
                    }
                }
            }
            false
        }

        // With no key listener the box cannot be typed into, so it only acts as a button.
        searchInput.keyListener = null
        weatherBox.setOnClickListener(this)

        // Keeps trying to capture a screenshot until the view has a non-zero size, then removes
        // itself so the capture does not repeat on every layout.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                refreshScreenShot()

                if (width > 0 && height > 0) viewTreeObserver.removeOnGlobalLayoutListener(
                    this
                )
            }
        })

        homePageScrollView.scrollSlowly(500)

        homePageScrollView.viewTreeObserver.addOnScrollChangedListener(object :
            ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val currentY = homePageScrollView.scrollY.toFloat()
                val helfF = context.dp2px(170f)
                // Inside 0..170dp the header animates in proportion to the scroll. Past 170dp,
                // onTopScroll runs before mIsToTop becomes true, so the collapsed state is applied
                // only on the first call beyond that point.
                if (currentY.toInt() in 0..helfF) {
                    mIsToTop = helfF - currentY < context.dp2px(5f)
                    onTopScroll(currentY)

                    // Once the page has moved more than 15dp, any running refresh spinner is
                    // cleared.
                    if (currentY > context.dp2px(15f)) {
                        stopRefresh()
                    }
                } else {
                    onTopScroll(currentY)
                    mIsToTop = true
                }

                // While the scroll position is above the bottom of the recommended-site box plus
                // 100dp, every news fragment is told windowPause.
                val targetHeight =
                    homeRecommendWebsiteBox.bottom + context.dp2px(100f)
                if (currentY < targetHeight) {
                    doWindowPause()
                }
            }
        })

        homePageScrollView.setOnScrollListener(object : CommonNestedScrollView.OnScrollListener {
            // When the content size changes while the page sits at the bottom and not at the top,
            // it scrolls back to the bottom after 200ms so the page stays pinned there.
            override fun onSizeChanged(isBottom: Boolean) {
                val scrollView = homePageScrollView
                scrollView?.run {
                    if (isBottom && scrollView.scrollY != 0) {
                        Handler().postDelayed({ scrollView.fullScroll(View.FOCUS_DOWN) }, 200)
                    }
                }
            }

            // Snaps the page after scrolling stops. For example, a stop at 50dp returns to 0,
            // while a stop at 120dp completes the collapse at 170dp.
            override fun onStop(scrollY: Int) {
                if (mIsToTop) {
                    return
                }
                if (scrollY <= context.dp2px(80f)) {
                    resetPosition()
                } else {
                    // Posting defers the smooth scroll until after the current scroll callback has
                    // finished.
                    homePageScrollView.post(Runnable {
                        homePageScrollView.smoothScrollTo(0, context.dp2px(170f))
                    })
                }
            }

            // Reaching the bottom puts the controller's tabs and every news fragment into full
            // screen. onNotBottom reverses it.
            override fun onBottom() {
                mBrowserController?.onShowTabsFullScreen(true)
                for (i in fragmentList.indices) {
                    (fragmentList[i] as BaseTabFragment).showFullScreen(true)
                }
            }

            override fun onNotBottom() {
                mBrowserController?.onShowTabsFullScreen(false)
                for (i in fragmentList.indices) {
                    (fragmentList[i] as BaseTabFragment).showFullScreen(false)
                }
            }
        })
    }


    /**
     * Maps a scroll position to the header state. Example at 85dp: percent is 0.5, alpha is 0.5,
     * the search box moves up 33dp and its height becomes 45 - 7.5 = 37.5dp.
     */
    private fun onTopScroll(currentY: Float) {
        val helfY = context.dp2px(170f)
        val fixedY = context.dp2px(66f)

        if (currentY.toInt() in 0..helfY) {
            val percent = currentY / helfY.toFloat()
            val alphaPlush = 1 - percent

            weatherBox?.alpha = alphaPlush
            homeSectionBox?.alpha = alphaPlush

            //悬浮搜索输入框位移动画
            val offsetY = currentY * (fixedY.toFloat() / helfY.toFloat())
            searchInput?.run {
                moveViewOnYWithAnim(-offsetY, 0)
            }

            //输入框放大缩小动画
            val params = searchInput?.layoutParams
            // The height goes from 45dp at the top down to 30dp at full collapse.
            params?.height = (context.dp2px(45f) + (-percent * context.dp2px(15f))).toInt()
            searchInput?.layoutParams = params

            //输入框背景色和文本框背景色切换
            if (helfY - currentY < context.dp2px(5f)) {
                searchInput?.background = ContextCompat.getDrawable(context, R.drawable.edittext_normal)
                searchInputBg?.visibility = View.VISIBLE
            } else {
                searchInput?.background = ContextCompat.getDrawable(context, R.drawable.edittext_home_bg)
                searchInputBg?.visibility = View.GONE
            }
        } else if (!mIsToTop) {
            weatherBox?.alpha = 0f
            homeSectionBox?.alpha = 0f

            //悬浮搜索输入框位移
            val params = searchInput?.layoutParams

            params?.run {
                params.height = context.dp2px(30f)
            } ?: throw TypeCastException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")

            searchInput?.layoutParams = params
            searchInput?.run {
                moveViewOnYWithAnim(-fixedY.toFloat(), 0)
            }

            searchInput?.background = ContextCompat.getDrawable(context, R.drawable.edittext_normal)
            searchInputBg?.visibility = View.VISIBLE
        }
    }


    private fun initData() {
        //section
        val sectionLayoutManager = object : GridLayoutManager(context, 5) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        sectionList.layoutManager = sectionLayoutManager
        mSectionAdapter = SectionAdapter(context, mSectionBeanList)
        sectionList.adapter = mSectionAdapter
        mSectionAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<SectionBean> {
            override fun onItemLongClick(position: Int, data: SectionBean) {
            }

            // Passes the bean's l field to onToUrl and sends an analytics event labelled as n(l).
            override fun onItemClick(position: Int, data: SectionBean) {
                mBrowserController?.onToUrl(data.l)
                FingerApp.getTracker()?.send(
                    HitBuilders.EventBuilder()
                        .setCategory(context.getString(R.string.ga_category_section))
                        .setAction(context.getString(R.string.ga_event_section_click))
                        .setLabel(data.n + "(" + data.l + ")")
                        .build()
                )
            }
        })

        //hotword
        val hotWordLayoutManager = object : GridLayoutManager(context, 2) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        hotWordList.layoutManager = hotWordLayoutManager
        mHotWordAdapter = HotWordAdapter(context, mHotWordBeanList)
        hotWordList.adapter = mHotWordAdapter
        mHotWordAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<HotWordBean> {
            override fun onItemLongClick(position: Int, data: HotWordBean) {
            }

            // Hot-word clicks navigate without sending an analytics event.
            override fun onItemClick(position: Int, data: HotWordBean) {
                mBrowserController?.onToUrl(data.url)
            }
        })

        //recommendWebsiteList
        val layoutManager = object : GridLayoutManager(context, 5) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        recommendWebsiteList.layoutManager = layoutManager
        // Adds a 15dp item decoration between the recommended-site cells.
        recommendWebsiteList.addItemDecoration(DefaultItemDecoration(context.dp2px(15f)))
        mRecommendWebsiteAdapter = RecommendWebsiteAdapter(context, mRecommendWebsiteBeanList)
        recommendWebsiteList.adapter = mRecommendWebsiteAdapter
        mRecommendWebsiteAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<WebsiteBean> {
            override fun onItemLongClick(position: Int, data: WebsiteBean) {
            }

            // Navigates to the site and sends an analytics event labelled as "name(url)".
            override fun onItemClick(position: Int, data: WebsiteBean) {
                val webName = data.webName
                val webUrl = data.webUrl
                mBrowserController?.onToUrl(webUrl)
                FingerApp.getTracker()?.send(
                    HitBuilders.EventBuilder()
                        .setCategory(context.getString(R.string.ga_category_recommend_website))
                        .setAction(context.getString(R.string.ga_event_recommend_website_click))
                        .setLabel(webName + "(" + webUrl + ")")
                        .build()
                )
            }
        })
    }


    /**
     * Non-null data fills in and shows the weather box. Null data shows the error view only if no
     * weather has ever been shown.
     */
    fun setWeather(data: WeatherData?) {
        if (data != null) {
            mWeatherInitSuccess = true

            //温度
            val startStr = data.date.indexOf("：") + 1
            val endStr = data.date.indexOf("℃")
            // If "：" is missing, indexOf returns -1 and the +1 makes the start 0. For "x：25℃" the
            // result is "25"; a date without "℃" after the start has no temperature to show.
            val temperature = if (endStr < startStr) null else data.date.substring(startStr, endStr)
            temperature?.run {
                this@BrowserHome.temperature.text = "$temperature°"
            }

            //天气
            weather.text = "${data.currentCity} ${data.weather} \n${data.pm25} ${getPMQuality(data.pm25)}"
            weatherErrorView.visibility = View.GONE
            weatherBox.visibility = View.VISIBLE
        } else if(!mWeatherInitSuccess) {
            weatherBox.visibility = View.GONE
            weatherErrorView.visibility = View.VISIBLE
        }
    }

    /**
     * Maps a PM2.5 value onto six bands; for example, 75 gives weather_B. A negative value returns
     * an empty string.
     */
    private fun getPMQuality(pm: Int): String {
        var str = ""
        if (pm in 0..50) {
            str = resources.getString(R.string.weather_A)
        } else if (pm in 51..100) {
            str = resources.getString(R.string.weather_B)
        } else if (pm in 101..150) {
            str = resources.getString(R.string.weather_C)
        } else if (pm in 151..200) {
            str = resources.getString(R.string.weather_D)
        } else if (pm in 201..300) {
            str = resources.getString(R.string.weather_E)
        } else if (pm >= 301) {
            str = resources.getString(R.string.weather_F)
        }

        return str
    }


    /**
     * Replaces the section grid's contents with the new list.
     */
    fun setSectionData(dataList: List<SectionBean>) {
        homeSectionBox.visibility = View.VISIBLE
        mSectionAdapter?.clear()
        mSectionAdapter?.addMoreDatas(dataList)
    }


    /**
     * Stores the full list, then shows a random subset of it.
     */
    fun setHotWordData(dataList: List<HotWordBean>) {
        homeHotWordBox.visibility = View.VISIBLE
        mHotWordBeanTempList.clear()
        mHotWordBeanTempList.addAll(dataList)
        refreshHotWord(mHotWordBeanTempList)
    }

    /**
     * Picks up to four distinct hot words. Entries equal to earlier picks are removed before each
     * draw. With only three words, all three are shown and the fourth draw stops on an empty list.
     */
    private fun refreshHotWord(list: List<HotWordBean>) {
        val tempList = mutableListOf<HotWordBean>()
        for (i in 0..3) {
            val rand = Random()
            val targetList = list.toMutableList()
            targetList.removeAll(tempList)
            // 热词不足时停止挑选
            if (targetList.isEmpty()) {
                break
            }
            val hotWord: HotWordBean =
                targetList.get(rand.nextInt(targetList.size))
            tempList.add(hotWord)
        }
        mHotWordAdapter?.clear()
        mHotWordAdapter?.addMoreDatas(tempList)
    }


    fun setRecommendWebsite(dataList: List<WebsiteBean>) {
        homeRecommendWebsiteBox?.visibility = View.VISIBLE
        mRecommendWebsiteAdapter?.clear()
        mRecommendWebsiteAdapter?.addMoreDatas(dataList)
    }

    /**
     * A null argument changes nothing. Otherwise the category rows are rebuilt from scratch, and
     * the more button opens data.moreLink.
     */
    fun setWebsite(data: WebsiteData?) {
        data?.run {
            mWebsiteData = data
            // Clearing first keeps repeated calls from stacking duplicate rows.
            websiteList.removeAllViews()
            homeQuickNavigationBox.visibility = View.VISIBLE
            for (i in data.categoryList.indices) {
                val websiteItemView = WebsiteCategoryItemView(context, data.categoryList.get(i))
                websiteItemView.setWebsiteController(object : WebsiteCategoryItemView.WebsiteController {
                    override fun onToWebsite(name: String, url: String) {
                        mBrowserController?.onToUrl(url)
                        FingerApp.getTracker()?.send(
                            HitBuilders.EventBuilder()
                                .setCategory(context.getString(R.string.ga_category_website_item))
                                .setAction(name)
                                .build()
                        )
                    }
                })
                websiteList.addView(websiteItemView)
            }

            //查看更多网址
            quickNaVigationviewMoreBtn.setOnClickListener {
                mBrowserController?.onToUrl(data.moreLink)
            }
        }
    }

    /**
     * Works only when the context is an AppCompatActivity; otherwise nothing happens. It appends
     * one TabNewsFragment and one title per category, then binds the tabs to the pager.
     */
    fun setNewsCategory(dataList: List<NewsCategoryBean.CategoryListBean>) {
        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager
        fragmentManager?.run {
            tabsBox.visibility = View.VISIBLE
            // A limit of size minus one keeps every page created. With five categories the limit
            // is 4.
            viewPager.offscreenPageLimit = dataList.size - 1
            viewPager.pageMargin = context.dp2px(5f)
            for (i in dataList.indices) {
                val eName = dataList.get(i).nameEN
                fragmentList.add(TabNewsFragment.newInstance(eName))
                val cName = dataList.get(i).getNameCN()
                titleList.add(cName)
            }

            val adapter = NewsPagerAdapter(fragmentManager, fragmentList, titleList)
            this@BrowserHome.viewPager.adapter = adapter
            tabLayout.setupWithViewPager(viewPager)
        }
    }

    /**
     * Clears the refresh spinner; it does nothing when no refresh is running.
     */
    fun stopRefresh() {
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }


    /**
     * Posting defers the scroll back to the top until the current layout or scroll pass has
     * finished.
     */
    fun resetPosition() {
        homePageScrollView?.post(Runnable {
            homePageScrollView.smoothScrollTo(0, 0)
        })
    }


    /**
     * Sends windowPause to every news fragment.
     */
    fun doWindowPause() {
        for (i in fragmentList.indices) {
            (fragmentList[i] as BaseTabFragment).windowPause()
        }
    }

    /**
     * Bitmap.createBitmap throws on a zero dimension, so capture is skipped until the view has a
     * size. RGB_565 uses 2 bytes per pixel and has no alpha.
     */
    fun refreshScreenShot() {
        if (width == 0 || height == 0) {
            return
        }

        mScreenShot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        mScreenShot?.run {
            draw(Canvas(this))
        }
    }


    /**
     * Registers a one-shot listener that sets the pager height to the root height minus 95dp.
     * Example: a 1920px root at density 3 gives 1920 - 285 = 1635px.
     */
    private fun resizeViewPagerHeight() {
        // 此处修改viewPager高度
        homeRootView.run {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val height = context.dp2px(95f)
                    val rootViewHeight = homeRootView.measuredHeight

                    viewPager?.run {
                        val params = layoutParams
                        params.height = rootViewHeight - height
                        viewPager.layoutParams = params
                    }

                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Every size change registers a new one-shot listener, so the pager is resized after the next
     * layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resizeViewPagerHeight()
    }

    /**
     * Only weatherBox has this view as its click listener, and a weatherBox click opens the
     * weather page.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.weatherBox -> {
                mBrowserController?.onToWeatherPage()
            }
        }
    }

    /**
     * Reshuffles the hot words from the stored list right away, then asks the controller to reload
     * the home data.
     */
    override fun onRefresh() {
        refreshHotWord(mHotWordBeanTempList)
        mBrowserController?.onReqHomeData()
    }
}
