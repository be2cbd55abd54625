/*
 * Loads nadezhda_ffi once, when first accessed, and declares JNI calls; nativeSessionNew returns a
 * handle that the getters take and nativeFree releases.
 */
package plus.nadezhda.core

import android.util.Log

object NadezhdaCore {
    private const val TAG = "NadezhdaCore"

    /** true only if the native library actually loaded — Kotlin fallback used otherwise. */
    val isNative: Boolean = try {
        System.loadLibrary("nadezhda_ffi")
        Log.i(TAG, "Loaded native nadezhda_ffi")
        true
    } catch (t: Throwable) {
        Log.w(TAG, "Native core unavailable, using Kotlin fallback: ${t.message}")
        false
    }

    external fun nativeSessionNew(sessionId: String, level: Byte, engine: Byte): Long
    external fun nativeUserAgent(handle: Long): String
    external fun nativeAcceptLanguage(handle: Long): String
    external fun nativeInjectedJs(handle: Long): String
    external fun nativeScheduleSearch(handle: Long, query: String): String
    external fun nativeFree(handle: Long)
}
