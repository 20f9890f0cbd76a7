/*
 * Posts the given request body to the given URL and, when the call succeeds, records the sync time
 * and overwrites local bookmarks, history and home bookmarks with the lists in the reply. Each
 * list is written only when it is non-empty and its AppSettings switch is on. The view hears
 * syncCloudDataStart first, then either success or failure. A reply that is not valid JSON is
 * reported as status "-404".
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.CloudData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.dao.DaoSession
import com.elritra.browser.db.dao.HomeBookmarkBeanDao
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.HomeBookmarkInsertAction
import okhttp3.RequestBody
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The view may be null, and then the sync still writes to the database with no callbacks.
 */
class CloudSyncPresenter(private val mView: CloudSyncContract.View? = null) : CloudSyncContract.Presenter {

    //书签历史同步
    override fun syncCloudData(url: String, data: RequestBody) {
        mView?.syncCloudDataStart()
        ApiClient().syncCloudData(url, data, object : CommonObserver() {
            override fun onSuccess(retString: String) {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
                val time = format.format(Date())
                // The time is stored before parsing, so it changes even when the reply then fails
                // as malformed JSON.
                AppSettings.lastSyncTime = time
                try{
                    val cloudData = GsonProvider.gson?.fromJson(retString, CloudData::class.java) as CloudData
                val session: DaoSession = DBManager.getDaoSession()!!
                val bklst = cloudData.bklst
                val hrlst = cloudData.hrlst
                    val mbklst = cloudData.mbklst

                // Delete-then-insert only runs for a non-empty list, so an empty or missing list
                // from the server leaves local data as it was.
                if (bklst != null && bklst.isNotEmpty() && AppSettings.isSyncBookmarkOn) {//save bookmark
                    session.bookmarkBeanDao.deleteAll()
                    session.bookmarkBeanDao.insertOrReplaceInTx(bklst)
                }
                if (hrlst != null && hrlst.isNotEmpty() && AppSettings.isSyncHistoryOn) {//save history
                    session.webHistoryBeanDao.deleteAll()
                    session.webHistoryBeanDao.insertOrReplaceInTx(hrlst)
                }
                    if (mbklst != null && mbklst.isNotEmpty() && AppSettings.isSyncHomeBookmarkOn) {
                        // replace the local home bookmarks whose From is not 1 with the cloud list
                        val localList = session.homeBookmarkBeanDao.queryBuilder().where(HomeBookmarkBeanDao.Properties.From.notEq(1)).build().list()
                        session.homeBookmarkBeanDao.deleteInTx(localList)
                        session.homeBookmarkBeanDao.insertOrReplaceInTx(mbklst)
                    }
                // Posted after the writes whether or not any list was saved, with null as its
                // payload.
                RxBus.postEvent(HomeBookmarkInsertAction(null))
                // The view gets the parsed lists even when a switch was off and they were not
                // saved.
                mView?.syncCloudDataSuccess(cloudData.bklst,cloudData.hrlst)
                    }catch(e: JsonSyntaxException){
                        mView?.syncCloudDataFail("-404","json exception")
                    }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.syncCloudDataFail(status, msg)
            }
        })
    }
}
