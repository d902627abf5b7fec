package com.elbelix.app.api

import android.content.Context
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The platform's default trust (the system CA store) as a socket factory and its trust manager,
 * for OkHttpClient.Builder.sslSocketFactory.
 */
@Suppress("UNUSED_PARAMETER")
fun getSSLCert(context: Context): Pair<SSLSocketFactory, X509TrustManager> {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    val trustManager = factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(trustManager), null)
    return Pair(sslContext.socketFactory, trustManager)
}
