/*
 * Shows the browsing history stored in the local database, newest first, grouped under sticky day
 * headers, and lets the user check entries and delete them in an edit mode. onViewCreated must run
 * first: it creates the presenter and adapter that every later call reaches through null-safe
 * calls. Clicking an entry returns its url to the hosting activity as the result and finishes it.
 * Deletion removes rows from the database and the adapter right away. If user data exists, it then
 * posts the deleted entries to a cloud endpoint through the presenter, using a signed URL.
 */
package com.elritra.browser.fragment

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.analytics.HitBuilders
import com.elritra.browser.R
import com.elritra.browser.activity.BookmarkAndWebHistoryActivity
import com.elritra.browser.adapter.WebHistoryAdapter
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.WebHistoryBean
import com.elritra.browser.db.dao.WebHistoryBeanDao
import com.elritra.browser.extensions.*
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.ConfigManager
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.presenter.BrowserDataOperateContract
import com.elritra.browser.presenter.BrowserDataOperatePresenter
import com.elritra.browser.widget.StickyHeaderDecoration
import kotlinx.android.synthetic.main.fragment_web_history.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 历史记录
 */
class WebHistoryFragment : Fragment(),BrowserDataOperateContract.View, View.OnClickListener{

    /**
     * Inflated once per fragment instance and reused on later onCreateView calls.
     */
    private var rootView: View? = null

    private var adapter: WebHistoryAdapter? = null
    /**
     * Handed to the adapter when the adapter is built; later loads go through the adapter's clear
     * and addMoreDatas.
     */
    private var webHistoryBeanList : MutableList<WebHistoryBean> = ArrayList()

    private var presenter : BrowserDataOperatePresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflated with a null parent, and only when no cached view exists yet.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web_history, null)
        }
        // A view that still has a parent cannot be added to another ViewGroup, so the cached view
        // is detached before it is returned.
        val parent = rootView!!.parent
        if (parent != null && parent is ViewGroup) {
            parent.removeView(rootView)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Must exist before any deletion, because deleteHistories sends its request through it.
        presenter = BrowserDataOperatePresenter(this)

        checkAll.setOnClickListener(this)
        delete.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(context)
        commonList.layoutManager = layoutManager
        activity?.let {
            commonList.addItemDecoration(StickyHeaderDecoration(it, object : StickyHeaderDecoration.DecorationCallback{

                // Builds the header label for a row from its browseDate: today and yesterday get
                // localized strings, and dates in the current year drop their first five
                // characters. If a formatted string is shorter than five characters, the full
                // string is used instead. An out-of-range position or a missing adapter yields
                // null.
                override fun getGroupId(position: Int): String? {
                    try {
                        adapter?.let {
                            val browseDate = it.datas[position].browseDate
                            if (browseDate.isToday()) {
                                return resources.getString(R.string.today)
                            } else if (browseDate.isYesterday()) {
                                return resources.getString(R.string.yesterday)
                            } else if (browseDate.isCurrentYear()) {
                                try {
                                    return browseDate.dateFormat()?.substring(5)
                                } catch (e: IndexOutOfBoundsException) {
                                    return browseDate.dateFormat()
                                }

                            } else {
                                return browseDate.dateFormat()
                            }
                        }
                    } catch (e: IndexOutOfBoundsException) {
                    }
                    return null
                }
            }))
        }
        commonList.isNestedScrollingEnabled = true
        // Stays null when there is no context, which is why every later adapter call is null-safe.
        adapter = context?.let { WebHistoryAdapter(it, webHistoryBeanList) }
        commonList.adapter = adapter

        adapter?.setOperateCallback(object : WebHistoryAdapter.OperateCallback{

            override fun onQuiteEditMode() {
                val activity = activity as? BookmarkAndWebHistoryActivity
                activity?.quitEditMode()
            }

            // Passes a fresh ArrayList, so deleteHistories iterates its own list rather than the
            // one the adapter supplied.
            override fun onDelete(dataList: MutableList<WebHistoryBean>) {
                deleteHistories(ArrayList(dataList))
            }

            // For example, 3 checked entries give an enabled red "Delete(3)" label, while 0 gives
            // a disabled grey "Delete". The tag records the check-all state that onClick reads
            // later.
            override fun onCheck(checkedCount: Int, isAll: Boolean) {

                if (checkedCount > 0) {
                    delete.isEnabled = true
                    delete.text = getString(R.string.delete) + "(" + checkedCount + ")"
                    delete.setTextColor(Color.parseColor("#ff4747"))
                } else {
                    delete.isEnabled = false
                    delete.text = getString(R.string.delete)
                    delete.setTextColor(Color.parseColor("#d8d8d8"))
                }

                if (isAll) {
                    checkAll.text = getString(R.string.cancelCheckAll)
                    checkAll.tag = "cancelCheckAll"
                } else {
                    checkAll.text = getString(R.string.checkAll)
                    checkAll.tag = "checkAll"
                }
            }

            // The url goes back to the caller with RESULT_OK before the activity finishes. The
            // analytics event, labelled with the url, is sent only if a tracker is available.
            override fun onItemClick(data: WebHistoryBean) {
                val intent = Intent()
                intent.putExtra("url", data.url)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()

                val tracker = FingerApp.getTracker()
                tracker?.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_category_history))
                        .setAction(getString(R.string.ga_event_history_click))
                        .setLabel(data.url.toString())
                        .build())
            }

        })

        loadHistories()
    }

    fun refreshData() {
        loadHistories()
    }

    /**
     * Replaces the adapter's contents with every history row, sorted by BrowseDate in descending
     * order. It then lets dealEmptyView show the history icon and prompt when nothing is left.
     */
    private fun loadHistories() {
        val histories = ArrayList<WebHistoryBean>()
        val historyQbd = DBManager.getDaoSession()!!.webHistoryBeanDao.queryBuilder().orderDesc(WebHistoryBeanDao.Properties.BrowseDate)
        val historyQ = historyQbd.build()
        histories.addAll(historyQ.list())

        adapter?.clear()
        adapter?.addMoreDatas(histories)

        commonList.dealEmptyView(R.drawable.icon_history, getString(R.string.noHistoryPrompt))
    }

    /**
     * Entering edit mode clears all checks and slides operateBox in over 200 ms, making it visible
     * when the animation starts. Leaving slides it out and sets it to GONE only once the animation
     * ends, so it stays visible during the slide.
     */
    fun setEditMode(editMode: Boolean) {
        adapter?.setEditMode(editMode)
        if (editMode) {
            adapter?.unCheckAll()
            operateBox?.let {
                it.showViewOnYWithAnim(200, object : Animator.AnimatorListener {

                    override fun onAnimationStart(animation: Animator?) {
                        operateBox.visibility = View.VISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {}

                })
            }
        } else {
            operateBox?.let {
                it.hideViewOnYWithAnim(200, object : Animator.AnimatorListener {

                    override fun onAnimationStart(animation: Animator?) {}

                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {
                        operateBox.visibility = View.GONE
                    }

                })
            }
        }
    }

    /**
     * True only when the adapter exists and holds at least one row.
     */
    fun canEditable(): Boolean {
        return adapter != null && adapter!!.datas.size > 0
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.checkAll -> {
                // onCheck sets the tag to "cancelCheckAll" when all entries are checked. A null or
                // "checkAll" tag checks all.
                if (checkAll.tag != null && checkAll.tag != "checkAll") {
                    adapter?.unCheckAll()
                } else {
                    adapter?.checkAll()
                }

            }
            R.id.delete -> {
                // Removal of the checked entries is left to the adapter.
                adapter?.deleteChecked()

            }
        }
    }

    /**
     * Each entry is deleted from the database and removed from the adapter first, so local
     * deletion happens whether or not the cloud request is made. Entries are marked "del" before
     * CloudData is built, so every serialized entry carries that action. The two empty lists leave
     * the other CloudData sections empty.
     */
    private fun deleteHistories(histories: List<WebHistoryBean>) {
        val daoSession = DBManager.getDaoSession()!!
        for (history in histories) {
            daoSession.webHistoryBeanDao.delete(history)
            adapter?.removeItem(history)
            history.action = "del"
        }

        val cloudData = CloudData(ArrayList(), ArrayList(), histories)

        AppSettings.getUserData()?.let {
            // Seconds, not milliseconds: 5500 ms gives 5. The same value goes into both the token
            // source and the ts parameter.
            val date = System.currentTimeMillis() / 1000
            // The token source is uid, platform, timestamp and sign key joined with "&". It is
            // passed through getEncryptedString before being placed in the URL.
            val tokenSource = StringBuilder()
            tokenSource.append(it.uid).append("&").append(it.platform)
                    .append("&").append(date).append("&").append("YOUR_SIGN_KEY")
            val url = StringBuilder()
            val packageName = FingerApp.instance.packageName
            val versionName = FingerApp.instance.getAppVersionName()
            val qid = ConfigManager.getChannel(FingerApp.instance)
            url.append("https://cloud.example/browser/dataoperate/index.html?token=")
                    .append(tokenSource.toString().getEncryptedString())
                    .append("&snsid=").append(it.uid).append("&pt=").append(it.platform)
                    .append("&ts=").append(date).append("&package=").append(packageName).append("&v=").append(versionName)
                    .append("&qid=").append(qid)

            val mediaType = MediaType.parse("application/json; charset=utf-8")
            // Gson turns the CloudData, including the histories marked "del", into the JSON body;
            // GsonProvider.gson must already be set.
            val requestBody = RequestBody.create(mediaType, GsonProvider.gson!!.toJson(cloudData))
            presenter?.operateBrowserData(url.toString(), requestBody)
        }

        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
        commonList.dealEmptyView(R.drawable.icon_history, getString(R.string.noHistoryPrompt))
    }

    /**
     * Deletes the rows locally just as deleteHistories does, but without marking them. The request
     * body it builds has the shape {"hrlst":[{...,"action":"alldel"}]}, with a single object in
     * the array.
     */
    private fun clearHistories(histories: List<WebHistoryBean>) {
        val daoSession = DBManager.getDaoSession()!!
        for (history in histories) {
            daoSession.webHistoryBeanDao.delete(history)
            adapter?.removeItem(history)
        }

        AppSettings.getUserData()?.let {
            val date = System.currentTimeMillis() / 1000
            val tokenSource = StringBuilder()
            tokenSource.append(it.uid).append("&").append(it.platform)
                    .append("&").append(date).append("&").append("YOUR_SIGN_KEY")
            val url = StringBuilder()
            val packageName = FingerApp.instance.packageName
            val versionName = FingerApp.instance.getAppVersionName()
            val qid = ConfigManager.getChannel(FingerApp.instance)
            url.append("https://cloud.example/browser/dataoperate/index.html?token=")
                    .append(tokenSource.toString().getEncryptedString())
                    .append("&snsid=").append(it.uid).append("&pt=").append(it.platform)
                    .append("&ts=").append(date).append("&package=").append(packageName).append("&v=").append(versionName)
                    .append("&qid=").append(qid)
            val historyJson = JSONObject()
            for (history in histories) {
                historyJson.put("historicalID", history.historicalID)
            }
            historyJson.put("action", "alldel")
            val jsonArray = JSONArray()
            jsonArray.put(historyJson)
            val jsonObject = JSONObject()
            jsonObject.put("hrlst", jsonArray)
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, jsonObject.toString())
            presenter?.operateBrowserData(url.toString(), requestBody)
        }

        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
        commonList.dealEmptyView(R.drawable.icon_history, getString(R.string.noHistoryPrompt))
    }

    /**
     * The presenter callbacks leave the UI unchanged; local deletion has already finished before
     * the request is sent.
     */
    override fun operateBrowserDataStart() {

    }

    override fun operateBrowserDataSuccess() {
    }

    override fun operateBrowserDataFail(status: String, msg: String) {
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no bundle; it loads its data itself in
         * onViewCreated.
         */
        fun newInstance(): WebHistoryFragment {
            return WebHistoryFragment()
        }
    }

}
