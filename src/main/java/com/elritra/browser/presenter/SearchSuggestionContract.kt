/*
 * Pairs a view receiving start, suggestion-list and failure callbacks with a presenter that
 * requests suggestions for a keyword.
 */
package com.elritra.browser.presenter

class SearchSuggestionContract {
    interface View {
        fun getSearchSuggestionSuccess(data: List<String>)

        fun getSearchSuggestionFail(status: String, msg: String)

        fun getSearchSuggestionStart()
    }

    interface Presenter {
        fun getSearchSuggestion(keyword: String)
    }
}
