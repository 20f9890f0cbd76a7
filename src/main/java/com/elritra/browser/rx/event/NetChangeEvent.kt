package com.elritra.browser.rx.event

/**
 * Description:rx通知事件
 */
class NetChangeEvent
