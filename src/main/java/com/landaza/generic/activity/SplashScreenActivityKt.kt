/*
 * Starts SplashScreenActivity in a new task, clearing any existing task, so that it becomes the
 * only screen.
 */
@file:JvmName("SplashScreenActivityKt")

package com.landaza.generic.activity

import android.content.Context
import android.content.Intent

fun Context.startSplashScreenActivity() =
    startActivity(
        Intent(
            this,
            SplashScreenActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
