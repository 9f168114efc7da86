/*
 * Shows the login page in the inherited web view and passes the result to a LoginDelegate. When
 * the page navigates to the app's custom scheme and host with a token parameter, the token goes to
 * the delegate and the load is consumed. Back and up navigation either step back through the web
 * history or ask the delegate to cancel and finish. setCancelable turns on the up arrow and
 * reveals the private-page notice.
 */
package com.landaza.generic.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.landaza.generic.R

/**
 * Activity to render the web login
 */
class WebLoginActivity : WebViewActivity(), LoginActivityInterface {
    private lateinit var loginDelegate: LoginDelegate<WebLoginActivity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        loginDelegate = LoginDelegate(this)
    }

    override fun onResume() {
        super.onResume()
        checkAppVersion()
    }

    override fun onBackPressed() {
        // Back walks the web history first; the login is cancelled only once there is no earlier
        // page.
        if (mWebView.canGoBack())
            mWebView.goBack()
        else
            loginDelegate.cancelAndFinishLogin()
    }

    override fun onSupportNavigateUp(): Boolean {
        loginDelegate.cancelAndFinishLogin()
        return false
    }

    override fun setCancelable() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
        }

        val privatePageTextView = findViewById<TextView>(R.id.private_page_textview)
        privatePageTextView.visibility = View.VISIBLE
    }

    override fun interceptUrlIfNeeded(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri != null && uri.scheme == SCHEME && uri.authority == AUTHORITY) {
            val token = uri.getQueryParameter(TOKEN_PARAM)
            if (token != null) {
                loginDelegate.handleConnection(token)
                return true
            }
        }
        return super.interceptUrlIfNeeded(url)
    }

    companion object {
        // TODO Centraliser ce type de confs
        private const val SCHEME = "lunabee.landaza"
        private const val AUTHORITY = "app.landaza.com"
        private const val TOKEN_PARAM = "appToken"
    }
}
