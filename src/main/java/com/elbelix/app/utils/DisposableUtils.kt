package com.elbelix.app.utils

import io.reactivex.disposables.Disposable

/**
 * Keeps this subscription in the shared disposable slot of Commons.kt.
 */
fun setDisposable(d: Disposable) {
    disposable = d
}
