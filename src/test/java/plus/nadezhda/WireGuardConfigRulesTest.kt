/*
 * Checks that looksLikeWireGuardConfig accepts text holding [Interface], [Peer], PrivateKey and
 * PublicKey in any letter case, and rejects it when any one of the four is missing or the text is
 * blank.
 */
package plus.nadezhda

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import plus.nadezhda.net.looksLikeWireGuardConfig

class WireGuardConfigRulesTest {
    @Test fun configNeedsBothSectionsAndBothKeysInAnyCase() {
        val full = "[Interface]\nPrivateKey = a\n[Peer]\nPublicKey = b"
        assertTrue(looksLikeWireGuardConfig(full))
        assertTrue(looksLikeWireGuardConfig(full.uppercase()))
        for (marker in listOf("[Interface]", "[Peer]", "PrivateKey", "PublicKey")) {
            assertFalse(marker, looksLikeWireGuardConfig(full.replace(marker, "")))
        }
        assertFalse(looksLikeWireGuardConfig("  \n "))
    }
}
