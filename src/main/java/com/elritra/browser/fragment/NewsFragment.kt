/*
 * Shows one news category as a pull-to-refresh list that loads more pages as the user nears its
 * end. onViewCreated wires up the list, adapter and scroll listener and sends the first request.
 * The presenter answers through getNewsSuccess or getNewsFail, which decide where the page goes
 * from the mIsRefresh and mIsLoadMore flags. Paging keys taken from each answer, the last item's
 * rowKey and the latest newkey, feed later requests. Tapping an item opens NewsWebActivity with
 * that item's URL.
 */
package com.elritra.browser.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elritra.browser.R
import com.elritra.browser.adapter.NewsAdapter
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.activity.NewsWebActivity
import com.elritra.browser.db.bean.NewsRetBean
import com.elritra.browser.db.bean.NewsRetBean.NewsListBean
import com.elritra.browser.extensions.autoAddScheme
import com.elritra.browser.presenter.NewsContract
import com.elritra.browser.presenter.NewsPresenter
import com.elritra.browser.widget.NestedRefreshLayout

class NewsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, NewsContract.View {
    companion object {
        /**
         * Builds the fragment with its category, which the setter stores in the arguments Bundle;
         * every getNews call reads it with !!, so it must be set before the view is created.
         */
        fun newInstance(categoryName: String): NewsFragment {
            val fragment = NewsFragment()
            fragment.categoryName = categoryName
            return fragment
        }
    }

    /**
     * Inflated once and kept when the view is destroyed, so it outlives onDestroyView and is
     * handed back by the next onCreateView.
     */
    private var mView: View? = null
    // Kept in the arguments, so that the fragments the FragmentManager restores (after recreate) still have it.
    var categoryName: String?
        get() = arguments?.getString("categoryName")
        set(value) { arguments = Bundle().apply { putString("categoryName", value) } }
    private var mNewsRetBean: NewsRetBean? = null
    private var mNewsAdapter: NewsAdapter? = null
    /**
     * True from a scroll-triggered request until its answer or failure arrives; while set, it
     * blocks further load-more requests and defers pull refreshes.
     */
    private var mIsLoadMore: Boolean = false
    private var mNewsListBeanList: MutableList<NewsListBean> = ArrayList()
    private val presenter = NewsPresenter(this)
    private var mCurrentPage: Int = 1
    private var mPageSize: Int = 20
    /**
     * rowKey of the last item in the adapter, sent as the start key so that a load-more continues
     * after it.
     */
    private var mStartKey: String = ""
    /**
     * Last non-empty newkey from an answer, sent with a pull refresh.
     */
    private var mNewKey: String = ""
    /**
     * Starts true, so the first answer replaces the list through addNewDatas.
     */
    private var mIsRefresh: Boolean = true
    // A pull that came while more news was loading; it is sent once that answer is in.
    private var mRefreshWaiting: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (mView == null) {
            mView = inflater.inflate(R.layout.view_refresh_recycler_list, null)
        }
        // A reused view may still be attached to the old container, and adding a view that already
        // has a parent throws, so it is detached first.
        val parent = mView!!.parent
        if (parent is ViewGroup) {
            parent.removeView(mView)
        } 
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout)
                .setColorSchemeResources(R.color.mainColor)
        requireView().findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.commonList).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.commonList).setNestedScrollingEnabled(true)
        mNewsAdapter = context?.let { NewsAdapter(it, mNewsListBeanList) }
        requireView().findViewById<RecyclerView>(R.id.commonList).adapter = mNewsAdapter
        mNewsAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<NewsListBean> {
            override fun onItemClick(position: Int, data: NewsListBean) {
                val bundle = Bundle()
                bundle.putString("url", data.originalUrl.autoAddScheme())
                activity?.let {
                    val intent = Intent(it, NewsWebActivity::class.java)
                    intent.putExtras(bundle)
                    // In case we are called with non-Activity context.
                    if (it !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    it.startActivity(intent)
                }
            }

            override fun onItemLongClick(position: Int, data: NewsListBean) {

            }
        })
        requireView().findViewById<RecyclerView>(R.id.commonList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Loads more when the last fully visible row is within five of the end and no
                    // request is in flight; for example, with 20 items and row 15 visible, 15 >=
                    // 15 triggers it.
                    val lastVisibleItemPosition = (recyclerView.layoutManager as
                            LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    //当前RecyclerView显示出来的最后一个的item的position
                    //判断是否滚动到底部
                    if (lastVisibleItemPosition >= mNewsAdapter!!.getItemCount() - 5 && !mIsLoadMore && !mIsRefresh) {
                        // A refresh leaves the page at -1, so the next load-more asks for page 1;
                        // otherwise the page advances by one.
                        if (mCurrentPage == -1) {
                            mCurrentPage = 1
                        } else {
                            mCurrentPage++
                        }
                        presenter.getNews(categoryName!!, mStartKey, "", mCurrentPage, mPageSize)
                        mIsLoadMore = true
                    }
                }
            }
        })
        requireView().findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        presenter.getNews(categoryName!!, "", "", mCurrentPage, mPageSize)
    }

    override fun getNewsSuccess(newsRetBean: NewsRetBean) {
        this.mNewsRetBean = newsRetBean
        // The page is added to the adapter's list; mNewsListBeanList stays that list, so a view
        // made again shows every page loaded.
        val newsList = newsRetBean.newsList
        // A refresh answer takes precedence if both flags are set, and each branch clears only its
        // own flag.
        if (mIsRefresh) {
            mNewsAdapter?.addNewDatas(newsList)
            mIsRefresh = false
        } else if (mIsLoadMore) {
            mNewsAdapter?.addMoreDatas(newsList)
            mIsLoadMore = false
        }
        // Taken from the whole adapter list, not just this page, so it always points at the last
        // item shown.
        if (mNewsAdapter != null && mNewsAdapter!!.datas.size != 0) mStartKey =
                mNewsAdapter!!.datas[mNewsAdapter!!.datas.size - 1].rowKey
        // An empty newkey keeps the previous one for the next refresh.
        if (newsRetBean.newkey.isNotEmpty()) mNewKey = newsRetBean.newkey
        // The kept view: an answer may come after the pager destroyed the view (paged away).
        mView!!.findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        // mIsLoadMore was just cleared, so the deferred pull now goes through.
        if (mRefreshWaiting) onRefresh()
    }

    override fun getNewsStart() {

    }

    override fun getNewsFail(status: String, msg: String) {
        // Both flags are cleared so that a later scroll or pull can send a request again.
        mIsRefresh = false
        mIsLoadMore = false
        mView!!.findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        if (mRefreshWaiting) onRefresh()
    }


    override fun onRefresh() {
        // One request at a time, as the two flags tell where its answer goes: a load-more waits for
        // the next scroll, and a pull while more news loads is sent after that answer.
        mRefreshWaiting = mIsLoadMore
        if (mIsLoadMore) return
        mView!!.findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        mIsRefresh = true
        // -1 marks this request as a refresh and makes the following load-more restart at page 1.
        mCurrentPage = -1
        presenter.getNews(categoryName!!, "", mNewKey, mCurrentPage, mPageSize)
    }
}
