/*
 * Tor's states for the settings screen; label turns each into a Russian status, Error showing its
 * message after a prefix.
 */
package plus.nadezhda.net

sealed class TorState {
    object Off : TorState()
    object Starting : TorState()
    object On : TorState()
    object NotInstalled : TorState()
    data class Error(val message: String) : TorState()
}

fun label(state: TorState): String = when (state) {
    TorState.Off -> "Выключен"
    TorState.Starting -> "Запускается…"
    TorState.On -> "Работает"
    TorState.NotInstalled -> "Orbot не установлен"
    is TorState.Error -> "Ошибка: ${state.message}"
}
