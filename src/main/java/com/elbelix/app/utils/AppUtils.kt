package com.elbelix.app.utils

import android.content.Context

import androidx.core.content.ContextCompat

object AppUtils {

    /**
     * ContextCompat resolves the color resource consistently across all API levels.
     */
    fun getColor(context: Context, color: Int): Int {
        return ContextCompat.getColor(context, color)
    }

}
