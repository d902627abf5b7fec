/*
 * Keeps one shared Picasso instance that downloads images through an OkHttp client. That client
 * uses the SSL setup from getSSLCert and basic-auth credentials. getPicasso builds the instance on
 * the first call and returns the cached one after that.
 */
package com.elbelix.app.utils

import android.content.Context
import com.elbelix.app.api.getSSLCert
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.Credentials
import okhttp3.OkHttpClient

object GetPicassoAuth {
    var picasso: Picasso? = null

    private fun initializeOkhttp(context: Context): OkHttpClient {
        val sslCert = getSSLCert(context)
        // The pair's first value is the socket factory; the second is its X509TrustManager.
        return OkHttpClient.Builder()
            .sslSocketFactory(sslCert.first, sslCert.second)
            .authenticator { _, response ->
                val credential = Credentials.basic(AUTH_USERNAME, AUTH_PASSWORD)
                response.request().newBuilder()
                    .header("Authorization", credential)
                    .build()
            }
            .build()
    }


    fun getPicasso(context: Context): Picasso? {
        // Only the context from the first call is used. Setting picasso back to null makes the
        // next call rebuild it.
        if (picasso == null) {
            picasso = Picasso.Builder(context)
                .downloader(OkHttp3Downloader(initializeOkhttp(context)))
                .build()
        }

        return picasso
    }
}
