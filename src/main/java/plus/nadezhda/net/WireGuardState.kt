/*
 * WireGuard's states and, as an extension, their Russian labels; On shows its endpoint and Error
 * its message after a fixed prefix.
 */
package plus.nadezhda.net

sealed class WireGuardState {
    object Off : WireGuardState()
    object Connecting : WireGuardState()
    data class On(val endpoint: String) : WireGuardState()
    data class Error(val message: String) : WireGuardState()
}

fun WireGuardState.label(): String = when (this) {
    WireGuardState.Off -> "Не подключён"
    WireGuardState.Connecting -> "Подключение…"
    is WireGuardState.On -> "Подключён · $endpoint"
    is WireGuardState.Error -> "Ошибка: $message"
}
