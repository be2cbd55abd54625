/*
 * Describes one serializable query entry; delay_ms, is_real and rotate_exit map to camel-case
 * properties, while query and engine keep their names.
 */
package plus.nadezhda.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduledQuery(
    @SerialName("delay_ms") val delayMs: Long,
    val query: String,
    val engine: String,
    @SerialName("is_real") val isReal: Boolean,
    @SerialName("rotate_exit") val rotateExit: Boolean,
)
