/*
 * Tests tab rules on a BrowserViewModel built directly, without any UI: closing, selecting and the
 * address text each leaves.
 */
package plus.nadezhda

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plus.nadezhda.ui.browser.BrowserViewModel

@RunWith(RobolectricTestRunner::class)
class TabRulesTest {
    private val vm = BrowserViewModel(ApplicationProvider.getApplicationContext())

    /** Tabs on a.com, b.com, c.com; the last one active. */
    private fun threeTabs() {
        // The first host reuses the starting tab; b.com and c.com each get a new one.
        listOf("a.com", "b.com", "c.com").forEachIndexed { i, host ->
            if (i > 0) vm.newTab()
            vm.onAddressChange(host)
            vm.onAddressSubmit()
        }
    }

    private val activeUrl get() = vm.ui.value.activeTab.url

    /**
     * Trace: [a,b,c] with b active; closing a gives [b,c], closing c gives [b], and closing a
     * fresh blank tab after b falls back to b.
     */
    @Test fun closeTabKeepsTheActiveTabOrItsNeighbour() {
        threeTabs()
        vm.selectTab(1)
        vm.closeTab(0)
        assertEquals("https://b.com", activeUrl)
        vm.closeTab(1)
        assertEquals("https://b.com", activeUrl)
        vm.newTab()
        vm.closeTab(1)
        assertEquals("https://b.com", activeUrl)
    }

    @Test fun closingTheActiveLastTabSelectsTheNewLast() {
        threeTabs()
        vm.closeTab(2)
        assertEquals("https://b.com", activeUrl)
        assertEquals("https://b.com", vm.ui.value.addressText)
    }

    /**
     * The replacement tab gets a new id, not the old one reset.
     */
    @Test fun closingTheOnlyTabLeavesOneFreshBlankTab() {
        val before = vm.ui.value.activeTab
        vm.onAddressChange("a.com")
        vm.onAddressSubmit()
        vm.closeTab(0)
        val ui = vm.ui.value
        assertEquals(listOf("about:blank"), ui.tabs.map { it.url })
        assertNotEquals(before.id, ui.activeTab.id)
        assertEquals("", ui.addressText)
    }

    /**
     * 7 clamps to the last index 2 and -1 to 0; a blank tab shows an empty address.
     */
    @Test fun selectTabClampsTheIndexAndBlankShowsNoAddress() {
        threeTabs()
        vm.selectTab(7)
        assertEquals(2, vm.ui.value.activeTabIndex)
        assertEquals("https://c.com", vm.ui.value.addressText)
        vm.selectTab(-1)
        assertEquals("https://a.com", vm.ui.value.addressText)
        vm.newTab()
        vm.selectTab(3)
        assertEquals("", vm.ui.value.addressText)
    }
}
