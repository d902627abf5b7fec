package com.elbelix.app.utils

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
fun Context.isConnectedOrConnecting(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnectedOrConnecting == true

// Plain-call form, as some callers write it.
@JvmName("isConnectedOrConnectingOf")
fun isConnectedOrConnecting(context: Context) = context.isConnectedOrConnecting()
