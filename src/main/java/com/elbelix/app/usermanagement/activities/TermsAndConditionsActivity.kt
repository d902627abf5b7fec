/*
 * Shows the page named by the EXTRA_URL extra in a WebView with JavaScript on, and uses the
 * EXTRA_TITLE extra as the screen title.
 */
package com.elbelix.app.usermanagement.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.elbelix.app.R
import com.elbelix.app.utils.EXTRA_TITLE
import com.elbelix.app.utils.EXTRA_URL

class TermsAndConditionsActivity : AppCompatActivity() {
    var mywebview: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)

        title = intent.getStringExtra(EXTRA_TITLE)

        mywebview = findViewById<WebView>(R.id.webview)
        mywebview!!.settings.javaScriptEnabled = true
        mywebview!!.webViewClient = object : WebViewClient() {
            // Links load in this same WebView, and returning true marks the navigation as handled
            // here.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url ?: "")
                return true
            }
        }
        // If the URL extra is absent, an empty string is loaded.
        mywebview!!.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }
}
