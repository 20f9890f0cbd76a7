/*
 * Shows the download records stored in the database as a list, either the finished downloads or
 * all the unfinished ones, chosen by a flag kept in the fragment arguments. After the view is
 * created, the RecyclerView and a DownloadAdapter are set up, an item callback is attached, and
 * initData fills the adapter from a DAO query. Other code pushes progress through
 * notifyDataChanged and notifyNetSpeed, matching rows by url. It switches edit mode through
 * setEditMode, and the adapter's onCheck callback keeps the delete and check-all buttons in step
 * with the selection.
 */
package com.elritra.browser.fragment

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.activity.FileManagerActivity
import com.elritra.browser.adapter.DownloadAdapter
import com.elritra.browser.db.bean.DownloadFileBean
import com.elritra.browser.db.dao.DownloadFileBeanDao
import com.elritra.browser.db.DBManager
import com.elritra.browser.net.download.DownloadFileBeanState
import com.elritra.browser.service.DownloadService
import com.elritra.browser.extensions.dealEmptyView
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.hideViewOnYWithAnim
import com.elritra.browser.extensions.installApk
import com.elritra.browser.extensions.isApkFile
import com.elritra.browser.extensions.showViewOnYWithAnim
import com.elritra.browser.widget.player.PlayerManager
import java.io.File

class DownloadFragment : Fragment(), View.OnClickListener {
    private var mView: View? = null
    private var mDownloadAdapter: DownloadAdapter? = null
    // Kept in the arguments, so that the fragments the FragmentManager restores (after recreate) still have it.
    private var mShowDownloaded: Boolean
        get() = arguments?.getBoolean("showDownloaded") ?: false
        set(value) { arguments = Bundle().apply { putBoolean("showDownloaded", value) } }
    /**
     * Starts false, so the first video opened here first dismisses a player that is already on
     * screen. This code then sets it true and never clears it, so later plays from this fragment
     * skip that dismissal.
     */
    private var mCurrentPageShowPlayer: Boolean = false
    /**
     * This list is passed to DownloadAdapter at construction. The rest of the fragment reads and
     * updates rows through mDownloadAdapter.datas, not through this field.
     */
    private var mDownloadFileBeanList: MutableList<DownloadFileBean> = ArrayList()

    companion object {
        // The flag is stored in the arguments before the fragment is attached, so onViewCreated and
        // initData already see it.
        fun newInstance(showDownloaded: Boolean): DownloadFragment {
            val fragment = DownloadFragment()
            fragment.mShowDownloaded = showDownloaded
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is reused; detach it from a previous parent first
        if (mView == null) mView = inflater.inflate(R.layout.fragment_download, null)
        (mView!!.parent as? ViewGroup)?.removeView(mView)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.checkAll).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.delete).setOnClickListener(this)
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.commonList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.commonList).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.commonList).itemAnimator?.changeDuration = 0
        // With no context the adapter stays null, which is why the public notify and edit methods
        // first check mDownloadAdapter for null.
        mDownloadAdapter = context?.let { DownloadAdapter(it, mDownloadFileBeanList) }
        requireView().findViewById<RecyclerView>(R.id.commonList).adapter = mDownloadAdapter
        mDownloadAdapter?.setVideoOperateCallback(object : DownloadAdapter.VideoOperateCallback {

            override fun onItemClick(data: DownloadFileBean) {
                // Picks the service action from the row's state. A failed or paused row sends
                // ACTION_DOWNLOAD, a running row sends ACTION_PAUSEDOWNLOAD, and a finished row is
                // opened as in onImageClick. Any other state does nothing.
                if (data.state == DownloadFileBeanState.DOWNLOADFAIL.ordinal) {
                    val extras = Bundle()
                    extras.putString("url", data.url)
                    // The service receives only the url and the action, so the url is what
                    // identifies the download.
                    extras.putInt("action", DownloadService.ACTION_DOWNLOAD)
                    if (context != null) context!!.startService(Intent(context, DownloadService::class.java).putExtras(extras))
                } else if (data.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {
                    val extras = Bundle()
                    extras.putString("url", data.url)
                    extras.putInt("action", DownloadService.ACTION_DOWNLOAD)
                    if (context != null) context!!.startService(Intent(context, DownloadService::class.java).putExtras(extras))
                } else if (data.state == DownloadFileBeanState.DOWNLOADING.ordinal) {
                    val extras = Bundle()
                    extras.putString("url", data.url)
                    extras.putInt("action", DownloadService.ACTION_PAUSEDOWNLOAD)
                    if (context != null) context!!.startService(Intent(context, DownloadService::class.java).putExtras(extras))
                } else if (data.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                    onImageClick(data)
                }
            }

            override fun onImageClick(data: DownloadFileBean) {
                val videoUrl = data.localPath
                // An APK is installed only once its state is DOWNLOADSUCCESS, and an unfinished
                // APK click does nothing. Any other file goes to the player from localPath
                // whatever its state.
                if (File(videoUrl).isApkFile()) {
                    if (data.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                        if (activity != null) {
                            File(data.localPath).installApk(activity!!)
                        }
                    }
                } else {
                    if (!mCurrentPageShowPlayer && PlayerManager.isShown()) PlayerManager.dismiss()
                    if (activity != null) {
                        PlayerManager.playVideo(activity!!, videoUrl, data.downloadName, true, object : PlayerManager.PlayerClickCallback {})
                    }
                    mCurrentPageShowPlayer = true
                }
            }

            override fun onDeleteVideo() {
                dealEmptyView()
            }

            // Called with the adapter's current selection. For example, 3 checked rows give an
            // enabled red "delete(3)" label, and 0 gives a disabled grey label without a count.
            override fun onCheck(checkedCount: Int, isAllChecked: Boolean) {
                if (checkedCount > 0) {
                    requireView().findViewById<TextView>(R.id.delete).isEnabled = true
                    requireView().findViewById<TextView>(R.id.delete).text = getString(R.string.delete) + "(" + checkedCount + ")"
                    requireView().findViewById<TextView>(R.id.delete).setTextColor(Color.parseColor("#ff4747"))
                } else {
                    requireView().findViewById<TextView>(R.id.delete).isEnabled = false
                    requireView().findViewById<TextView>(R.id.delete).text = getString(R.string.delete)
                    requireView().findViewById<TextView>(R.id.delete).setTextColor(Color.parseColor("#d8d8d8"))
                }
                // The tag stored here is what onClick reads to decide whether the check-all button
                // checks or unchecks everything.
                if (isAllChecked) {
                    requireView().findViewById<TextView>(R.id.checkAll).text = getString(R.string.cancelCheckAll)
                    requireView().findViewById<TextView>(R.id.checkAll).tag = "cancelCheckAll"
                } else {
                    requireView().findViewById<TextView>(R.id.checkAll).text = getString(R.string.checkAll)
                    requireView().findViewById<TextView>(R.id.checkAll).tag = "checkAll"
                }
            }

            override fun onQuiteEditMode() {
                (activity as? FileManagerActivity)?.quitEditMode()
            }
        })
        initData()
    }

    /**
     * Copies currentSize, totalSize and state into the adapter's row with the same url. A row that
     * is not found is ignored, and before the adapter exists the call does nothing.
     */
    fun notifyDataChanged(downloadFileBean: DownloadFileBean) {
        if (mDownloadAdapter == null) return
        val targetDownloadFileBean = findDownloadFileBeanInList(downloadFileBean)
        if (targetDownloadFileBean != null) {
            targetDownloadFileBean.currentSize = downloadFileBean.currentSize
            targetDownloadFileBean.totalSize = downloadFileBean.totalSize
            targetDownloadFileBean.state = downloadFileBean.state
            // A finished download no longer matches the unfinished-list query, and it does match
            // the finished-list query. So both lists are re-queried instead of just redrawing one
            // row.
            if (downloadFileBean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                initData()
            } else {
                // Redraws only this row, and onViewCreated set changeDuration to 0 so that
                // frequent progress updates do not animate.
                mDownloadAdapter!!.notifyItemChanged(mDownloadAdapter!!.datas.indexOf(targetDownloadFileBean))
            }
        }
    }

    /**
     * Looks up the row by url and hands its position and the speed value to the adapter. Nothing
     * happens if the row is not in the list.
     */
    fun notifyNetSpeed(downloadFileBean: DownloadFileBean, speed: Long) {
        if (mDownloadAdapter == null) return
        val targetDownloadFileBean = findDownloadFileBeanInList(downloadFileBean)
        if (targetDownloadFileBean != null) mDownloadAdapter!!.notifyNetSpeed(mDownloadAdapter!!.datas.indexOf(targetDownloadFileBean), speed)
    }

    fun notifySuccessDataChanged() {
        initData()
    }

    /**
     * Linear search by url, where the first match wins. A null argument returns null. The caller
     * must have checked that mDownloadAdapter is non-null, because the loop dereferences it with
     * !!.
     */
    private fun findDownloadFileBeanInList(downloadFileBean: DownloadFileBean?): DownloadFileBean? {
        var targetDownloadFileBean: DownloadFileBean? = null
        if (downloadFileBean == null) return targetDownloadFileBean
        for (temp: DownloadFileBean in mDownloadAdapter!!.datas) {
            if (temp.url == downloadFileBean.url) {
                targetDownloadFileBean = temp
                break
            }
        }
        return targetDownloadFileBean
    }

    private fun initData() {
        var downloadFiles: List<DownloadFileBean>? = null
        // Throws if DBManager has no session, so the database must be set up before this fragment
        // shows its view.
        val mDaoSession = DBManager.getDaoSession()!!
        // The two queries use eq and notEq on the same state, so a record lands in exactly one of
        // the two kinds of list. Both lists are newest first by CreateDateTimeStamp.
        downloadFiles = if (mShowDownloaded) {
            mDaoSession.downloadFileBeanDao.queryBuilder().where(DownloadFileBeanDao.Properties.State.eq(DownloadFileBeanState.DOWNLOADSUCCESS.ordinal)).orderDesc(DownloadFileBeanDao.Properties.CreateDateTimeStamp).build().list()
        } else {
            mDaoSession.downloadFileBeanDao.queryBuilder().where(DownloadFileBeanDao.Properties.State.notEq(DownloadFileBeanState.DOWNLOADSUCCESS.ordinal)).orderDesc(DownloadFileBeanDao.Properties.CreateDateTimeStamp).build().list()
        }
        // The adapter is emptied before the fresh query result is added, so a reload does not
        // append duplicates.
        mDownloadAdapter?.clear()
        mDownloadAdapter?.addMoreDatas(downloadFiles)
        dealEmptyView()
    }

    /**
     * Does nothing when detached. Otherwise it sets the list's empty prompt, with a different text
     * and a 45 or 50 dp size value for each list kind. It then asks FileManagerActivity to
     * re-check editability, which can read canEditable.
     */
    private fun dealEmptyView() {
        if (activity == null) return
        if (mShowDownloaded) requireView().findViewById<RecyclerView>(R.id.commonList).dealEmptyView(R.drawable.icon_file, activity!!.getString(R.string.noDownloadedVideoPrompt), activity!!.dp2px(45.0f))
        else requireView().findViewById<RecyclerView>(R.id.commonList).dealEmptyView(R.drawable.icon_file, activity!!.getString(R.string.noCachedVideoPrompt), activity!!.dp2px(50.0f))
        (activity as? FileManagerActivity)?.checkEditable()
    }

    /**
     * Switches the adapter's edit mode and slides the operate box in or out over 200 ms. If the
     * view is not created yet, only the adapter is switched.
     */
    fun setEditMode(editMode: Boolean) {
        mDownloadAdapter?.setEditMode(editMode)
        if (editMode) {
            // Entering edit mode clears any old selection, so the selection starts from zero
            // checked rows.
            mDownloadAdapter?.unCheckAll()
            val operateBox = view?.findViewById<View>(R.id.operateBox)
            if (null != operateBox) {
                operateBox.showViewOnYWithAnim(200, object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                        // The box is made visible as the show animation starts, so it can be seen
                        // while it slides in.
                        requireView().findViewById<View>(R.id.operateBox).visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {

                    }

                    override fun onAnimationRepeat(animation: Animator?) {

                    }
                })
            }
        } else {
            val operateBox = view?.findViewById<View>(R.id.operateBox)
            if (null != operateBox) {
                operateBox.hideViewOnYWithAnim(200, object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator?) {
                        // The box is removed from layout only after the hide animation ends, so
                        // the slide-out stays visible.
                        requireView().findViewById<View>(R.id.operateBox).visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }
        }
    }

    /**
     * True only when the adapter exists and holds at least one row.
     */
    fun canEditable(): Boolean {
        return if (mDownloadAdapter == null) false else mDownloadAdapter!!.datas.size > 0
    }

    override fun onClick(v: View?) {
        // Assumes a non-null view, since v!! throws otherwise.
        when (v!!.id) {
            R.id.delete -> {
                // Removes the rows the adapter has marked as checked.
                mDownloadAdapter?.deleteChecked()
            }
            R.id.checkAll -> {
                // The tag holds the action the button currently offers
                if (requireView().findViewById<TextView>(R.id.checkAll).tag == null || requireView().findViewById<TextView>(R.id.checkAll).tag == "checkAll") {
                    mDownloadAdapter?.checkAll()
                } else {
                    mDownloadAdapter?.unCheckAll()
                }
            }
            else -> {
            }
        }
    }

}
