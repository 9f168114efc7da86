/*
 * Decides where the app goes at startup. A user who is already connected goes straight on.
 * Otherwise a Retrofit client is obtained and the server is asked whether an account connection is
 * mandatory. That flag is saved to default preferences and decides between the login flow and
 * MainActivity. Every network or login failure shows a blocking dialog whose retry callback
 * re-enters the same step, and whose quit callback finishes the activity. A bundle under
 * "ExtraBundleFromLogin" in the launching intent is forwarded to MainActivity.
 */
@file:JvmName("SplashScreenActivityKt")

package com.landaza.generic.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import com.landaza.generic.BuildConfig
import com.landaza.generic.R
import com.landaza.generic.extensions.showNoInternetBlockingError
import com.landaza.generic.extensions.showServerBlockingError
import com.landaza.generic.interfaces.GetRetrofitCallback
import com.landaza.generic.interfaces.ReconnectionInterface
import com.landaza.generic.manager.ConnectionManager
import com.landaza.generic.model.NeedConnectionResponse
import com.landaza.generic.service.MyRetrofit
import com.landaza.generic.service.RestService
import com.landaza.generic.utils.LoggerUtils
import com.landaza.generic.utils.NetworkUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class SplashScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleSplashScreenFlow()
    }

    override fun onResume() {
        super.onResume()
        checkAppVersion()
    }

    /**
     * A connected user skips the server check and gets needConnection = false, so no login is
     * forced and the stored preference is left as it was.
     */
    fun handleSplashScreenFlow() {
        if (ConnectionManager.isUserConnected(this)) redirectUser(false)
        else {
            MyRetrofit.getInstance(this, object : GetRetrofitCallback {
                override fun onSuccess(retrofit: Retrofit) {
                    checkConnectionFlag(retrofit.create(RestService::class.java))
                }

                override fun onFailure(errorString: String) {
                    // Retry restarts the whole flow rather than only the Retrofit step, so the
                    // connection state is checked again first.
                    supportFragmentManager.showNoInternetBlockingError({
                        handleSplashScreenFlow()
                    }, getString(R.string.splash_screen_quit), {
                        finish()
                    })
                }
            })
        }
    }

    /**
     * Both an unsuccessful HTTP status and a transport failure lead to the same retry dialog,
     * which calls this method again with the same RestService instance.
     */
    private fun checkConnectionFlag(restService: RestService) {
        restService.needAccountConnection().enqueue(object : Callback<NeedConnectionResponse> {
            override fun onResponse(
                call: Call<NeedConnectionResponse>,
                response: Response<NeedConnectionResponse>
            ) {
                LoggerUtils.logCallAndResponse(call, response)
                if (response.isSuccessful) {
                    (response.body() as NeedConnectionResponse).apply {
                        // The flag is stored before redirecting, so the preference already holds
                        // the server's answer when the next screen starts.
                        saveValueToPrefs(isConnectionMandatory)
                        redirectUser(isConnectionMandatory)
                    }
                } else {
                    supportFragmentManager.showNoInternetBlockingError(
                        { checkConnectionFlag(restService) },
                        getString(R.string.splash_screen_quit),
                        { finish() })
                }
            }

            override fun onFailure(call: Call<NeedConnectionResponse>, t: Throwable) {
                supportFragmentManager.showNoInternetBlockingError(
                    { checkConnectionFlag(restService) },
                    getString(R.string.splash_screen_quit),
                    { finish() })
            }
        })
    }

    /**
     * needConnection = true hands control to LoginDelegate, and this activity finishes only when
     * the login callback reports no exception; false goes to MainActivity.
     */
    fun redirectUser(needConnection: Boolean) {
        //Start main activity or first activity
        if (needConnection) LoginDelegate.startLoginActivity(
            this,
            intent?.extras,
            0
        ) { exception ->
            if (exception == null) finish()
            else {
                // After a failed login, a user who still counts as connected gets the server error
                // dialog, and anyone else gets the no-internet dialog; both retry this same
                // redirect.
                if (ConnectionManager.isUserConnected(this))
                    supportFragmentManager.showServerBlockingError(
                        { redirectUser(needConnection) },
                        getString(R.string.splash_screen_quit),
                        { finish() })
                else
                    supportFragmentManager.showNoInternetBlockingError(
                        { redirectUser(needConnection) },
                        getString(R.string.splash_screen_quit),
                        { finish() })
            }
        }
        else {
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            //Start main activity and add extra bundle depending on the intent received
            intent?.apply {
                // When the launching intent is null, nothing is started and the activity stays
                // open.
                when {
                    // With the extra bundle present and a connected user, SSO builds go straight
                    // through, while other builds must first reconnect before the bundle is
                    // forwarded.
                    hasExtra("ExtraBundleFromLogin") -> {
                        if (ConnectionManager.isUserConnected(this@SplashScreenActivity)) {
                            if (BuildConfig.USE_SSO) {
                                startMainActivityFromNotification(mainActivityIntent, this)
                                finish()
                            } else ConnectionManager.tryReconnect(
                                this@SplashScreenActivity,
                                object : ReconnectionInterface {
                                    override fun onSuccess() {

                                        startMainActivityFromNotification(
                                            mainActivityIntent,
                                            this@apply
                                        )
                                        finish()
                                    }

                                    // On a reconnection failure while offline, the user can retry;
                                    // while online, the user is logged out and no activity is
                                    // started here.
                                    override fun onFailure() {
                                        if (!NetworkUtils.isConnected(this@SplashScreenActivity))
                                            supportFragmentManager.showNoInternetBlockingError(
                                                { redirectUser(needConnection) },
                                                getString(R.string.splash_screen_quit),
                                                { finish() })
                                        else
                                            ConnectionManager.logOut(this@SplashScreenActivity)
                                    }
                                })
                        } else {
                            // A user who is not connected still gets MainActivity with the
                            // forwarded bundle, and no reconnection is attempted.
                            startMainActivityFromNotification(mainActivityIntent, this)
                            finish()
                        }
                    }
                    else -> {
                        startActivity(mainActivityIntent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Copies the bundle under the same key name that the when branch tested, so MainActivity reads
     * it with that key.
     */
    private fun startMainActivityFromNotification(mainActivityIntent: Intent, intent: Intent) {
        mainActivityIntent.putExtra(    //Add bundle extra contained in incoming intent
            "ExtraBundleFromLogin",
            intent.getBundleExtra("ExtraBundleFromLogin")
        )
        startActivity(mainActivityIntent)
        finish()
    }

    /**
     * apply() writes the value asynchronously, and the in-memory preferences already hold the new
     * value when the method returns.
     */
    private fun saveValueToPrefs(isConnectionMandatory: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("key.Connection.Mandatory", isConnectionMandatory).apply()
    }
}

/*
 * Starts SplashScreenActivity in a new task, clearing any existing task, so that it becomes the
 * only screen.
 */
fun Context.startSplashScreenActivity() =
    startActivity(
        Intent(
            this,
            SplashScreenActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
