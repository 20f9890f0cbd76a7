/*
 * Shows one category's news in a list that grows two ways: scrolling near the bottom asks for an
 * older page, and a swipe-down pull asks for newer items. Both go through getNewsData, which
 * records a signed index in pullIndex and passes it with the paging keys to NewsPresenter, whose
 * answers come back through the NewsContract.View callbacks. getNewsSuccess reads the sign of
 * pullIndex to prepend or append, moves that path's index on and keeps the keys the reply carries.
 * isLoading, set by getNewsStart and cleared by either answer, gates both paths, and
 * refreshWaiting holds a pull until the running request ends.
 */
package com.elritra.browser.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elritra.browser.R
import com.elritra.browser.activity.NewsWebActivity
import com.elritra.browser.adapter.NewsAdapter
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.NewsRetBean
import com.elritra.browser.extensions.autoAddScheme
import com.elritra.browser.extensions.removeEmptyView
import com.elritra.browser.extensions.setListEmptyView
import com.elritra.browser.presenter.NewsContract
import com.elritra.browser.presenter.NewsPresenter
import kotlinx.android.synthetic.main.fragment_tab_list.*

class TabNewsFragment : BaseTabFragment(), SwipeRefreshLayout.OnRefreshListener,
    NewsContract.View {

    // Inflated only once; later onCreateView calls return the same view.
    private var rootView: View? = null

    // Kept in the arguments, so that the fragments the FragmentManager restores (after recreate) still have it.
    var categoryName: String?
        get() = arguments?.getString("categoryName")
        set(value) { arguments = Bundle().apply { putString("categoryName", value) } }
    private var isLoading = false

    private var newsRetBean: NewsRetBean? = null
    private var newsAdapter: NewsAdapter? = null

    private var presenter: NewsPresenter? = null
    private var newsList: MutableList<NewsRetBean.NewsListBean> = ArrayList()

    // Index for pulls: negative, starting at -1 and falling by one after each pull that succeeds,
    // so the second pull asks with -2.
    private var currentIndex = -1
    // Index for older pages: the first load uses 1, and it rises after each appended page, so the
    // next scroll load asks for 2.
    private var loadMoreIndex = 1
    // Index of the latest request; in getNewsSuccess below zero means prepend and above zero means
    // append.
    private var pullIndex = 1
    // A pull that came while more news was loading; it is sent once that answer is in.
    private var refreshWaiting = false
    // Items asked for per request.
    private var pageSize = 20

    // Paging keys from the last reply: startKey from endKey and newKey from newkey; both start
    // empty, as the first request sends them.
    private var startKey: String = ""
    private var newKey: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_list, null)
        }
        (rootView!!.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = NewsPresenter(this)
        swipeRefreshLayout.setColorSchemeResources(R.color.mainColor)
        swipeRefreshLayout.setOnRefreshListener(this)
        val layoutmanager = LinearLayoutManager(context)
        commonList.layoutManager = layoutmanager
        commonList.isNestedScrollingEnabled = false
        newsAdapter = context?.let { NewsAdapter(it, newsList) }
        commonList.adapter = newsAdapter
        newsAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<NewsRetBean.NewsListBean> {
            override fun onItemClick(position: Int, data: NewsRetBean.NewsListBean) {
                onClickNews(position, data)
            }

            override fun onItemLongClick(position: Int, data: NewsRetBean.NewsListBean) {
                onLongClickNews(position, data)
            }

            fun onClickNews(position: Int, data: NewsRetBean.NewsListBean) {
                val bundle = Bundle()
                // Opens the item's original link, with a scheme added by autoAddScheme, in
                // NewsWebActivity under the key url.
                bundle.putString("url", data.originalUrl.autoAddScheme())
                activity?.let {
                    val intent = Intent(it, NewsWebActivity::class.java)
                    intent.putExtras(bundle)
                    if (it !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    it.startActivity(intent)
                }
            }

            fun onLongClickNews(position: Int, data: NewsRetBean.NewsListBean) {

            }
        })
        commonList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //停止滑动，更新资源
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    // Fires when the last fully visible row is within five of the end: with 20
                    // items, row 15 or later; a load already running blocks another.
                    if (lastPosition >= newsAdapter!!.itemCount - 5) {
                        if (!isLoading) {
                            getNewsData(loadMoreIndex, startKey, newKey)
                        }
                    }
                }
            }
        })
        swipeRefreshLayout.isRefreshing = true
        // First load: page loadMoreIndex (1) with empty keys, so the answer is appended and
        // loadMoreIndex becomes 2.
        getNewsData(loadMoreIndex, "", "")
        swipeRefreshLayout?.let { it.setListEmptyView() }
    }

    // In full screen, nested scrolling is on for the list and off for the refresh layout, and the
    // reverse otherwise.
    override fun showFullScreen(fullScreen: Boolean) {
        swipeRefreshLayout?.setNeedNestedScroll(!fullScreen)
        commonList?.isNestedScrollingEnabled = fullScreen
    }

    override fun getNewsStart() {
        isLoading = true
    }

    override fun windowPause() {
    }

    override fun getNewsSuccess(newsRetBean: NewsRetBean) {
        this.newsRetBean = newsRetBean
        // A local: newsList stays the adapter's list, so a view made again shows every page loaded.
        val newsList = newsRetBean.newsList
        // Below zero means a pull: new items go to the top, with a header giving their count,
        // {number} becoming e.g. 5, shown only when the list already had items.
        if (pullIndex < 0) {
            if (this.newsAdapter != null && !newsAdapter!!.datas.isEmpty()) {
                newsAdapter?.let {
                    var des = resources.getString(R.string.findSomeNewData)
                    des = des.replace("{number}", newsList.size.toString(), false)
                    it.showTopToastHeader(des)
                }
            }
            newsAdapter?.addNewDatas(newsList)
            commonList.scrollToPosition(0)
            // The next pull asks with the next lower index.
            currentIndex--
        } else if (pullIndex > 0) { //↑加载更多
            newsAdapter?.addMoreDatas(newsList)
            loadMoreIndex++
        }

        // Null or empty keys leave the previous ones in place, so the next request still pages
        // from where the list stands.
        var retEndKey: String? = newsRetBean.endKey
        if (retEndKey != null && !retEndKey.isEmpty()) {
            startKey = retEndKey
        }
        var retNewKey: String? = newsRetBean.newkey
        if (retNewKey != null && !retNewKey.isEmpty()) {
            newKey = retNewKey
        }

        swipeRefreshLayout?.isRefreshing = false
        isLoading = false
        swipeRefreshLayout?.let { it.removeEmptyView() }
        // isLoading is already false here, so onRefresh sends the held pull now and clears
        // refreshWaiting.
        if (refreshWaiting) onRefresh()
    }

    override fun getNewsFail(status: String, msg: String) {
        swipeRefreshLayout?.isRefreshing = false
        isLoading = false
        // A failed answer releases a held pull the same way; indexes and keys stay as they were,
        // so the next request asks for the same page again.
        if (refreshWaiting) onRefresh()
    }

    private fun getNewsData(
            index: Int,
            startKey: String,
            newKey: String
    ) {
        pullIndex = index
        // categoryName must be set, as newInstance does; without that argument the !! throws.
        presenter?.getNews(categoryName!!, startKey, newKey, pullIndex, pageSize)
    }

    override fun onRefresh() {
        // One request at a time, as pullIndex tells where its answer goes: a pull while more news
        // loads is sent after that answer.
        refreshWaiting = isLoading
        if (isLoading) return
        swipeRefreshLayout?.isRefreshing = true
        // currentIndex is negative, so the answer is prepended; both current keys are sent.
        getNewsData(currentIndex, startKey, newKey)
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores categoryName in the arguments before the fragment is attached.
         */
        fun newInstance(categoryName: String): TabNewsFragment {
            val tabNewFragment = TabNewsFragment()
            tabNewFragment.categoryName = categoryName
            return tabNewFragment
        }
    }
}
