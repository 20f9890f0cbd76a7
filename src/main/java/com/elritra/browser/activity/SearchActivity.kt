/*
 * A search screen that takes typed text, or text passed in the "text" extra, sorts it into an
 * empty, URL or keyword mode and hands a "url" extra back to the caller through setResult before
 * finishing. Each edit runs the TextWatcher, which stores the mode in searchBtn's tag and asks the
 * presenter for suggestions; the presenter answers through getSearchSuggestionStart, Success and
 * Fail, which refill the suggestion list. Row taps, the button and Enter all lead to toUrl or
 * toSearchKeyword, which also insert the entry into the search table unless incognito mode is on.
 * History rows are read back from that table newest first, and a confirm dialog deletes them all.
 */
package com.elritra.browser.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.analytics.HitBuilders
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.adapter.SearchKeywordAdapter
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.SearchBean
import com.elritra.browser.db.dao.SearchBeanDao
import com.elritra.browser.extensions.autoAddScheme
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.presenter.SearchSuggestionContract
import com.elritra.browser.presenter.SearchSuggestionPresenter
import com.elritra.browser.widget.CommonDialog
import kotlinx.android.synthetic.main.activity_search.*
import java.net.URLEncoder

class SearchActivity : BaseActivity() ,View.OnClickListener,SearchSuggestionContract.View{
    /**
     * Shows stored history; it is created in initView, so initHistorySearchData has nothing to
     * fill until initView has run.
     */
    private var mSearchKeywordAdapter: SearchKeywordAdapter? = null
    private var mSearchKeywordList: MutableList<String> = ArrayList()
    private var mSearchSuggestionList: MutableList<String> = ArrayList()
    /**
     * The presenter gets this activity as its view and reports back through the three
     * getSearchSuggestion callbacks below.
     */
    private val presenter = SearchSuggestionPresenter(this)

    private var mSearchSuggestionAdapter: SearchKeywordAdapter? = null

    /**
     * Built on the first clear-history click and reused on every later one.
     */
    private var cd:CommonDialog? = null

    /**
     * True from the start of a suggestion request until its success or failure; while true,
     * touching the suggestion list does not close the screen.
     */
    private var isGetingSearchSuggestion = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The enter transition is held until the first pre-draw pass, and the listener removes
        // itself first so the transition starts only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition()
            val decor = window.decorView
            decor.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onPreDraw(): Boolean {
                    decor.viewTreeObserver.removeOnPreDrawListener(this)
                    startPostponedEnterTransition()
                    return true
                }
            })
        }
        setSupportActionBar(toolbar)

        // initView has to run before the extra text is set: setText fires the TextWatcher, which
        // sets the button mode and requests suggestions for the passed text.
        initView()

        val bundle = intent.extras
        if(bundle != null) {
            if(bundle.containsKey("text")) {
                val text = bundle.getString("text")
                searchInput.setText(text)
            }
        }

        initHistorySearchData()
    }

    private fun initView() {
        searchBtn.setOnClickListener(this)
        clearInput.setOnClickListener(this)
        clearHistorySearchBtn.setOnClickListener(this)

        // Starts as "empty" to match the empty field, so the button only finishes the screen until
        // something is typed.
        searchBtn.tag = "empty"

        searchInput.setOnKeyListener(onKeyListener)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            // The mode is chosen again on each change: "   " trims to empty, so the mode is empty;
            // text that Patterns.WEB_URL matches as a whole becomes url; anything else, such as
            // "cats", becomes keyword.
            override fun afterTextChanged(editable: Editable?) {
                if (searchInput.text.toString().trim().isEmpty()) {
                    searchBtn.text = resources.getString(R.string.cancel)
                    searchBtn.tag = "empty"  //根据不同的搜索模式，tag标记不同
                    searchSuggestionList.visibility = View.GONE
                    clearInput.visibility = View.GONE
                } else if (Patterns.WEB_URL.matcher(searchInput.text.toString()).matches()) {
                    searchBtn.text = resources.getString(R.string.gotoWeb)
                    searchBtn.tag = "url"  //根据不同的搜索模式，tag标记不同

                    presenter.getSearchSuggestion(searchInput.text.toString())

                    searchSuggestionList.visibility = View.VISIBLE
                    clearInput.visibility = View.VISIBLE
                } else {
                    searchBtn.text = resources.getString(R.string.search)
                    searchBtn.tag = "keyword"  //根据不同的搜索模式，tag标记不同

                    presenter.getSearchSuggestion(searchInput.text.toString())

                    searchSuggestionList.visibility = View.VISIBLE
                    clearInput.visibility = View.VISIBLE
                }
            }
        })

        historySearchList.layoutManager = LinearLayoutManager(this@SearchActivity)
        // History rows use the same click rules as suggestion rows: a URL-shaped row opens
        // directly and any other row is searched as a keyword.
        mSearchKeywordAdapter = SearchKeywordAdapter(this@SearchActivity, mSearchKeywordList)



    mSearchKeywordAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<String>{
        override fun onItemClick(position: Int, data: String) {
            if(Patterns.WEB_URL.matcher(data).matches()) //if text is url
            {
                toUrl(data)
            } else {
                toSearchKeyword(data)
            }
        }

        override fun onItemLongClick(position: Int, data: String) {}
    })

        mSearchKeywordAdapter?.setOnKeywordClickListener(object : SearchKeywordAdapter.KeywordClickListener{
            override fun onKeywordClick(key: String) {
                // setText fires the TextWatcher again, so the mode and suggestions refresh for the
                // copied text; the cursor then moves to the end so the user can keep typing.
                searchInput.setText(key)
                searchInput.setSelection(searchInput.text.length)
            }
        })

        historySearchList.adapter = mSearchKeywordAdapter

        // A touch on an empty history list closes the screen; returning false still lets the list
        // handle the touch.
        historySearchList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if(mSearchKeywordAdapter != null && mSearchKeywordAdapter!!.datas.isEmpty())
                    finish()
                return false
            }
        })


        //  搜索建议
        searchSuggestionList.layoutManager = LinearLayoutManager(this@SearchActivity)
        mSearchSuggestionAdapter = SearchKeywordAdapter(this@SearchActivity, mSearchSuggestionList)
        searchSuggestionList.adapter = mSearchSuggestionAdapter

        mSearchSuggestionAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<String>{
            override fun onItemClick(position: Int, data: String) {
                if(Patterns.WEB_URL.matcher(data).matches()) //if text is url
                {
                    toUrl(data)
                } else {
                    toSearchKeyword(data)
                }
            }

            override fun onItemLongClick(position: Int, data: String) {}
        })

        mSearchSuggestionAdapter?.setOnKeywordClickListener(object : SearchKeywordAdapter.KeywordClickListener {
            override fun onKeywordClick(key: String) {
                searchInput.setText(key)
                searchInput.setSelection(searchInput.text.length)
            }
        })

        // Same rule as the history list, but skipped while a request is pending, since the list is
        // cleared at request start and would look empty until the answer arrives.
        searchSuggestionList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if(!isGetingSearchSuggestion)
                    if(mSearchSuggestionAdapter != null && mSearchSuggestionAdapter!!.datas.isEmpty())
                        finish()
                return false
            }
        })
    }

    private fun initHistorySearchData() {
        // Needs a DAO session; the !! throws if DBManager returns none.
        val session = DBManager.getDaoSession()!!
        val searchBeanDao = session.searchBeanDao

        // Sorted by timestamp, newest first; each search inserts a new row, so a repeated keyword
        // shows once per search, and rows whose keyword is null are dropped by filterNotNull.
        val searchBeanList = searchBeanDao.queryBuilder().orderDesc(SearchBeanDao.Properties.Timestamp).build().list()
        val keywords = mutableListOf<String?>()
        for(bean in searchBeanList) {
            keywords.add(bean.keyword)
        }

        // Clearing first makes a repeated call replace the list instead of appending to it.
        mSearchKeywordAdapter?.clear()
        mSearchKeywordAdapter?.addMoreDatas(keywords.filterNotNull())
    }

    private fun toSearchKeyword(text: String) {
        val urlTemplate = "https://m.baidu.com/s?from={key}&word={keyword}"
        // The template's two placeholders are filled in turn: {key} with the setting's value, then
        // {keyword} with the encoded text, so "a&b" is sent as "a%26b".
        val urlWithKey = urlTemplate.replace("{key}", AppSettings.getBaiduKey())
        // The keyword is encoded so characters like '&' or '#' don't break the query
        val url = urlWithKey.replace("{keyword}", URLEncoder.encode(text, "UTF-8"))

        // With no tracker the event is skipped and the search still goes on.
        val t = FingerApp.getTracker()
        t?.send(HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_category_search_keyword))
                .setAction(getString(R.string.ga_event_search_top_click))
                .setLabel("($text)")
                .build())

        val intent = Intent()
        intent.putExtra("url", url)
        // The caller reads the target from the "url" extra with RESULT_OK; finish() only schedules
        // the close, so the history insert below still runs.
        setResult(Activity.RESULT_OK, intent)
        finish()

        //  Save data to DB
        // Don't save to DB in incognito mode
        if(!AppSettings.isIncognitoModeOn()) {
            val session = DBManager.getDaoSession()!!
            val bean = SearchBean()
            bean.keyword = text
            // This timestamp is the only sort key for the history list; wall-clock time keeps the
            // order across a reboot.
            bean.timestamp = System.currentTimeMillis()

            val searchBeanDao = session.searchBeanDao
            searchBeanDao.insert(bean)
        }
    }

    private fun toUrl(text: String) {
        val t = FingerApp.getTracker()
        t?.send(HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_category_search_website))
                .setAction("($text)")
                .build())

        val intent = Intent()
        // Only the returned URL gets a scheme; history stores the text as given, so tapping that
        // row later runs the URL check again.
        val url = text.autoAddScheme()
        intent.putExtra("url", url)
        setResult(Activity.RESULT_OK, intent)
        finish()

        //  Save data to DB
        // Don't save to DB in incognito mode
        if(!AppSettings.isIncognitoModeOn()) {
            val session = DBManager.getDaoSession()!!
            val bean = SearchBean()
            bean.keyword = text
            bean.timestamp = System.currentTimeMillis()

            val searchBeanDao = session.searchBeanDao
            searchBeanDao.insert(bean)
        }
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.searchBtn -> {
                buttonClick()
            }
            R.id.clearInput -> {
                searchInput.setText("")
            }
            R.id.clearHistorySearchBtn -> {
                // The delete callback is attached only when the dialog is first built; it removes
                // every stored row and then empties the history list.
                if(cd == null)
                {
                    cd = CommonDialog(this, true, resources.getString(R.string.clearHistorySearchConfirm))
                    cd!!.setBtnClickCallback(object : CommonDialog.BtnClickCallback{
                        override fun onConfirmBtnClick(dialog: Dialog) {
                            val session = DBManager.getDaoSession()!!
                            val searchBeanDao = session.searchBeanDao
                            searchBeanDao.deleteAll()

                            mSearchKeywordAdapter?.clear()
                            mSearchKeywordAdapter?.notifyDataSetChanged()

                            dialog.dismiss()
                        }

                        override fun onCancelBtnClick(dialog: Dialog) {
                            dialog.dismiss()
                        }
                    })
                }
                cd!!.show()
                // The confirm label is set again after each show.
                cd!!.setConfirmBtnText(resources.getString(R.string.clear))
            }
        }
    }

    /**
     * Enter is routed to the same buttonClick as the search button.
     */
    private val onKeyListener = View.OnKeyListener { _, keyCode, event ->
        var ret = false
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            // Returning true consumes Enter, so the input field never handles it itself; only the
            // key-down searches, so one press searches once.
            ret = true
            if (event.action == KeyEvent.ACTION_DOWN) buttonClick()
        }
        ret
    }

    /**
     * Dispatches on the tag left by the TextWatcher: keyword text is sent untrimmed, URL text
     * trimmed, and an empty field just closes the screen.
     */
    private fun buttonClick() {
        if (searchBtn.tag == "keyword") {
            toSearchKeyword(searchInput.text.toString())
        } else if (searchBtn.tag == "url") {
            val text = searchInput.text.toString().trim()
            toUrl(text)
        } else if (searchBtn.tag == "empty") {
            finish()
        }
    }

    override fun getSearchSuggestionStart() {
        // Old suggestions are cleared at request start, and each answer replaces the list;
        // the flag keeps the touch handler from closing the screen meanwhile.
        mSearchSuggestionAdapter?.clear()
        isGetingSearchSuggestion = true
    }

    override fun getSearchSuggestionSuccess(data: List<String>) {

        // Each answer replaces the list, so suggestions always match the latest answer received
        // rather than piling up.
        mSearchSuggestionAdapter?.clear()
        mSearchSuggestionAdapter?.addMoreDatas(data)

        isGetingSearchSuggestion = false

    }

    override fun getSearchSuggestionFail(status: String, msg: String) {
        // The list stays as cleared at request start; with the flag reset, a touch on that empty
        // list now closes the screen.
        isGetingSearchSuggestion = false
    }
}
