package com.elritra.browser.widget

/**
 * 首页菜单的一项：enable 为 false 时置灰，checked 显示为选中，notify 显示红点
 */
class MenuBean(var text: String, var drawableResId: Int, var enable: Boolean = true,
               var checked: Boolean = false, var notify: Boolean = false)
