/*
 * Orders regions by thenBy first, using name only when thenBy ties.
 */
package com.garlaza.app

class RegionNameComparator(private val thenBy: Comparator<Region>) : Comparator<Region> {
    override fun compare(a: Region, b: Region): Int =
        thenBy.compare(a, b).let { if (it != 0) it else compareValues(a.name, b.name) }
}
