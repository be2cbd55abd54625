/*
 * Checks the schedules KotlinFallbackCore builds, decoded from its JSON, for decoy counts and
 * delay order.
 */
package plus.nadezhda

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import plus.nadezhda.core.KotlinFallbackCore
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.ScheduledQuery
import plus.nadezhda.core.SearchEngine

class ScheduleRulesTest {
    private val core = KotlinFallbackCore("rules")

    private fun schedule(level: PrivacyLevel) = Json.decodeFromString(
        ListSerializer(ScheduledQuery.serializer()),
        core.scheduleSearchJson("my query", level, SearchEngine.DUCKDUCKGO),
    )

    /**
     * Per level 0, 2, 4 or 8 decoys, all different, plus exactly one real query equal to the
     * input; each level is drawn 50 times.
     */
    @Test fun decoyCountFollowsTheLevelWithExactlyOneRealQuery() {
        val expected = mapOf(PrivacyLevel.SPEED to 0, PrivacyLevel.BALANCED to 2, PrivacyLevel.PRIVATE to 4, PrivacyLevel.PARANOID to 8)
        for ((level, decoys) in expected) repeat(50) {
            val s = schedule(level)
            assertEquals(decoys, s.count { !it.isReal })
            assertEquals(listOf("my query"), s.filter { it.isReal }.map { it.query })
            assertEquals(decoys, s.filterNot { it.isReal }.map { it.query }.toSet().size)
        }
    }

    /**
     * Delays must already be ascending, the real query's included, so a schedule with 300 before 0
     * fails.
     */
    @Test fun delaysFollowTheListOrder() {
        for (level in PrivacyLevel.values()) repeat(200) {
            val delays = schedule(level).map { it.delayMs }
            assertEquals(delays.sorted(), delays)
        }
    }
}
