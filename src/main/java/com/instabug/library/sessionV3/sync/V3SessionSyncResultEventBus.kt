package com.instabug.library.sessionV3.sync

import com.instabug.library.sessionV3.model.V3SessionSyncResult
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/** What the backend did with each batch of core sessions the sync job sent. */
object V3SessionSyncResultEventBus {

    /**
     * Serialized, so posts from several threads reach subscribers one at a time.
     */
    private val subject = PublishSubject.create<V3SessionSyncResult>().toSerialized()

    fun post(result: V3SessionSyncResult) = subject.onNext(result)

    /**
     * There is no replay: subscribers receive only results posted after they subscribe.
     */
    fun subscribe(subscriber: (V3SessionSyncResult) -> Unit): Disposable = subject.subscribe(subscriber)
}
