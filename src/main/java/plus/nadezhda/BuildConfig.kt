package plus.nadezhda

/**
 * The Maven build makes a single, release-like variant, so WebView debugging stays off.
 */
object BuildConfig {
    const val DEBUG = false
}
