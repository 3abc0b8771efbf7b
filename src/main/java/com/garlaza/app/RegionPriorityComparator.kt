/*
 * Breaks ties of the wrapped comparator by the index of each region code in the priority list,
 * with unlisted codes counted as Int.MAX_VALUE; with the list [A, B], A sorts before B, and both
 * sort before any unlisted code.
 */
package com.garlaza.app

/** RegionPriorityComparator 在前一比较相同时按优先级列表中的位置比较，不在列表中的区域排在最后。 */
internal class RegionPriorityComparator(
    private val comparator: Comparator<Region>,
    private val priority: List<String>,
) : Comparator<Region> {

    override fun compare(a: Region, b: Region): Int =
        comparator.compare(a, b).takeIf { it != 0 }
            ?: compareValues(
                priority.indexOf(a.code).let { if (it < 0) Int.MAX_VALUE else it },
                priority.indexOf(b.code).let { if (it < 0) Int.MAX_VALUE else it },
            )
}
