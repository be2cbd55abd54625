package plus.nadezhda.tracker

import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger

/**
 * Простой встроенный блок-лист для трекеров.
 *
 * Никаких сетевых запросов. Только список доменов, к которым мы не ходим.
 */
object TrackerBlocker {

    /** Хосты, которые блокируются. Сверка по суффиксу. */
    private val blockedHosts: Set<String> = BUILTIN_BLOCKLIST.toHashSet()

    /** Счётчик заблокированных запросов. */
    private val counter = AtomicInteger(0)

    val blockedCount: Int get() = counter.get()

    fun isBlocked(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        // Matching on "." plus the entry blocks subdomains but not hosts that merely end in the
        // same letters. Every check scans the whole set.
        val match = blockedHosts.any { host == it || host.endsWith(".$it") }
        // Counts each positive check, so checking the same request twice counts it twice.
        if (match) counter.incrementAndGet()
        return match
    }

    fun resetCounter() {
        counter.set(0)
    }
}
