/*
 * Offers static entry points that take a Retrofit call paired with either its response or a
 * throwable.
 */
package com.landaza.generic.utils

import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Response

object LoggerUtils {
    /**
     * JvmStatic lets Java callers invoke these directly on the class, without going through
     * INSTANCE.
     */
    @JvmStatic
    fun <T1, T2> logCallAndResponse(call: Call<T1>?, response: Response<T2>?) {
    }

    @JvmStatic
    fun <T1> logCallAndThrowable(call: Call<T1>?, throwable: Throwable?) {
    }
}
