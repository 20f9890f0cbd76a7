/*
 * Process-wide event bus: postEvent pushes any object into a PublishProcessor, and subscribers get
 * only the events posted after they subscribe, either all of them or filtered by class.
 */
package com.elritra.browser.rx

import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

object RxBus {

    /**
     * toSerialized lets postEvent be called from several threads at once.
     */
    private val mBus: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    fun postEvent(obj: Any) {
        mBus.onNext(obj)
    }

    fun <T> toFlowable(tClass: Class<T>): Flowable<T> {
        return mBus.ofType(tClass)
    }

    fun toFlowable(): Flowable<Any> {
        return mBus
    }

    // 以 Observable 订阅
    fun <T> toObservable(tClass: Class<T>) = toFlowable(tClass).toObservable()

    fun hasSubscribers(): Boolean {
        return mBus.hasSubscribers()
    }
}
