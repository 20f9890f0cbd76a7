/*
 * Shows downloads in two tabs, one for files still downloading and one for finished files, each a
 * DownloadFragment, and keeps both current from RxBus events. The edit button switches an edit
 * mode whose state is kept in the button's tag ("edit" or "cancel"). Entering the mode locks
 * paging and tab clicks. Changing page, or a finished download that leaves the shown list with
 * nothing editable, returns to normal mode. The two subscriptions made in dealEvent deliver on the
 * main thread and are disposed in onDestroy, which also dismisses the shared PlayerManager.
 */
package com.elritra.browser.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.adapter.base.NewsPagerAdapter
import com.elritra.browser.extensions.clickable
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.fragment.DownloadFragment
import com.elritra.browser.net.download.DownloadFileBeanState
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.DownloadSpeedEvent
import com.elritra.browser.rx.event.DownloadStateEvent
import com.elritra.browser.widget.player.PlayerManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_file_manager.*

class FileManagerActivity: BaseActivity() {
    private val tag = FileManagerActivity::class.java.simpleName
    private var netDisposable: Disposable? = null
    private var downloadDisposable: Disposable? = null
    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    // The argument picks the list: false for downloads in progress, true for finished ones. Pages
    // 0 and 1 map to these two, and every currentItem check below relies on that order.
    private val mDownloadingFragment = DownloadFragment.newInstance(false)
    private val mDownloadSuccessFragment = DownloadFragment.newInstance(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        // The tag decides the action, not the text, so changeToEditMode and quitEditMode must
        // always set both together.
        edit.setOnClickListener {
            if (edit.tag == "edit") {
                changeToEditMode()
            } else if (edit.tag == "cancel"){
                quitEditMode()
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only pages 0 and 1 exist. After the edit button's visibility is refreshed,
            // quitEditMode runs for every page, so a newly selected page never starts in edit
            // mode.
            override fun onPageSelected(position: Int) {
                when(position) {
                    0 -> {
                        viewPager.currentItem = 0
                        checkEditable()
                    }
                    1 -> {
                        viewPager.currentItem = 1
                        checkEditable()
                    }
                }
                quitEditMode()
            }
        })
        // A limit of 2 keeps both fragments alive, so events can update the page that is not
        // shown.
        viewPager.offscreenPageLimit = 2
        viewPager.pageMargin = dp2px(5f)
        fragmentList.add(mDownloadingFragment)
        fragmentList.add(mDownloadSuccessFragment)
        titleList.add(resources.getString(R.string.downloading))
        titleList.add(resources.getString(R.string.downloadSuccess))
        // The adapter pairs fragmentList and titleList by index, and setupWithViewPager labels the
        // tabs from the adapter's page titles.
        val adapter = NewsPagerAdapter(supportFragmentManager, fragmentList, titleList)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        dealEvent()
    }

    // Only the fragment on the current page enters edit mode; the other page is left as it is.
    private fun changeToEditMode() {
        if (viewPager.currentItem == 0) {
            mDownloadingFragment.setEditMode(true)
        } else if (viewPager.currentItem == 1) {
                mDownloadSuccessFragment.setEditMode(true)
        }
        edit.tag = "cancel"
        edit.text = getString(R.string.cancel)
        // Paging and tab clicks are disabled so the user stays on the page being edited until
        // quitEditMode turns them back on.
        viewPager.setScrollAble(false)
        tabLayout.clickable(false)
    }

    fun quitEditMode() {
        if (viewPager.currentItem == 0) {
            mDownloadingFragment.setEditMode(false)
        } else if (viewPager.currentItem == 1) {
            mDownloadSuccessFragment.setEditMode(false)
        }
        edit.tag = "edit"
        edit.text = getString(R.string.edit)
        viewPager.setScrollAble(true)
        tabLayout.clickable(true)
    }

    // Hides the edit button (GONE) when the current page's fragment reports that nothing can be
    // edited.
    fun checkEditable() {
        if (viewPager.currentItem == 0) {
            edit.visibility = if (mDownloadingFragment.canEditable()) View.VISIBLE else View.GONE
        } else if (viewPager.currentItem == 1) {
            edit.visibility = if (mDownloadSuccessFragment.canEditable()) View.VISIBLE else View.GONE
        }
    }

    /**
     * 处理事件
     */
    private fun dealEvent() {
        // onBackpressureBuffer keeps bursts of events instead of dropping them. observeOn moves
        // handling to the main thread because the handlers touch views.
        downloadDisposable = RxBus.toFlowable(DownloadStateEvent::class.java).onBackpressureBuffer()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<DownloadStateEvent> { event ->
                val bean = event.downloadFile
                if (bean != null) {
                    // Every state change goes to the in-progress list; only DOWNLOADSUCCESS also
                    // refreshes the finished list.
                    mDownloadingFragment.notifyDataChanged(bean)
                    if (bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                        mDownloadSuccessFragment.notifySuccessDataChanged()
                        // If the in-progress page is shown and nothing in it can be edited any
                        // more, edit mode is ended so the button does not stay on "cancel".
                        if (viewPager.currentItem == 0 && !mDownloadingFragment.canEditable()) {
                            mDownloadingFragment.setEditMode(false)
                            quitEditMode()
                        }
                    }
                }
            })

        netDisposable = RxBus.toFlowable(DownloadSpeedEvent::class.java).onBackpressureBuffer()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<DownloadSpeedEvent> { event ->
                val speed = event.speed
                val bean = event.downloadFile
                // Speed events without a bean are ignored.
                if (bean != null) {
                    mDownloadingFragment.notifyNetSpeed(bean, speed)
                }
            })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While the player is showing, Back only closes it; a second press leaves the activity.
        if (PlayerManager.isShown()) {
            PlayerManager.dismiss()
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses whenever the activity leaves the foreground.
        PlayerManager.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        PlayerManager.dismiss()
        // Both subscriptions are disposed so RxBus stops calling handlers that touch this
        // destroyed activity's views.
        if (downloadDisposable != null && downloadDisposable?.isDisposed == false) {
            downloadDisposable?.dispose()
        }
        if (netDisposable != null && netDisposable?.isDisposed == false) {
            netDisposable?.dispose()
        }
    }

}
