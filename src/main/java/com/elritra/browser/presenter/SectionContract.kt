/*
 * Pairs a view receiving start, section-list and failure callbacks with a presenter that loads
 * sections without arguments.
 */
package com.elritra.browser.presenter

import com.elritra.browser.db.bean.SectionBean

class SectionContract {
    interface View {
        fun getSectionSuccess(sectionList: List<SectionBean>)

        fun getSectionFail(status: String, msg: String)

        fun getSectionStart()
    }

    interface Presenter {
        fun getSection()
    }
}
