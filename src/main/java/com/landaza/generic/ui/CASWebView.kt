/*
 * WebView that signs in to a CAS page on its own. refreshCasToken loads the given URL, and every
 * finished page load runs a jQuery script that fills the username and password fields and clicks
 * submit.
 */
package com.landaza.generic.ui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class CASWebView : WebView {

    private var casUrl:String? = null
    /**
     * These are lateinit and read by onPageFinished, so a page that finishes loading before
     * refreshCasToken has been called would throw.
     */
    private lateinit var username:String
    private lateinit var password:String
    private var webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Credentials are passed as quoted JS string literals so quotes in them cannot alter the script
            loadUrl("javascript:(function() { $(\"[name='username']\").val(${JSONObject.quote(username)});$(\"[name='password']\").val(${JSONObject.quote(password)});$(\"[name='submit']\").click();})()")
        }
    }

    constructor(context: Context?) : super(context){
        init()
    }

    private fun init() {
        setWebViewClient(webViewClient)
        with(settings){
            // Needed for the javascript: URL injected after each page load.
            javaScriptEnabled = true
        }
    }

    fun refreshCasToken(casUrl:String,username:String,password:String){
        this.casUrl = casUrl
        this.username = username
        this.password = password
        loadUrl(casUrl)
    }

}
