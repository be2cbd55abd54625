package plus.nadezhda.net

/**
 * Быстрая проверка, похож ли текстовый ввод на конфигурационный файл WireGuard:
 * нужны секции [Interface] и [Peer], а также PrivateKey и PublicKey (без учёта регистра).
 */
fun looksLikeWireGuardConfig(text: String): Boolean {
    val t = text.trim()
    if (t.isEmpty()) return false
    // All four markers only need to appear somewhere. Their order and placement are not checked.
    return t.contains("[Interface]", ignoreCase = true) &&
        t.contains("[Peer]", ignoreCase = true) &&
        t.contains("PrivateKey", ignoreCase = true) &&
        t.contains("PublicKey", ignoreCase = true)
}
