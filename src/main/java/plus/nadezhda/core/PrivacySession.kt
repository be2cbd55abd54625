/*
 * Wraps one session backed by the native core when NadezhdaCore.isNative holds, and by a
 * KotlinFallbackCore otherwise; create makes this choice once. Profile values are fetched lazily
 * and cached, so each native getter runs at most once per session. scheduleSearch asks the chosen
 * core for JSON and decodes it. close releases the native handle and does nothing in fallback
 * mode.
 */
package plus.nadezhda.core

import java.io.Closeable
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PrivacySession private constructor(
    val sessionId: String,
    val level: PrivacyLevel,
    val engine: SearchEngine,
    private val nativeHandle: Long,
    private val fallback: KotlinFallbackCore?,
) : Closeable {

    /**
     * create passes a null fallback exactly when the core is native, so this mirrors
     * NadezhdaCore.isNative at creation.
     */
    val isNative: Boolean get() = fallback == null

    val userAgent: String by lazy {
        if (isNative) NadezhdaCore.nativeUserAgent(nativeHandle) else fallback!!.userAgent
    }
    val acceptLanguage: String by lazy {
        if (isNative) NadezhdaCore.nativeAcceptLanguage(nativeHandle) else fallback!!.acceptLanguage
    }
    val injectedJs: String by lazy {
        if (isNative) NadezhdaCore.nativeInjectedJs(nativeHandle) else fallback!!.injectedJs
    }
    val fingerprintSummary: String by lazy {
        if (isNative) "Rust-ядро · $userAgent" else "Kotlin fallback · ${fallback!!.deviceSummary}"
    }

    fun scheduleSearch(query: String): List<ScheduledQuery> {
        val json = if (isNative) {
            NadezhdaCore.nativeScheduleSearch(nativeHandle, query)
        } else {
            fallback!!.scheduleSearchJson(query, level, engine)
        }
        // On any decode failure, only the real query is returned, at delay 0, in the same shape as
        // the SPEED result.
        return try {
            JSON.decodeFromString(ListSerializer(ScheduledQuery.serializer()), json)
        } catch (_: Throwable) {
            listOf(ScheduledQuery(0, query, engine.name, true, false))
        }
    }

    override fun close() {
        if (isNative) NadezhdaCore.nativeFree(nativeHandle)
    }

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        fun create(
            level: PrivacyLevel = PrivacyLevel.PRIVATE,
            engine: SearchEngine = SearchEngine.DUCKDUCKGO,
            sessionId: String = UUID.randomUUID().toString(),
        ): PrivacySession {
            return if (NadezhdaCore.isNative) {
                val handle = NadezhdaCore.nativeSessionNew(sessionId, level.code, engine.code)
                PrivacySession(sessionId, level, engine, handle, null)
            } else {
                PrivacySession(sessionId, level, engine, 0, KotlinFallbackCore(sessionId))
            }
        }
    }
}
