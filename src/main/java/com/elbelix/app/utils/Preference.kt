package com.elbelix.app.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, all kept in one SharedPreferences file.
 */
object Preference {
    const val ID = "id"
    private const val PREFS_NAME = "app_preferences"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun readString(context: Context, key: String, defValue: String): String =
        prefs(context).getString(key, defValue) ?: defValue

    // A null value removes the key, so later reads get their default.
    fun writeString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    fun readBoolean(context: Context, key: String, defValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defValue)

    fun writeBoolean(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun readInt(context: Context, key: String, defValue: Int): Int =
        prefs(context).getInt(key, defValue)

    fun writeInt(context: Context, key: String, value: Int) =
        prefs(context).edit().putInt(key, value).apply()

    fun containKey(context: Context, key: String): Boolean = prefs(context).contains(key)

    fun clearSharedPrefrenceData(context: Context) = prefs(context).edit().clear().apply()

    /**
     * Signed in once VerifyOtpActivity has stored the customer id.
     */
    fun isUserLogin(context: Context): Boolean = readString(context, ID, "").isNotEmpty()
}
