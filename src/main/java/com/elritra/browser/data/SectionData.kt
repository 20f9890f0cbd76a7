/*
 * Holds SectionBean entries in wl; the list may be null.
 */
package com.elritra.browser.data

import com.elritra.browser.db.bean.SectionBean

data class SectionData(val wl: List<SectionBean>?)
