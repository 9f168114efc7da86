package com.landaza.generic.manager

import android.content.Context
import com.landaza.generic.ui.CASWebView

object CASManager {
    private lateinit var casWebView: CASWebView

    fun init(context: Context) {
        casWebView = CASWebView(context)
    }

    fun refreshCASToken(context: Context) {
        val username = ConnectionManager.getUsername(context)
        val passwordSHA512 = ConnectionManager.getPasswordSHA512(context)

        // The CAS URL is empty, so no refresh happens until one is configured
        if("".isNotEmpty() && username.isNotEmpty() && passwordSHA512.isNotEmpty()) {
            casWebView.refreshCasToken("", username, passwordSHA512)
        }
    }
}
