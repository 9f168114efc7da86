/*
 * Drives the login screen and the ways to reach it. A login activity that is both a BaseActivity
 * and a LoginActivityInterface builds an instance. After a successful login, handleConnection
 * saves the data, refreshes the CAS token, then either returns a result or opens MainActivity, and
 * finishes. The companion entry points either launch LoginActivity directly or first fetch an SSO
 * URL over Retrofit and open WebLoginActivity with it. A shared flag allows only one such request
 * at a time.
 */
package com.landaza.generic.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import com.landaza.generic.BuildConfig
import com.landaza.generic.R
import com.landaza.generic.interfaces.GetRetrofitCallback
import com.landaza.generic.manager.CASManager
import com.landaza.generic.manager.ConnectionManager
import com.landaza.generic.service.MyRetrofit
import com.landaza.generic.service.RestService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class LoginDelegate<T> where T : BaseActivity, T : LoginActivityInterface {

    val activity: T
    /**
     * The launch intent, kept from construction; its extras decide in handleConnection whether to
     * return a result or start MainActivity.
     */
    private val intent: Intent

    /**
     * Constructeur de la classe.
     * On renseigne une activité pour chaque [T] en héritant d'[BaseActivity] et de [LoginActivityInterface].
     */
    constructor(activity: T) {
        this.activity = activity
        this.intent = activity.intent
        // When login was opened from inside the app, the activity is told it may be cancelled,
        // which pairs with cancelAndFinishLogin.
        if (this.intent.getBooleanExtra("LoginInTheMiddleOfTheApp", false)) {
            activity.setCancelable()
        }
    }

    /**
     * Cette méthode se charge de sauvegarder les données de connection et d'appeler le refresh CASToken.
     */
    fun handleConnection(token: String, username: String? = null, password: String? = null) {
        // The credentials and token are saved before the CAS refresh and before the activity
        // finishes.
        ConnectionManager.saveConnectionData(activity, username, password, token)
        CASManager.refreshCASToken(activity)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("User.logged.out"))
        // Example: launched with LoginInTheMiddleOfTheApp true and an ExtraBundle, the caller gets
        // RESULT_OK with that same bundle back; without the bundle, it gets a bare RESULT_OK.
        if (intent.getBooleanExtra("LoginInTheMiddleOfTheApp", false)) {
            if (intent.hasExtra("ExtraBundle")) {
                // The use is not null assured because we've just check if the extra key exists
                val returnIntent = Intent()
                returnIntent.putExtra("ExtraBundle", intent.getBundleExtra("ExtraBundle"))
                activity.setResult(Activity.RESULT_OK, returnIntent)
            } else {
                activity.setResult(Activity.RESULT_OK)
            }
        } else {
            // This local hides the field of the same name, so the next lines reach the launch
            // intent through this.intent.
            val intent = Intent(activity, MainActivity::class.java)
            if (this.intent.hasExtra("ExtraBundleFromLogin")) {
                intent.putExtra("ExtraBundleFromLogin", this.intent.getBundleExtra("ExtraBundleFromLogin"))
            }
            activity.startActivity(intent)
        }
        activity.finish()
    }

    fun cancelAndFinishLogin() {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }

    companion object {

        /**
         * This flag lives in the companion, so every caller shares it; each completion path of
         * startSsoFlow clears it.
         */
        private var callIsRunning = false

        /**
         * Composant pour la directive de l'utilisateur à la page de connexion.
         * Peut servir depuis n'importe quelle Activité.
         * Destiné à la page de connexion
         */
        fun startLoginActivityForResult(activity: Activity, requestCode: Int, extras: Bundle?, flags: Int, completion: ((Exception?) -> Unit)? = null) {
            // The USE_SSO build config field picks the flow at build time.
            if (BuildConfig.USE_SSO) {
                LoginDelegate.startSsoFlow(activity, extras, flags, requestCode, completion)
            } else {
                LoginDelegate.startClassicFlow(activity, extras, flags, requestCode, completion)
            }
        }

        /**
         * Passing -1 as the request code makes startIntent use a plain startActivity, so no result
         * comes back.
         */
        fun startLoginActivity(ctx: Context, extras: Bundle?, flags: Int, completion: ((Exception?) -> Unit)? = null) {
            if (BuildConfig.USE_SSO) {
                LoginDelegate.startSsoFlow(ctx, extras, flags, -1, completion)
            } else {
                LoginDelegate.startClassicFlow(ctx, extras, flags, -1, completion)
            }
        }

        private fun startClassicFlow(ctx: Context, extras: Bundle?, flags: Int, requestCode: Int, completion: ((Exception?) -> Unit)? = null) {
            val intent = Intent(ctx, LoginActivity::class.java)
            intent.flags = flags
            extras?.let { intent.putExtras(it) }
            startIntent(ctx, requestCode, intent)
            // This path has no asynchronous step, so completion gets null right after dispatch.
            completion?.invoke(null)
        }

        private fun startSsoFlow(ctx: Context, extras: Bundle?, flags: Int, requestCode: Int, completion: ((Exception?) -> Unit)? = null) {
            // A second call made while a request is in flight returns at once and never invokes
            // its completion.
            if (callIsRunning) return
            callIsRunning = true

            MyRetrofit.getInstance(ctx, false, object: GetRetrofitCallback {
                override fun onSuccess(retrofit: Retrofit) {
                    val service = retrofit.create(RestService::class.java)

                    val call = service.getSsoUrl()

                    call.enqueue(object : Callback<String> {
                        override fun onResponse(call: Call<String>, response: Response<String>) {
                            val targetURL = response.body()
                            // An error status and an empty body both fail. For example, a 404
                            // gives the message "HTTP 404", and a 200 with no body gives "HTTP
                            // 200".
                            if (!response.isSuccessful || targetURL == null) {
                                completion?.invoke(Exception("HTTP " + response.code()))
                                callIsRunning = false
                                return
                            }
                            val intent = Intent(ctx, WebLoginActivity::class.java)
                            intent.putExtra("OpenWebViewTitleIntent", ctx.getString(R.string.tabBar_title_sso))
                            intent.putExtra("OpenWebViewUrlRawIntent", targetURL)
                            intent.putExtra("OpenWebViewWithNextAndPreviousIntent", true)
                            intent.putExtra("OpenWebViewUrlWithTokenIntent", targetURL)

                            intent.flags = flags
                            // The caller's extras are copied after the web view extras, so a
                            // caller key with the same name replaces them.
                            extras?.let { intent.putExtras(it) }
                            startIntent(ctx, requestCode, intent)
                            completion?.invoke(null)
                            callIsRunning = false
                        }

                        override fun onFailure(call: Call<String>, t: Throwable) {
                            completion?.invoke(Exception(t.localizedMessage))
                            callIsRunning = false
                        }
                    })
                }

                override fun onFailure(errorString: String) {
                    completion?.invoke(Exception(errorString))
                    callIsRunning = false
                }
            })
        }

        /**
         * With a real request code, the intent is started only when the context is an Activity;
         * for any other context, nothing is launched.
         */
        private fun startIntent(ctx: Context, requestCode: Int, intent: Intent) {
            if (requestCode == -1) {
                ctx.startActivity(intent)
            } else {
                if (ctx is Activity) {
                    ctx.startActivityForResult(intent, requestCode)
                }
            }
        }
    }
}
