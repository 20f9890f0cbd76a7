/*
 * Lets the user edit a stored bookmark's title and url and save the change through the bookmark
 * DAO. onCreate wires the confirm button and calls loadBookmark, which reads the "id" extra, loads
 * that bean and fills the two fields; the screen closes at once if no id was passed. The confirm
 * handler changes and updates the same loaded bean, then returns id, name and url to the caller
 * with RESULT_OK.
 */
package com.elritra.browser.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.BookmarkBean
import kotlinx.android.synthetic.main.activity_edit_website.*

class EditWebsiteActivity: BaseActivity(), View.OnClickListener {

    // Set only by loadBookmark; onClick changes and saves this same instance, so confirming does
    // nothing while it is null.
    private var bookmark: BookmarkBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_website)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        sure.setOnClickListener(this)
        loadBookmark()
    }

    private fun loadBookmark() {
        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            // Without an "id" extra there is nothing to edit.
            if (extras == null || !extras.containsKey("id")) {
                finish()
                return
            }
            val id = extras.getLong("id")
            val daoSession = DBManager.getDaoSession()!!
            // Gets null when no row has this id; the fields then stay empty and confirm does
            // nothing.
            bookmark = daoSession.bookmarkBeanDao.load(id)
            if (bookmark != null) {
                // Fall back to the url when the bookmark has no title
                name.setText(if (bookmark!!.title.isEmpty()) bookmark!!.url else bookmark!!.title)
                url.setText(bookmark!!.url)

                // Puts the cursor after the last character of the shown name.
                name.setSelection(name.text.length)
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.sure -> {
                // An empty name blocks saving, but an empty url is accepted.
                if (name.text.isNotEmpty() && bookmark != null) {
                    val daoSession = DBManager.getDaoSession()!!
                    bookmark?.title = name.text.toString()
                    bookmark?.url = url.text.toString()
                    daoSession.bookmarkBeanDao.update(bookmark!!)

                    val intent = Intent()
                    val bundle = Bundle()
                    // The caller gets the id and the edited texts, so it can update its own copy
                    // without reading the database again.
                    bundle.putLong("id", bookmark!!.id)
                    bundle.putString("name", name.text.toString())
                    bundle.putString("url", url.text.toString())
                    intent.putExtras(bundle)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

}
