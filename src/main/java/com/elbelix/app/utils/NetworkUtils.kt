/*
 * Reports whether the active network is connected or connecting; with no active network it gives
 * false.
 */
package com.elbelix.app.utils

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
fun isConnectedOrConnecting(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnectedOrConnecting == true
