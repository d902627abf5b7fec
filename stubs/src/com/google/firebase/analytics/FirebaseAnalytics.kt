// Stand-in for firebase-analytics' FirebaseAnalytics: no Google servers here, so events are written to android.util.Log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    private var collectionEnabled = true

    fun logEvent(name: String, params: Bundle?) = record("event $name $params")

    fun setUserId(id: String?) = record("user id $id")

    fun setUserProperty(name: String, value: String?) = record("user property $name=$value")

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    private fun record(message: String) {
        if (collectionEnabled) Log.d(TAG, message)
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /**
         * The context is ignored and the same shared instance is always returned; the real
         * getInstance also gives a singleton but builds it from the context.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
