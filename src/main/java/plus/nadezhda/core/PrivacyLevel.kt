package plus.nadezhda.core

/**
 * The declaration order is the order of the settings rows; code is what the native core takes.
 */
enum class PrivacyLevel(val code: Byte, val displayName: String) {
    SPEED(0, "Скорость"),
    BALANCED(1, "Баланс"),
    PRIVATE(2, "Приватность"),
    PARANOID(3, "Паранойя"),
}
