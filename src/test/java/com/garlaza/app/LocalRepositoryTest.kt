/*
 * Covers the local subscription repository. It checks which URLs are accepted, default names and
 * duplicate detection, the region counts of the fetched subscription, node allocation with
 * exclusions, and that disabling the only provider removes every region.
 */
package com.garlaza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    @Test
    fun subscriptionIsAddedRefreshedAndAllocatesItsRegion() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.prepare(app)
        val repository = LocalRepository(SecureStore(app))
        val url = "${StandIn.server.base}/subscription"
        // Only HTTPS addresses are accepted.
        assertEquals("请输入有效的 HTTPS 地址", assertThrows(IllegalArgumentException::class.java) { repository.add("A", url.replace("https:", "http:")) }.message)
        // A blank name is replaced by a numbered default, "订阅 1".
        repository.add(" ", url)
        // Duplicates are found by URL, so a different name does not help.
        assertEquals("该订阅已经添加", assertThrows(IllegalArgumentException::class.java) { repository.add("B", url) }.message)
        assertEquals("订阅 1", repository.providers().single().name)

        val regions = repository.refresh()
        assertEquals(listOf("JP" to 2, "SG" to 1, "US" to 1), regions.map { it.code to it.nodeCount }.sortedBy { it.first })
        val node = repository.allocate("SG", emptySet(), false).node
        assertEquals("SG", node.regionCode)
        assertEquals("trojan", node.outbound.getString("type"))
        // The only Singapore node, once excluded, leaves nothing to allocate there.
        assertThrows(IllegalArgumentException::class.java) { repository.allocate("SG", setOf(node.id), false) }

        // With the only provider disabled, no regions remain and refresh refuses to run.
        repository.setEnabled(repository.providers().single().id, false)
        assertTrue(repository.regions().isEmpty())
        assertEquals("请先添加并启用订阅", assertThrows(IllegalArgumentException::class.java) { repository.refresh() }.message)
    }
}
