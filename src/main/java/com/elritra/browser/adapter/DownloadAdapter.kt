/*
 * Binds download records to list rows, showing each one's name, its size or percent, a thumbnail
 * or an APK label, a progress bar and a state line, and lets the user select rows for deletion.
 * Per-row speed comes in through notifyNetSpeed and is stored by position, so it appears only when
 * that row is rebound in the downloading state. The click handlers, checkAll, unCheckAll and
 * deleteChecked all change the selection in mCheckedList, then report the count to the registered
 * callback. setEditMode shows or hides the checkboxes by rebinding every row, and deleteChecked
 * sends DownloadService one delete request per selected item.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.DownloadFileBean
import com.elritra.browser.extensions.autoDecimal2
import com.elritra.browser.extensions.convertToBitmap
import com.elritra.browser.extensions.getFileName
import com.elritra.browser.extensions.isApkFile
import com.elritra.browser.extensions.totalSize
import com.elritra.browser.manager.FileManager
import com.elritra.browser.net.download.DownloadFileBeanState
import com.elritra.browser.service.DownloadService
import java.io.File
import java.text.DecimalFormat

class DownloadAdapter(private val mContext: Context, mDatas: MutableList<DownloadFileBean>) : CommonRecyclerAdapter<DownloadFileBean>(mContext, mDatas) {
    /**
     * The user's selection. Lookups use contains and remove, so matching relies on
     * DownloadFileBean equality, and rows bound outside edit mode drop their item from it.
     */
    private val mCheckedList = ArrayList<DownloadFileBean>()
    private var editMode = false
    /**
     * Stays null until setVideoOperateCallback is called, and until then every notification below
     * is skipped without error.
     */
    private var mCallback: VideoOperateCallback? = null

    // Download speed per position, in Kb/s
    private val mSpeedList = ArrayList<Long>()

    init {
        // The range is inclusive, so this fills 1002 zero slots. Indexed set and get then work
        // without growing the list, and notifyNetSpeed ignores positions beyond them.
        for (i in 0..1001) {
            mSpeedList.add(0)
        }
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(inflater!!.inflate(R.layout.item_file_download, parent, false))
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: DownloadFileBean) {
        viewHolder?.itemView?.findViewById<TextView>(R.id.downloadName)?.text = data.downloadName

        // For m3u8 downloads, a finished file shows the size of its copy in the finger file
        // directory, in whole megabytes by integer division (5,767,168 bytes gives 5M). Until then
        // it shows a percent capped at 100: currentSize 750 of totalSize 1000 gives 75%, and a
        // zero total gives 0%.
        if (data.localPath.contains(".m3u8")) {
            if (data.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                viewHolder?.itemView?.findViewById<TextView>(R.id.progressText)?.text = "${File(FileManager.getFingerFileDir()+data.localPath.getFileName()).totalSize()/1024/1024}M"
            } else {
                var percent = 0
                if (data.totalSize == 0L) {
                    percent = 0
                } else {
                    percent = Math.min(100, (data.currentSize * 100 / data.totalSize).toInt())
                }
                viewHolder?.itemView?.findViewById<TextView>(R.id.progressText)?.text = "$percent%"
            }
        } else {
            // Other files show the total size in megabytes before autoDecimal2 formats it, e.g.
            // 1,572,864 bytes gives 1.5.
            viewHolder?.itemView?.findViewById<TextView>(R.id.progressText)?.text = (data.totalSize.toFloat() / 1024 / 1024).autoDecimal2() +"M"
        }

        // An APK gets a text label tinted with mainColor in place of the thumbnail, and other
        // files swap back, because recycled rows keep the visibility they had before.
        if (File(data.localPath).isApkFile()) {
            viewHolder?.itemView?.findViewById<TextView>(R.id.unKnownFileType)?.visibility = View.VISIBLE
            viewHolder?.itemView?.findViewById<TextView>(R.id.unKnownFileType)?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mainColor))
            viewHolder?.itemView?.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.GONE
            viewHolder?.itemView?.findViewById<TextView>(R.id.unKnownFileType)?.text = "APK"
        } else {
            viewHolder?.itemView?.findViewById<TextView>(R.id.unKnownFileType)?.visibility = View.GONE
            viewHolder?.itemView?.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.VISIBLE
            // A file without a thumbnail shows the default picture, not that of the row bound before.
            viewHolder?.itemView?.findViewById<ImageView>(R.id.thumbnail)?.setImageResource(R.drawable.image_default)
            // Only a non-empty thumbnail string is decoded into a bitmap.
            if(data.thumbnail != null){
                if(!data.thumbnail.isNullOrEmpty()){
                    viewHolder?.itemView?.findViewById<ImageView>(R.id.thumbnail)
                        ?.setImageBitmap(data.thumbnail.convertToBitmap())
                }
            }
        }

        // A finished download keeps the bar's space but hides it. Otherwise progress is a float
        // percent truncated to an int, so 1 of 3 gives 33. With a zero total, only the progress is
        // reset and the visibility stays as the row had it.
        if (data.totalSize != 0L) {
            if (data.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                viewHolder?.itemView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
            } else {
                viewHolder?.itemView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                val f = (data.currentSize.toFloat() / data.totalSize.toFloat()) * 100
                viewHolder?.itemView?.findViewById<ProgressBar>(R.id.progressBar)?.progress = f.toInt()
            }
        } else {
            viewHolder?.itemView?.findViewById<ProgressBar>(R.id.progressBar)?.progress = 0
        }

        // Waiting, paused and failed share one amber colour. Downloading is black and shows the
        // speed, and any other state hides the line.
        if (data.state == DownloadFileBeanState.WAITTODOWNLOAD.ordinal) {
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = mContext.getString(R.string.waiting)
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#f0bc2c"))
        } else if (data.state == DownloadFileBeanState.DOWNLOADING.ordinal) {
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#000000"))

            // Speeds of 1024 Kb/s or more switch to M/s with one decimal, so 1536 gives 1.5M/s,
            // while 800 stays 800Kb/s.
            if (mSpeedList.get(realPosition) >= 1024) {
                val f = mSpeedList.get(realPosition).toFloat() / 1024
                val fm = DecimalFormat("##0.0")
                viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = "${fm.format(f)}" + "M/s"
            } else {
                viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = "${mSpeedList.get(realPosition)}Kb/s"
            }
        } else if (data.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = mContext.getString(R.string.paused)
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#f0bc2c"))
        } else if (data.state == DownloadFileBeanState.DOWNLOADFAIL.ordinal) {
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = mContext.getString(R.string.downloadFail)
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#f0bc2c"))
        } else {
            viewHolder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.GONE
        }

        // The icon follows the selection even while the checkbox is hidden.
        if (mCheckedList.contains(data)) {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.setImageResource(R.drawable.icon_cb_checked)
        } else {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.setImageResource(R.drawable.icon_cb_uncheck)
        }
        if (isEditMode()) {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.visibility = View.VISIBLE
        } else {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.visibility = View.GONE
            // Outside edit mode, binding a row drops its item from the selection, so selections
            // clear as rows are rebound after edit mode ends.
            if (mCheckedList.contains(data)) {
                mCheckedList.remove(data)
            }
            if (data.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal || data.state == DownloadFileBeanState.DOWNLOADFAIL.ordinal) {
            }
        }
        // The thumbnail box reports to onImageClick in both modes.
        viewHolder?.itemView?.findViewById<FrameLayout>(R.id.imageBox)?.setOnClickListener {
            mCallback?.onImageClick(data)
        }
        // The row and position are captured at bind time. In edit mode a tap toggles the
        // selection, reports the count and whether all rows are selected, and rebinds just this
        // row; otherwise it forwards to onItemClick.
        viewHolder?.itemView?.setOnClickListener {
            if (this.isEditMode()) {
                if (mCheckedList.contains(data)) {
                    mCheckedList.remove(data)
                } else {
                    mCheckedList.add(data)
                }
                mCallback?.onCheck(mCheckedList.size, this.isCheckAll())
                this.notifyItemChanged(realPosition)
            } else {
                mCallback?.onItemClick(data)
            }
        }
        // This toggles the selection without checking the mode, but the checkbox is only visible
        // in edit mode.
        viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.setOnClickListener {
            if (mCheckedList.contains(data)) {
                mCheckedList.remove(data)
            } else {
                mCheckedList.add(data)
            }
            mCallback?.onCheck(mCheckedList.size, this.isCheckAll())
            this.notifyItemChanged(realPosition)
        }
    }

    /**
     * The speed is kept until the next call for this position and is shown on the rebind requested
     * here. Positions past the list are dropped.
     */
    fun notifyNetSpeed(position: Int, speed: Long) {
        if (position >= mSpeedList.size) {
            return
        }
        mSpeedList[position] = speed
        notifyItemChanged(position)
    }

    /**
     * An unchanged value returns with no rebind and no callback. Every row is rebound so the
     * checkboxes appear or disappear, and onQuiteEditMode fires only on leaving.
     */
    fun setEditMode(editMode: Boolean) {
        if (this.editMode == editMode) {
            return
        }
        this.editMode = editMode
        notifyDataSetChanged()
        if (!editMode) {
            mCallback?.onQuiteEditMode()
        }
    }

    /**
     * This replaces the selection with every current item, so with four items onCheck receives 4
     * and true.
     */
    fun checkAll() {
        mCheckedList.clear()
        mCheckedList.addAll(datas)
        mCallback?.onCheck(mCheckedList.size, this.isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * On an empty list the reported isAll is true, since 0 equals 0.
     */
    fun unCheckAll() {
        mCheckedList.clear()
        mCallback?.onCheck(mCheckedList.size, this.isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * Only the counts are compared, not which items are selected.
     */
    private fun isCheckAll(): Boolean {
        return datas.size == mCheckedList.size
    }

    fun deleteChecked() {
        // Each checked item is removed from the adapter and the service is sent its url with the
        // delete action. onDeleteVideo fires once per deleted item. A checked item that has left the
        // list meanwhile (a download that finished moves to the other page) is not deleted from here.
        mCheckedList.retainAll(datas)
        mCheckedList.forEach {
            removeItem(it)
            val bundle = Bundle()
            bundle.putString("url", it.url)
            bundle.putInt("action", DownloadService.ACTION_DELETE)
            mContext.startService(Intent(mContext, DownloadService::class.java).putExtras(bundle))
            mCallback?.onDeleteVideo()
        }
        // The emptied selection is reported as onCheck(0, ...). If no items remain, edit mode
        // ends, which rebinds and fires onQuiteEditMode.
        mCheckedList.clear()
        mCallback?.onCheck(mCheckedList.size, this.isCheckAll())
        if (datas.size == 0) {
            setEditMode(false)
        }
    }

    private fun isEditMode(): Boolean {
        return editMode
    }

    fun setVideoOperateCallback(callback: VideoOperateCallback) {
        mCallback = callback
    }

    /**
     * Events the adapter raises toward its host: deletions, selection changes, taps in normal
     * mode, leaving edit mode and thumbnail taps.
     */
    interface VideoOperateCallback {
        fun onDeleteVideo()
        fun onCheck(checkedCount: Int, isAll: Boolean)
        fun onItemClick(data: DownloadFileBean)
        fun onQuiteEditMode()
        fun onImageClick(data: DownloadFileBean)
    }

    /**
     * Adds nothing to the base holder, so onBind looks up every view by id each time it binds.
     */
    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)
}
