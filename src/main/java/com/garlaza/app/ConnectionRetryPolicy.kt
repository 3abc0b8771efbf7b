/*
 * Passes the requested region through unchanged and builds a Chinese retry progress message.
 */
package com.garlaza.app

object ConnectionRetryPolicy {
    fun allocationRegion(requested: String): String = requested

    /**
     * Only the exact value "auto" gets the other-regions wording.
     */
    fun message(requested: String, attempt: Int, maximum: Int): String = if (requested == "auto") {
        "正在尝试其他可用地区（$attempt/$maximum）"
    } else {
        "正在切换同地区线路（$attempt/$maximum）"
    }
}
