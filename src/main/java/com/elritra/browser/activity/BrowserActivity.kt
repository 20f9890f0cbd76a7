/*
 * Runs the browser's main screen: it builds a FingerBrowser view, routes toolbar and menu clicks
 * to it, and acts as the view for several presenters. Each presenter reports start, success and
 * failure, and those callbacks set paired "requesting" and "succeeded" flags that refreshData
 * reads so it does not start duplicate or repeated fetches. In onCreate, subscriptions to RxBus
 * events for network changes, notifications, navigation, background tabs and home bookmarks are
 * opened; onDestroy disposes them. The page URL and title reported by the browser view are kept in
 * mCurrentUrl and mCurrentTitle, which the menus and history recording read. Results from the
 * search, bookmark/history and QR scan screens come back through onActivityResult and become
 * navigation, while downloads first request storage permission and then start DownloadService.
 */
package com.elritra.browser.activity

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.ActivityOptions
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Pair
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.google.android.gms.analytics.HitBuilders
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.data.UserData
import com.elritra.browser.data.WeatherData
import com.elritra.browser.data.WebsiteData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.HotWordBean
import com.elritra.browser.db.bean.NewsCategoryBean
import com.elritra.browser.db.bean.SectionBean
import com.elritra.browser.db.bean.WebHistoryBean
import com.elritra.browser.db.bean.WebsiteBean
import com.elritra.browser.db.dao.DownloadFileBeanDao
import com.elritra.browser.extensions.hideViewOnYWithAnim
import com.elritra.browser.extensions.showViewOnYWithAnim
import com.elritra.browser.extensions.checkPermissions
import com.elritra.browser.extensions.getEncryptedString
import com.elritra.browser.extensions.autoAddScheme
import com.elritra.browser.extensions.getAppVersionName
import com.elritra.browser.extensions.getUrlFaviconUrl
import com.elritra.browser.extensions.netAvailable
import com.elritra.browser.extensions.wifiAvailable
import com.elritra.browser.extensions.convertToBitmap
import com.elritra.browser.extensions.toast
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.ConfigManager
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.net.download.DownloadFileBeanState
import com.elritra.browser.presenter.BrowserDataOperateContract
import com.elritra.browser.presenter.BrowserDataOperatePresenter
import com.elritra.browser.presenter.CheckUpdateContract
import com.elritra.browser.presenter.CheckUpdatePresenter
import com.elritra.browser.presenter.HotWordContract
import com.elritra.browser.presenter.HotWordPresenter
import com.elritra.browser.presenter.NewsCategoryContract
import com.elritra.browser.presenter.NewsCategoryPresenter
import com.elritra.browser.presenter.RecommendWebsiteContract
import com.elritra.browser.presenter.RecommendWebsitePresenter
import com.elritra.browser.presenter.SectionContract
import com.elritra.browser.presenter.SectionPresenter
import com.elritra.browser.presenter.WeatherContract
import com.elritra.browser.presenter.WeatherPresenter
import com.elritra.browser.presenter.WebsiteContract
import com.elritra.browser.presenter.WebsitePresenter
import com.elritra.browser.receiver.NetReceiver
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.HomeBookmarkInsertAction
import com.elritra.browser.rx.event.NetChangeEvent
import com.elritra.browser.rx.event.NotifyEvent
import com.elritra.browser.rx.event.OpenInBackgroundEvent
import com.elritra.browser.rx.event.ToUrlEvent
import com.elritra.browser.service.DownloadService
import com.elritra.browser.service.LocationHelper
import com.elritra.browser.widget.CommonDialog
import com.elritra.browser.widget.HomeMenuDialog
import com.elritra.browser.widget.ScanResultDialog
import com.elritra.browser.widget.ShareBean
import com.elritra.browser.widget.ShareDialog
import com.elritra.browser.widget.UpdateDialog
import com.elritra.browser.widget.WebAccountDialog
import com.elritra.browser.widget.WebMenuDialog
import com.elritra.browser.widget.browser.FingerBrowser
import com.elritra.browser.widget.player.PlayerManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_browser.*
import kotlinx.android.synthetic.main.view_browser_home.searchInput
import kotlinx.android.synthetic.main.view_web.webTitle
import net.telsario.videosdk.player.IjkPlayer
import net.telsario.zxing.activity.CaptureActivity
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Implements FingerBrowserController, so the FingerBrowser created in onCreate calls back here for
 * navigation, media, dialogs and downloads.
 */
class BrowserActivity : BaseActivity(), View.OnClickListener, FingerBrowserController,
		SectionContract.View, HotWordContract.View, WeatherContract.View, RecommendWebsiteContract.View,
		WebsiteContract.View, NewsCategoryContract.View, BrowserDataOperateContract.View, CheckUpdateContract.View {

	private val TAG = BrowserActivity::class.java.simpleName
	/**
	 * Request codes are distinct so onActivityResult and onRequestPermissionsResult can tell which
	 * screen or permission answered; the REQ_SPLASH result is received but not acted on.
	 */
	private val REQ_TOSEARCH = 0x1001
	private val REQ_TOBOOKMARKHISTORY = 0x1002
	private val REQ_QRCODESCAN = 0x1003
	private val PERMISSION_CAMERA = 0x1004
	private val REQ_SPLASH = 0x1005
	private val PERMISSION_LOCATION = 0x1006

	private var mFingerBrowser: FingerBrowser? = null

	/**
	 * Each "requesting" flag is set by the matching *Start callback and cleared by both Success
	 * and Fail, while each "succeeded" flag is set only on success, so refreshData skips a source
	 * that is in flight or already loaded.
	 */
	private var isWeatherRequesting = false
	private var isSectionDataRequestedSuccess = false
	private var isHotWordRequesting = false
	/**
	 * Starts true so the first refreshData fetches hot words; refreshData clears it and a delayed
	 * task sets it back.
	 */
	private var isNeedUpdateHotWordFromServer = true
	private var isHotWordDataRequestedSuccess = false
	private var isSectionRequesting = false
	private var isRecommendWebsiteDataRequestedSuccess = false
	private var isRecommendWebsiteRequesting = false
	private var isWebsiteDataRequestedSuccess = false
	private var isWebsiteRequesting = false
	private var isNewsCategoryDataRequestedSuccess = false
	private var isNewsCategofyRequesting = false

	/**
	 * Each presenter is given this activity as its view, so its results arrive in the
	 * get*Start/Success/Fail and update callbacks below.
	 */
	private var sectionPresenter = SectionPresenter(this)
	private var hotWordPresenter = HotWordPresenter(this)
	private var weatherPresenter = WeatherPresenter(this)
	private var recommendWebsitePresenter = RecommendWebsitePresenter(this)
	private var websitePresenter = WebsitePresenter(this)
	private var newsCategoryPresenter = NewsCategoryPresenter(this)
	private val checkUpdatePresenter = CheckUpdatePresenter(this)
	private var browserDataOperatePresenter = BrowserDataOperatePresenter(this)

	/**
	 * The dialogs are created on first use and then reused, except ShareDialog, which is built
	 * again for each share because its content goes into the constructor.
	 */
	private var mHomeMenuDialog: HomeMenuDialog? = null
	private var mShareDialog: ShareDialog? = null
	private var mScanResultDialog: ScanResultDialog? = null
	private var mCommonDialog: CommonDialog? = null
	private var mWebMenuDialog: WebMenuDialog? = null
	private var mWebAccountDialog: WebAccountDialog? = null
	private var mNewVersionDialog: UpdateDialog? = null

	/**
	 * onUrlChanged sets mCurrentUrl and onTitleChanged sets mCurrentTitle; the home menu actions
	 * run only when the values they need are non-empty.
	 */
	var mCurrentUrl: String? = null
	var mCurrentTitle: String? = null

	/**
	 * Tracks the bottom bar state so bottomToolbarAnim runs an animation only when the state
	 * actually changes.
	 */
	private var isBottomToolbarShow = true

	private var mNetDisposable: Disposable? = null
	private var mRedDotDisposable: Disposable? = null
	private var mToUrlDisposable: Disposable? = null
	private var mOpenNewWindowDisposable: Disposable? = null
	private var mHomeBookmarkDisposable: Disposable? = null

	/**
	 * Holds "latitude,longitude" from the last location fix, for example "31.2,121.5", and stays
	 * empty until a fix arrives; onToWeatherPage puts it into the weather page query.
	 */
	private var mLatLng = ""

	// Takes one location fix, asks for the weather there and stops listening
	private var mLocationListener = object : BDAbstractLocationListener() {
		// A null fix is ignored and the listener stays registered, so it keeps waiting until a
		// non-null fix arrives.
		override fun onReceiveLocation(location: BDLocation?) {
			if (location != null) {
				val latitude = location.latitude
				val longitude = location.longitude
				mLatLng = "$latitude,$longitude"
				weatherPresenter?.getWeatherByLocation("$latitude,$longitude")
				// The listener is removed before stopping, so only one fix triggers a weather
				// request per requestLocation call.
				LocationHelper.unregisterListener(this)
				LocationHelper.stop()
			}
		}
	}

	/**
	 * Starts the splash screen for a result before setting its own layout, so the browser is built
	 * behind the splash. The browser view is added before refreshData so presenter results have
	 * somewhere to land, and download rows left unfinished from an earlier run are marked paused.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val splashIntent = Intent(this, SplashActivity::class.java)
		if (this is Activity) {
			if (REQ_SPLASH == -1) startActivity(splashIntent) else startActivityForResult(splashIntent, REQ_SPLASH)
		} else {
			splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			startActivity(splashIntent)
		}

		setContentView(R.layout.activity_browser)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.statusBarColor = ContextCompat.getColor(this, R.color.black)
			// Clears the light-status-bar flag so the status bar icons draw light on the black
			// bar.
			window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
		}

		registerNetChangedReceiver()
		registerNetListener()
		previousBox.setOnClickListener(this)
		nextBox.setOnClickListener(this)
		menuBox.setOnClickListener(this)
		toHomeBox.setOnClickListener(this)
		webCountBox.setOnClickListener(this)
		addNewWeb.setOnClickListener(this)
		closeAll.setOnClickListener(this)
		finish.setOnClickListener(this)
		// FingerBrowser gets this activity both as its context and as its controller.
		mFingerBrowser = FingerBrowser(this, this)
		fingerBrowserBox.addView(mFingerBrowser)
		refreshData()
		checkUpdatePresenter.checkUpdate()
		changeUnDownloadSuccessTaskToPauseState()
		Handler().postDelayed({
		}, 5000)
	}

	private var mNetReceiver: NetReceiver? = null
	/**
	 * Listens for the connectivity-change broadcast; onDestroy unregisters the receiver.
	 */
	private fun registerNetChangedReceiver() {
		mNetReceiver = NetReceiver()
		val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
		registerReceiver(mNetReceiver, intentFilter)
	}

	private fun registerNetListener() {
		// When the device is on a network but not on Wi-Fi and the floating player is visible, the
		// player is paused; the toast appears only if it was actually playing.
		mNetDisposable = RxBus.toObservable(NetChangeEvent::class.java)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { _ ->
					if (!wifiAvailable()
							&& netAvailable()
							&& PlayerManager.isShown()) {
						if (PlayerManager.isPlaying()) {
							toast(R.string.wifiDisableVideoPlayPrompt)
						}
						PlayerManager.pause()
					}
				}
		// Any NotifyEvent refreshes the menu's red dot from the stored setting.
		mRedDotDisposable = RxBus.toObservable(NotifyEvent::class.java)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { updateMeueRetDot() }

		// Navigation and background-tab requests posted on the bus from elsewhere are passed
		// straight to the browser view on the main thread.
		mToUrlDisposable = RxBus.toObservable(ToUrlEvent::class.java)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { toUrlEvent ->
					mFingerBrowser?.toUrl(toUrlEvent.url)
				}

		mOpenNewWindowDisposable = RxBus.toObservable(OpenInBackgroundEvent::class.java)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { openInBackgroundEvent ->
					mFingerBrowser?.openInBackground(openInBackgroundEvent.url)
				}

		// 网页添加的首页书签存入数据库（云同步时上传）；bean 为 null 表示重新加载，这里不处理
		mHomeBookmarkDisposable = RxBus.toObservable(HomeBookmarkInsertAction::class.java)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { action ->
					action.bean?.let { DBManager.getDaoSession()!!.homeBookmarkBeanDao.insert(it) }
				}
	}

	/**
	 * Weather has no "succeeded" flag, so it is requested on every refresh that is not already
	 * waiting for weather. Section, recommended site, website and news category data are fetched
	 * until one request succeeds.
	 */
	private fun refreshData() {
		if (!isWeatherRequesting) {
			requestLocation()
		}

		if (!isSectionRequesting && !isSectionDataRequestedSuccess) {
			sectionPresenter.getSection()
		}

		if (!isHotWordRequesting && isNeedUpdateHotWordFromServer) {
			hotWordPresenter.getHotWord(AppSettings.getUUID())
			// The flag is cleared before the result is known, so even a failed fetch waits for the
			// timer: 900000 ms is 15 × 60 × 1000. A second refresh within that window fetches no
			// hot words.
			isNeedUpdateHotWordFromServer = false
			// hot words may be fetched from the server again after 15 minutes
			Handler().postDelayed({ isNeedUpdateHotWordFromServer = true }, 900000)
		}

		if (!isRecommendWebsiteRequesting && !isRecommendWebsiteDataRequestedSuccess) {
			recommendWebsitePresenter.getRecommendSite()
		}

		if (!isWebsiteRequesting && !isWebsiteDataRequestedSuccess) {
			websitePresenter.getWebsite()
		}

		if (!isNewsCategofyRequesting && !isNewsCategoryDataRequestedSuccess) {
			newsCategoryPresenter.getNewsCategory()
		}
	}

	/**
	 * Asks for weather with an empty location right away, then starts positioning;
	 * mLocationListener later asks again with real coordinates, so weather can be requested twice
	 * for one call.
	 */
	private fun requestLocation() {
		weatherPresenter?.getWeatherByLocation("")
		LocationHelper.registerListener(mLocationListener)
		LocationHelper.start()
	}

	/**
	 * Restarts every download still marked DOWNLOADING through downloadFile, so each one goes
	 * through the storage permission request again.
	 */
	private fun restoreDownload() {
		val daoSession = DBManager.getDaoSession()!!
		val downloadingList = daoSession.downloadFileBeanDao.queryBuilder().where(
				DownloadFileBeanDao.Properties.State.eq(DownloadFileBeanState.DOWNLOADING.ordinal)
		).list()
		if (downloadingList.isNotEmpty()) {
			for (i in downloadingList.indices) {
				val dfb = downloadingList[i]
				downloadFile(dfb.url!!, dfb.downloadName!!, dfb.thumbnail)
			}
		}
	}

	/**
	 * Moves rows in DOWNLOADING or WAITTODOWNLOAD to PAUSEDOWNLOAD with one update per row. States
	 * are stored as enum ordinals, so reordering DownloadFileBeanState would change the meaning of
	 * rows already saved.
	 */
	private fun changeUnDownloadSuccessTaskToPauseState(){
		val daoSession = DBManager.getDaoSession()!!
		val unfinishedList = daoSession.downloadFileBeanDao.queryBuilder().where(
				DownloadFileBeanDao.Properties.State.`in`(DownloadFileBeanState.DOWNLOADING.ordinal,
						DownloadFileBeanState.WAITTODOWNLOAD.ordinal)
		).list()
		if (unfinishedList.isNotEmpty()) {
			for (i in unfinishedList.indices) {
				val dfb = unfinishedList[i]
				dfb.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
				daoSession.downloadFileBeanDao.update(dfb)
			}
		}
	}

	/**
	 * On Lollipop and later this uses a shared-element transition named "searchInput": it starts
	 * from the home search box when params is null and from the web title otherwise.
	 * SearchActivity must use the same transition name for the animation to match.
	 */
	private fun toSearchActivity(params: Bundle? = null) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val transitionPairs = arrayOf(Pair.create<View, String>(if (params == null) searchInput else webTitle, "searchInput"))
			val options: ActivityOptions
			val searchIntent = Intent(this, SearchActivity::class.java)
			if (params != null) {
				searchIntent.putExtras(params)
			}
			// The status and navigation bar backgrounds join the transition when they exist, so
			// they do not flash while the scene animates.
			val statusBar = findViewById<View>(android.R.id.statusBarBackground)
			val navBar = findViewById<View>(android.R.id.navigationBarBackground)
			val pairList = arrayListOf<Pair<View, String>>()
			if (statusBar != null) {
				val statusBarPair: Pair<View, String> = Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME)
				pairList.add(statusBarPair)
			}
			if (navBar != null) {
				val navBarPair: Pair<View, String> = Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME)
				pairList.add(navBarPair)
			}
			options = ActivityOptions.makeSceneTransitionAnimation(this, *transitionPairs, *pairList.toTypedArray())
			if (REQ_TOSEARCH == -1) {
				startActivity(searchIntent, options.toBundle())
			} else {
				startActivityForResult(searchIntent, REQ_TOSEARCH, options.toBundle())
			}
		} else {
			val searchIntent = Intent(this, SearchActivity::class.java)
			if (params != null) {
				searchIntent.putExtras(params)
			}
			if (this is Activity) {
				if (REQ_TOSEARCH == -1) startActivity(searchIntent) else startActivityForResult(searchIntent, REQ_TOSEARCH)
			} else {
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				startActivity(searchIntent)
			}
		}
	}

	/**
	 * When checkPermissions returns false the scan does not start here; onRequestPermissionsResult
	 * starts it under PERMISSION_CAMERA if permission is granted.
	 */
	override fun toQrCodeScan() {
		if (!checkPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)) {
			return
		}
		val scanIntent = Intent(this, CaptureActivity::class.java)
		if (this is Activity) {
			if (REQ_QRCODESCAN == -1) startActivity(scanIntent) else startActivityForResult(scanIntent, REQ_QRCODESCAN)
		} else {
			scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			startActivity(scanIntent)
		}
	}

	override fun onClick(v: View?) {
		when (v!!.id) {
			R.id.previousBox -> mFingerBrowser?.goBack()
			R.id.nextBox -> mFingerBrowser?.goForward()
			// A new callback is built on every menu tap and replaces the one held by the reused
			// HomeMenuDialog.
			R.id.menuBox -> showHomeMenu(object : HomeMenuDialog.MenuClickCallback {
				override fun onClick(data: String?) {
					when (data) {
						HomeMenuDialog.ACTION_REFRESH -> {
							refreshData()
						}

						HomeMenuDialog.ACTION_HISTORY -> {
							val historyIntent = Intent(this@BrowserActivity, BookmarkAndWebHistoryActivity::class.java)
							if (this@BrowserActivity is Activity) {
								if (REQ_TOBOOKMARKHISTORY == -1) {
									startActivity(historyIntent)
								} else {
									startActivityForResult(historyIntent, REQ_TOBOOKMARKHISTORY)
								}
							} else {
								historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								startActivity(historyIntent)
							}
							// Ensures the bottom bar is showing when control comes back from the
							// bookmark/history screen.
							bottomToolbarAnim(true)
						}

						HomeMenuDialog.ACTION_SETTING -> {
							val intent = Intent(this@BrowserActivity, SettingActivity::class.java)
							if (this@BrowserActivity is Activity) startActivity(intent)
							else {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								startActivity(intent)
							}
						}

						HomeMenuDialog.ACTION_OPEN_IN_EXTERNAL -> {
							if (!TextUtils.isEmpty(mCurrentUrl)) {
								mFingerBrowser?.openUrlInExternalBrowser(mCurrentUrl!!)
							}
						}

						HomeMenuDialog.ACTION_OPEN_IN_BACKGROUND -> {
							if (!TextUtils.isEmpty(mCurrentUrl)) {
								mFingerBrowser?.openInBackground(mCurrentUrl!!)
							}
						}

						HomeMenuDialog.ACTION_SHARE -> {
							if (!TextUtils.isEmpty(mCurrentUrl) && !TextUtils.isEmpty(mCurrentTitle)) {
								showShareBoard(ShareBean(mCurrentTitle!!, mCurrentTitle!!, mCurrentUrl!!, null))
							}
						}

						HomeMenuDialog.ACTION_DOWNLOADS -> {
							if (!TextUtils.isEmpty(mCurrentUrl) && !TextUtils.isEmpty(mCurrentTitle)) {
								toDownload(mCurrentUrl!!)
							}
						}

						HomeMenuDialog.ACTION_DARK_MODE -> {
							// recreate() rebuilds the activity, so its layout and resources are
							// loaded again under the new mode.
							recreate()
						}

						HomeMenuDialog.ACTION_FULL_SCREEN -> {
							toast("全屏")
						}

						HomeMenuDialog.ACTION_COPY_AS_LINK -> {
							if (!TextUtils.isEmpty(mCurrentUrl)) {
								mFingerBrowser?.copyUrlToClipboard(mCurrentUrl!!)
							}
						}

						HomeMenuDialog.ACTION_ADD_TO_BOOKMARK -> {
							if (!TextUtils.isEmpty(mCurrentUrl) && !TextUtils.isEmpty(mCurrentTitle)) {
								// operateBookMark returns a flag that picks which of the two fixed
								// action labels is sent with the URL in the analytics event.
								val contains = DBManager.operateBookMark(WebsiteBean(
										mCurrentTitle!!, mCurrentUrl!!, null), null, true)
								val tracker = FingerApp.getTracker()
								tracker!!.send(HitBuilders.EventBuilder()
										.setCategory(getString(R.string.ga_category_bookmark))
										.setAction("${if (contains) "添加" else "删除"}-$mCurrentUrl")
										.setLabel("$mCurrentUrl-$mCurrentTitle")
										.build())
							}
						}
					}
				}
			})
			R.id.toHomeBox -> mFingerBrowser?.toHome()
			// Switches the browser view into its tab-window state; finish leaves that state by
			// returning to the current page.
			R.id.webCountBox -> mFingerBrowser?.stateChange(FingerBrowser.STATE_WINDOW)
			R.id.addNewWeb -> mFingerBrowser?.addNewWeb(null)
			R.id.closeAll -> mFingerBrowser?.clearAllWeb()
			R.id.finish -> mFingerBrowser?.setCurrentWeb()
		}
	}

	/**
	 * The menu is shown for the current URL first, and then its click callback is replaced.
	 */
	private fun showHomeMenu(callback: HomeMenuDialog.MenuClickCallback) {
		if (mHomeMenuDialog == null) {
			mHomeMenuDialog = HomeMenuDialog(this)
		}
		mHomeMenuDialog!!.show(mCurrentUrl!!)
		mHomeMenuDialog!!.setMenuClickCallback(callback)
	}

	/**
	 * Builds a new dialog for every share because the ShareBean is fixed when the dialog is
	 * constructed.
	 */
	private fun showShareBoard(shareBean: ShareBean) {
		mShareDialog = ShareDialog(this, shareBean)
		mShareDialog!!.show()
	}

	private fun showScanResultDialog(result: String?) {
		if (result != null) {
			if (mScanResultDialog == null) {
				mScanResultDialog = ScanResultDialog(this)
			}
			mScanResultDialog!!.show(result)
		}
	}

	/**
	 * Back is handled in order: close full-screen video, then the floating player, then page
	 * history. The exit prompt appears only when goBack reports that there is no earlier page.
	 */
	override fun onBackPressed() {
		if (fullScreenVideoBox.isShown) {
			finishVideo()
			return
		}

		if (PlayerManager.isShown()) {
			PlayerManager.dismiss()
			return
		}

		if (mFingerBrowser == null) {
			sureToExit()
		}

		val hasPreviousWeb = mFingerBrowser!!.goBack()
		if (!hasPreviousWeb) {
			sureToExit()
		}
	}

	override fun getWeatherStart() {
		isWeatherRequesting = true
	}

	override fun getWebsiteStart() {
		isWebsiteRequesting = true
	}

	override fun getSectionStart() {
		isSectionRequesting = true
	}

	override fun getHotWordStart() {
		isHotWordRequesting = true
	}

	override fun getNewsCategoryStart() {
		isNewsCategofyRequesting = true
	}

	override fun getRecommendWebsiteStart() {
		isRecommendWebsiteRequesting = true
	}

	/**
	 * Weather success and weather failure both end the home screen's refresh indicator.
	 */
	override fun getWeatherSuccess(weatherData: WeatherData) {
		mFingerBrowser?.setWeather(weatherData)
		mFingerBrowser?.stopRefresh()
		isWeatherRequesting = false
	}

	/**
	 * Setting the "succeeded" flag stops refreshData from fetching website data again for the life
	 * of this activity; a failure only clears the "requesting" flag so the next refresh retries.
	 */
	override fun getWebsiteSuccess(websiteData: WebsiteData) {
		mFingerBrowser?.setWebsite(websiteData)
		isWebsiteRequesting = false
		isWebsiteDataRequestedSuccess = true
	}

	override fun getSectionSuccess(sectionList: List<SectionBean>) {
		mFingerBrowser?.setSectionData(sectionList)
		isSectionRequesting = false
		isSectionDataRequestedSuccess = true
	}

	/**
	 * Whether hot words are fetched again is governed by isNeedUpdateHotWordFromServer, not by the
	 * result of this call.
	 */
	override fun getHotWordSuccess(dataList: List<HotWordBean>) {
		mFingerBrowser?.setHotWordData(dataList)
		isHotWordRequesting = false
		isHotWordDataRequestedSuccess = false
	}

	override fun getNewsCategorySuccess(newsCategoryBean: NewsCategoryBean) {
		mFingerBrowser?.setNewsCategory(newsCategoryBean)
		isNewsCategofyRequesting = false
		isNewsCategoryDataRequestedSuccess = true
	}

	override fun getRecommendWebsiteSuccess(websiteList: List<WebsiteBean>) {
		mFingerBrowser?.setRecommendWebsite(websiteList)
		isRecommendWebsiteRequesting = false
		isRecommendWebsiteDataRequestedSuccess = true
	}

	override fun getWeatherFail(status: String, msg: String) {
		mFingerBrowser?.stopRefresh()
		isWeatherRequesting = false
	}

	/**
	 * Failures only clear the in-flight flag, so the next refreshData call tries these sources
	 * again.
	 */
	override fun getWebsiteFail(status: String, msg: String) {
		isWebsiteRequesting = false
	}

	override fun getNewsCategoryFail(status: String, msg: String) {
		isNewsCategofyRequesting = false
	}

	override fun getSectionFail(status: String, msg: String) {
		isSectionRequesting = false
	}

	override fun getHotWordFail(status: String, msg: String) {
		isHotWordRequesting = false
	}

	override fun getRecommendSiteFail(status: String, msg: String) {
		isRecommendWebsiteRequesting = false
	}

	override fun checkUpdateStart() {
	}

	override fun checkUpdateFail(status: String, msg: String) {
	}

	override fun currentIsNew() {
	}

	override fun findNewVersion(forceUpdate: Boolean, versionName: String, apkUrl: String, content: String) {
		if (mNewVersionDialog == null) {
			mNewVersionDialog = UpdateDialog(this)
		}
		mNewVersionDialog!!.showUpdateDialog(versionName, content, !forceUpdate)
		mNewVersionDialog!!.setBtnClickCallback(object : UpdateDialog.BtnClickCallback {
			override fun onConfirmBtnClick(dialog: Dialog) {
				toDownload(apkUrl)
				toast(resources.getString(R.string.updating))
				dialog.dismiss()
			}

			override fun onCancelBtnClick(dialog: Dialog) {
				dialog.dismiss()
			}

		})
	}

	override fun operateBrowserDataStart() {
	}

	override fun operateBrowserDataSuccess() {
	}

	override fun operateBrowserDataFail(status: String, msg: String) {
	}

	override fun onReqHomeData() {
		refreshData()
	}

	/**
	 * Slides the web toolbar in and the home toolbar out over 200 ms. A view is made VISIBLE when
	 * its show animation starts and GONE when its hide animation ends, so the hidden bar takes no
	 * space or touches.
	 */
	override fun onToWindowMode() {
		browserWebToolBox.showViewOnYWithAnim(200, object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
				browserWebToolBox.visibility = View.VISIBLE
			}

		})
		browserToolBox.hideViewOnYWithAnim(200, object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
				browserToolBox.visibility = View.GONE
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}

		})
	}

	/**
	 * Does the reverse of onToWindowMode, bringing back the home toolbar and hiding the web
	 * toolbar.
	 */
	override fun onToFullScreenMode() {
		browserToolBox.showViewOnYWithAnim(200, object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
				browserToolBox.visibility = View.VISIBLE
			}

		})
		browserWebToolBox.hideViewOnYWithAnim(200, object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
				browserWebToolBox.visibility = View.GONE
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}

		})
	}

	override fun onToUrl(url: String) {
		mFingerBrowser?.toUrl(url)
	}

	/**
	 * If no location fix has arrived yet, mLatLng is empty and the weather page gets an empty
	 * location parameter.
	 */
	override fun onToWeatherPage() {
		val weatherUrl = "http://m.browser.example/weather?location=$mLatLng"
		mFingerBrowser?.toUrl(weatherUrl)
	}

	/**
	 * Moving to any page other than the bundled home asset pauses video playing in the home tabs.
	 */
	override fun onUrlChanged(url: String, canBack: Boolean, canNext: Boolean) {
		previous.isEnabled = canBack
		next.isEnabled = canNext
		mCurrentUrl = url
		if (url != "file:///android_asset/fingertip.html") {
			mFingerBrowser?.pauseTabVideo()
		}
	}

	/**
	 * Assumes onUrlChanged has already set mCurrentUrl. A history row is written on every title
	 * change outside the home asset unless incognito mode is on, so a page whose title changes
	 * twice produces two rows.
	 */
	override fun onTitleChanged(title: String) {
		mCurrentTitle = title
		if (!mCurrentUrl!!.startsWith("file:///android_asset/fingertip.html")) {
			if (!AppSettings.isIncognitoModeOn()) {
				val webHistoryBean = WebHistoryBean()
				// Uses the nanosecond clock as a string, which gives each row a distinct ID within
				// one process run.
				webHistoryBean.historicalID = System.nanoTime().toString()
				val encodeTitle = try {
					// The title is stored URL-encoded, so "A B" is saved as "A+B"; readers of
					// history must decode it. Java platforms must support UTF-8, so the catch
					// branch is not expected to run.
					URLEncoder.encode(title, "UTF-8")
				} catch (e: UnsupportedEncodingException) {
					e.printStackTrace()
					null
				}
				webHistoryBean.title = encodeTitle
				webHistoryBean.url = mCurrentUrl
				webHistoryBean.faviconUrl = mCurrentUrl?.let {
					it.getUrlFaviconUrl()
				}
				// "SSSS" prints milliseconds padded to four digits, for example 0123; classDate
				// keeps only the day part of the same moment.
				val browseDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
				val classDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
				webHistoryBean.browseDate = browseDate
				webHistoryBean.classDate = classDate
				webHistoryBean.browseNum = 1
				DBManager.getDaoSession()!!.webHistoryBeanDao.insert(webHistoryBean)
			}
		}
	}

	override fun onWebCountChanged(count: Int) {
		webCount.text = count.toString()
	}

	override fun onShowTabsFullScreen(fullScreen: Boolean) {
	}

	/**
	 * Chooses the link and image to show in the menu. A long press on an image inside a link gives
	 * longPress(link, image src). With no url, a plain link uses the hit-test extra as the link
	 * and "" as the image, while an image uses the extra as the image and null as the link. With
	 * no url and no extra, no menu appears.
	 */
	override fun onWebLongPress(host: String?, pointX: Float, pointY: Float, url: String?, hitTestResult: WebView.HitTestResult?) {
		if (url != null) {
			if (hitTestResult != null) {
				if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					if (hitTestResult.extra != null) {
						longPress(url, hitTestResult.extra, host, pointX, pointY)
					} else {
						longPress(url, "", host, pointX, pointY)
					}
				} else {
					longPress(url, "", host, pointX, pointY)
				}
			} else {
				longPress(url, "", host, pointX, pointY)
			}
		} else {
			if (hitTestResult != null && hitTestResult.extra != null) {
				val extraUrl = hitTestResult.extra
				if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					longPress(url, extraUrl, host, pointX, pointY)
				} else {
					longPress(extraUrl, "", host, pointX, pointY)
				}
			}
		}
	}

	/**
	 * Shows the save prompt only when nothing is stored for this host; otherwise the new
	 * credentials overwrite the stored ones without asking.
	 */
	override fun onWebAccount(hostname: String, username: String, password: String) {
		if (AppSettings.getWebAccountData(hostname).isEmpty()) {
			showWebAccountDialog(hostname, username, password)
		} else {
			AppSettings.saveWebAccountData(hostname, username, password)
		}
	}

	/**
	 * A null initContent sends no extras, which also makes the transition start from the home
	 * search box instead of the web title.
	 */
	override fun toSearchActivity(initContent: String?) {
		var bundle: Bundle? = null
		if (initContent != null) {
			bundle = Bundle()
			bundle.putString("text", initContent)
		}
		toSearchActivity(bundle)
	}

	override fun toRequestLocationPermission() {
	}

	override fun toNewsWebActivity(url: String) {
		val bundle = Bundle()
		bundle.putString("url", url)
		val intent = Intent(this, NewsWebActivity::class.java)
		intent.putExtras(bundle)
		if (this is Activity) {
			startActivity(intent)
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			startActivity(intent)
		}
	}

	/**
	 * Storage permission is requested on every call. If it is granted, DownloadService starts with
	 * url, name and thumbnail; if it is denied, the download is dropped without a message.
	 */
	override fun downloadFile(url: String, name: String, thumbnail: String?) {
		requestPermissions(BaseActivity.getStoragePermissions(),
				onRuntimePermissionCallback = { granted ->
					if (granted) {
						val bundle = Bundle()
						bundle.putString("url", url)
						bundle.putString("name", name)
						bundle.putString("thumbnail", thumbnail)
						startService(Intent(this@BrowserActivity, DownloadService::class.java).putExtras(bundle))
					}
				})

	}

	override fun toShare(title: String, content: String, url: String, bitmap: Bitmap?) {
		showShareBoard(ShareBean(title, content, url, bitmap))
	}

	override fun requestOrientation(orientation: Int) {
		requestedOrientation = orientation
	}

	/**
	 * The player is removed from its old parent first because a View can have only one parent, and
	 * addView fails otherwise. Only wider videos switch to landscape: 1920×1080 turns the screen,
	 * while 720×1280 stays in the current orientation.
	 */
	override fun showFullScreenVideo(ijkPlayer: IjkPlayer) {
		val parentView = ijkPlayer.parent as? ViewGroup
		parentView?.removeView(ijkPlayer)
		fullScreenVideoBox.visibility = View.VISIBLE
		ijkPlayer.setWindowState(IjkPlayer.WINDOW_FULLSCREEN)
		ijkPlayer.setFinishBtnVisiable(true) // 显示 关闭按钮
		ijkPlayer.setSupportGesture(true) // 支持手势 ：声音、亮度调节以及加减进度
		ijkPlayer.setVideoSize(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT)
		fullScreenVideoBox.addView(ijkPlayer)
		if (ijkPlayer.getVideoWidth() > ijkPlayer.getVideoHeight()) {
			requestOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		}
	}

	/**
	 * Forces portrait only when the screen is not already portrait.
	 */
	override fun exitFullScreenVideo() {
		fullScreenVideoBox.visibility = View.GONE
		if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}
	}

	/**
	 * Only the first child of the full-screen box is checked, and it is paused only if it is an
	 * IjkPlayer.
	 */
	override fun pauseFullScreenVideo() {
		fullScreenVideoBox.getChildAt(0)?.let {
			if (it is IjkPlayer) {
				it.pause()
				it.onPause()
			}
		}
	}

	/**
	 * Removes the player before hiding the box and restoring orientation; back handling and
	 * onDestroy both use this teardown.
	 */
	override fun finishVideo() {
		fullScreenVideoBox.getChildAt(0)?.let {
			if (it is IjkPlayer) {
				it.pause()
				fullScreenVideoBox.removeView(it)
			}
		}
		exitFullScreenVideo()
	}

	override fun showVideoWindow(url: String, name: String, isLocal: Boolean) {
		// Posts the work to the UI thread, so PlayerManager runs on the main thread whichever
		// thread the browser view calls from.
		runOnUiThread {
			PlayerManager.playVideo(this, url, name, isLocal, object : PlayerManager.PlayerClickCallback {
				override fun onShareClick(videoUrl: String, videoName: String, posterUrl: String?) {
					// The "{title}" placeholder in the share text is replaced with the video name,
					// and the poster URL is turned into a bitmap only when there is one.
					val shareText = resources.getString(R.string.videoShareText).replace("{title}", videoName)
					toShare(shareText, videoUrl, videoUrl,
							if (posterUrl != null) posterUrl.convertToBitmap() else null)
				}

				override fun onDownloadClick(videoUrl: String, videoName: String, posterUrl: String?) {
					downloadFile(videoUrl, videoName, posterUrl)
					val sender = FingerApp.getTracker()
					sender?.send(HitBuilders.EventBuilder()
							.setCategory(getString(R.string.ga_category_download))
							.setAction(getString(R.string.ga_event_download_video))
							.setLabel("$videoName($videoUrl)")
							.build())
				}

				override fun onDismiss() {
				}
			})
		}
	}

	/**
	 * The isBottomToolbarShow guard stops repeated calls with the same value from replaying the
	 * animation.
	 */
	override fun bottomToolbarAnim(show: Boolean) {
		if (show) {
			if (!isBottomToolbarShow) {
				bottomBar.showViewOnYWithAnim()
				isBottomToolbarShow = true
			}
		} else {
			if (isBottomToolbarShow) {
				bottomBar.hideViewOnYWithAnim()
				isBottomToolbarShow = false
			}
		}
	}

	/**
	 * If no app can handle the intent, ActivityNotFoundException is caught and nothing happens.
	 */
	override fun toIntent(intent: Intent) {
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
		}
	}

	/**
	 * The dialog is built once, so later calls reset the title, message, cancelability and button
	 * texts through setters after show. A null title or button text falls back to the prompt,
	 * cancel and sure strings.
	 */
	override fun showCommonDialog(title: String?, message: String, cancelBtnText: String?,
						confirmBtnText: String?, cancelAble: Boolean, listener: CommonDialog.BtnClickCallback) {
		if (mCommonDialog == null) {
			mCommonDialog = CommonDialog(this, cancelAble, message)
		}
		mCommonDialog!!.setBtnClickCallback(listener)
		mCommonDialog!!.show()
		mCommonDialog!!.setTitleText(title ?: resources.getString(R.string.prompt))
		mCommonDialog!!.setMessageText(message)
		mCommonDialog!!.setCancelAble(cancelAble)
		mCommonDialog!!.setCancelBtnText(cancelBtnText ?: resources.getString(R.string.cancel))
		mCommonDialog!!.setConfirmBtnText(confirmBtnText ?: resources.getString(R.string.sure))
	}

	override fun dismissPermissionDialog() {
		mCommonDialog?.dismiss()
	}

	/**
	 * The callback is set before showDialog, so the menu that opens already reports to the
	 * caller's handler.
	 */
	private fun showWebMenuDialog(url: String?, extraData: String?, callback: WebMenuDialog.WebMenuClickCallback) {
		if (mWebMenuDialog == null) {
			mWebMenuDialog = WebMenuDialog(this)
		}
		mWebMenuDialog!!.setWebMenuClickCallback(callback)
		mWebMenuDialog!!.showDialog(url, extraData)
	}

	private fun showWebAccountDialog(hostname: String, username: String, password: String) {
		if (mWebAccountDialog == null) {
			mWebAccountDialog = WebAccountDialog(this)
		}
		mWebAccountDialog!!.showDialog(hostname, username, password)
	}

	/**
	 * Unlike downloadFile, only the url extra goes to DownloadService.
	 */
	override fun toDownload(url: String) {
		requestPermissions(BaseActivity.getStoragePermissions(),
				onRuntimePermissionCallback = { granted ->
					if (granted) {
						val bundle = Bundle()
						bundle.putString("url", url)
						startService(Intent(this@BrowserActivity, DownloadService::class.java).putExtras(bundle))
					}
				})

	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Results other than RESULT_OK are dropped before the request code is checked.
		if (resultCode != Activity.RESULT_OK) return
		when (requestCode) {
			// The search and bookmark/history screens both return the page to open under the "url"
			// key.
			REQ_TOSEARCH -> if (data != null) {
				val bundle = data.extras
				if (bundle != null && bundle.containsKey("url")) {
					val url = bundle.getString("url")
					mFingerBrowser?.toUrl(url!!)
				}
			}

			REQ_TOBOOKMARKHISTORY -> if (data != null) {
				val bundle = data.extras
				if (bundle != null && bundle.containsKey("url")) {
					val url = bundle.getString("url")
					mFingerBrowser?.toUrl(url!!)
				}
			}

			REQ_QRCODESCAN -> {
				data?.let {
					it.extras?.let { b ->
						if (b.containsKey("qr_scan_result")) {
							// A scan result that matches Patterns.WEB_URL, such as "example.com",
							// goes through autoAddScheme and opens; text such as "hello world" is
							// shown in a dialog instead; an empty result is ignored.
							val scanResult = b.getString("qr_scan_result")!!
							if (scanResult.isNotEmpty()) {
								if (Patterns.WEB_URL.matcher(scanResult).matches()) {
									mFingerBrowser?.toUrl(scanResult.autoAddScheme())
								} else {
									showScanResultDialog(scanResult)
								}
							}
						}
					}
				}
			}

			REQ_SPLASH -> {
			}
		}
	}

	/**
	 * Saves each bookmark locally and marks it "update" for the upload. The upload runs only when
	 * user data exists, and it sends a CloudData holding these bookmarks plus two empty lists.
	 */
	private fun updateBookmark(webs: List<BookmarkBean>) {
		val daoSession = DBManager.getDaoSession()!!
		for (web in webs) {
			daoSession.bookmarkBeanDao.save(web)
			web.action = "update"
		}
		val cd = CloudData(webs, arrayListOf(), arrayListOf())
		val ud: UserData? = AppSettings.getUserData()
		ud?.let {
			// The timestamp is in seconds, so 1234567890123 ms becomes 1234567890. It appears both
			// inside the encrypted token and as the plain ts parameter.
			val ts = System.currentTimeMillis() / 1000
			// The token joins uid, platform, timestamp and a fixed suffix with '&' before
			// getEncryptedString encodes it.
			val token = "${ud.uid}&${ud.platform}&${ts}&YOUR_TOKEN_SALT"
			val pn = FingerApp.instance.packageName
			val v = FingerApp.instance.getAppVersionName()
			val qid = ConfigManager.getChannel(FingerApp.instance)
			val url = "http://api.browser.example/browser/dataoperate/index.html?" +
					"token=${token.getEncryptedString()}" +
					"&snsid=${ud.uid}&pt=${ud.platform}" +
					"&ts=${ts}" +
					"&package=${pn}" +
					"&v=${v}" +
					"&qid=${qid}"
			val MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8")
			val rb = RequestBody.create(
					MEDIA_TYPE_JSON,
					GsonProvider.gson!!.toJson(cd))
			browserDataOperatePresenter?.operateBrowserData(url, rb)
		}
	}

	/**
	 * Browser state is saved on pause and again in onStop and onDestroy, and both the full-screen
	 * and floating players are paused.
	 */
	override fun onPause() {
		super.onPause()
		mFingerBrowser?.saveFingerData()
		mFingerBrowser?.pause()
		pauseFullScreenVideo()
		PlayerManager.pause()
	}

	override fun onStop() {
		super.onStop()
		mFingerBrowser?.saveFingerData()
	}

	override fun onResume() {
		super.onResume()
		mFingerBrowser?.resume()
		// Image blocking is read from settings on every resume, so a change made on the settings
		// screen takes effect when the user returns.
		mFingerBrowser?.setImageBlock(AppSettings.isGraphFreeModeOn)
		updateMeueRetDot()
	}

	/**
	 * Disposes every bus subscription and unregisters the receiver so none of them call into this
	 * destroyed activity.
	 */
	override fun onDestroy() {
		super.onDestroy()
		finishVideo()
		PlayerManager.dismiss()
		mFingerBrowser?.saveFingerData()
		if (mOpenNewWindowDisposable != null && !mOpenNewWindowDisposable!!.isDisposed) {
			mOpenNewWindowDisposable!!.dispose()
		}
		if (mRedDotDisposable != null && !mRedDotDisposable!!.isDisposed) {
			mRedDotDisposable!!.dispose()
		}
		if (mToUrlDisposable != null && !mToUrlDisposable!!.isDisposed) {
			mToUrlDisposable!!.dispose()
		}
		mHomeBookmarkDisposable?.dispose()
		if (mNetDisposable != null && !mNetDisposable!!.isDisposed) {
			mNetDisposable!!.dispose()
		}
		if (mNetReceiver != null) {
			unregisterReceiver(mNetReceiver)
		}
	}

	/**
	 * Each menu action uses the url or imageUrl captured for this press. Link actions skip a null
	 * or empty url, while image actions check only for null.
	 */
	private fun longPress(url: String?, imageUrl: String?, host: String?, pointX: Float, pointY: Float) {
		showWebMenuDialog(url, imageUrl, object : WebMenuDialog.WebMenuClickCallback {
			override fun onClick(action: String?) {
				when (action) {
					WebMenuDialog.ACTION_OPEN_IN_MOBILE -> {
						if (url != null) {
							mFingerBrowser?.openWebInMobileMode(url)
						}
					}
					WebMenuDialog.ACTION_OPEN_IN_EXTERNAL -> {
						if (!TextUtils.isEmpty(url)) {
							mFingerBrowser?.openUrlInExternalBrowser(url!!)
						}
					}
					WebMenuDialog.ACTION_OPEN_IN_BACKGROUND -> {
						if (!TextUtils.isEmpty(url)) {
							mFingerBrowser?.openInBackground(url!!)
						}
					}
					WebMenuDialog.ACTION_OPEN_IN_INCOGNITO -> {
						if (!TextUtils.isEmpty(url)) {
							mFingerBrowser?.openInIncognito(url!!)
						}
					}
					WebMenuDialog.ACTION_SHARE_PIC ->{
						if (imageUrl != null) {
							// A null host is passed as an empty string.
							mFingerBrowser?.sharePic(host ?: "", imageUrl)
						}
					}
					WebMenuDialog.ACTION_SHARE_LINK -> {
						if (!TextUtils.isEmpty(url)) {
							mFingerBrowser?.shareLink(host ?: "", url!!)
						}
					}
					WebMenuDialog.ACTION_DOWNLOAD_LINK -> {
						if (!TextUtils.isEmpty(url)) {
							toDownload(url!!)
						}
					}
					WebMenuDialog.ACTION_DOWNLOAD_PIC -> {
						if (imageUrl != null) {
							mFingerBrowser?.savePic(imageUrl)
						}
					}
					WebMenuDialog.ACTION_SEARCH_PIC -> {
						if (imageUrl != null) {
							mFingerBrowser?.searchBySogou(imageUrl)
						}
					}
					WebMenuDialog.ACTION_SCAN_QRCODE -> {
						if (imageUrl != null) {
							mFingerBrowser?.scanQRCode(imageUrl)
						}
					}
					WebMenuDialog.ACTION_COPY_LINK -> {
						if (!TextUtils.isEmpty(url)) {
							mFingerBrowser?.copyUrlToClipboard(url!!)
						}
					}
					WebMenuDialog.ACTION_COPY_PIC -> {
						if (imageUrl != null) {
							// Copies the image address as text, not the image itself.
							mFingerBrowser?.copyUrlToClipboard(imageUrl)
						}
					}
					WebMenuDialog.ACTION_COPY_TEXT -> {
					}
				}
			}
		})
	}

	private var mIsReadyQuit = false
	/**
	 * A second back press within 1500 ms ends the process with System.exit(0), which does not run
	 * the activity's onDestroy. For example, a second press at 1.0 s exits, but at 2.0 s the flag
	 * has already reset and the prompt shows again.
	 */
	private fun sureToExit() {
		if (mIsReadyQuit) {
			System.exit(0)
		} else {
			mIsReadyQuit = true
			toast(R.string.doubleClickToQuit)
			Handler().postDelayed(
					{ mIsReadyQuit = false }, 1500
			)
		}
	}

	private fun updateMeueRetDot() {
		// The setting is read right away and applied in a post to the view, so the change runs on
		// the UI thread.
		var isShow = AppSettings.isDownloadNotifyShow()
		menuRedDot.post {
			menuRedDot.visibility = if (isShow) View.VISIBLE else View.GONE
		}
	}


	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// A camera grant starts the scan that toQrCodeScan could not start. A location grant
		// starts positioning, while a denial requests weather with an empty location.
		when (requestCode) {
			PERMISSION_CAMERA -> {
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					val scanIntent = Intent(this, CaptureActivity::class.java)
					if (this is Activity) {
						if (REQ_QRCODESCAN == -1) startActivity(scanIntent) else startActivityForResult(scanIntent, REQ_QRCODESCAN)
					} else {
						scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						startActivity(scanIntent)
					}
				}
			}
			PERMISSION_LOCATION -> {
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestLocation()
				} else {
					weatherPresenter?.getWeatherByLocation("")
				}
			}
		}
	}
}
