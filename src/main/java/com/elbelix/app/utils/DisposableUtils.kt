package com.elbelix.app.utils

import io.reactivex.disposables.Disposable

/**
 * Keeps this subscription in the shared disposable slot of CommonsKt.kt.
 */
fun Disposable.setDisposable() {
    disposable = this
}

// Plain-call form, as some callers write it.
@JvmName("setDisposableOf")
fun setDisposable(d: Disposable) = d.setDisposable()
