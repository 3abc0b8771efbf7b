/*
 * Orders regions by ascending latency; a null latency counts as Int.MAX_VALUE, so unmeasured
 * regions sort last.
 */
package com.garlaza.app

/**
 * RegionLatencyComparator 按测速延迟升序比较区域，未测速的区域排在最后。
 */
internal class RegionLatencyComparator : Comparator<Region> {

    override fun compare(a: Region, b: Region): Int =
        compareValues(
            a.latencyMs ?: Int.MAX_VALUE,
            b.latencyMs ?: Int.MAX_VALUE,
        )
}
