/*
 * Holds the data for one renewal reminder and builds its localized title and message. Both texts
 * pick one of four cases: store distribution is checked before expiry, and the flag chooses
 * English or Chinese. Messages insert the paid-until time, formatted in the stored zone, and
 * remainingDays as given.
 */
package com.garlaza.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class RenewalReminder(
    val accountKey: String,
    val day: String,
    val paidUntilMs: Long,
    val remainingDays: Int,
    val expired: Boolean,
    val zone: ZoneId,
) {
    /**
     * The text is built on each call, so with paidUntilMs 0 and zone UTC it gives "1970-01-01
     * 00:00".
     */
    private fun date(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
        .withZone(zone).format(Instant.ofEpochMilli(paidUntilMs))

    /**
     * Store-distribution wording takes precedence, so an expired store account gets the "access
     * expired" title, not the membership one.
     */
    fun title(english: Boolean, storeDistribution: Boolean): String = when {
        storeDistribution && expired -> if (english) "Account access expired" else "账号权益已到期"
        storeDistribution -> if (english) "Account access expires soon" else "账号权益即将到期"
        expired -> if (english) "Membership expired" else "会员已到期"
        else -> if (english) "Membership expires soon" else "会员即将到期"
    }

    fun message(english: Boolean, storeDistribution: Boolean): String = when {
        storeDistribution && expired -> if (english) {
            "Your account access expired on ${date()}. If your access has been updated, refresh your account."
        } else {
            "账号权益已于 ${date()} 到期。若权益已更新，请刷新账号状态。"
        }
        // remainingDays is printed unchanged, with no clamping or plural handling.
        storeDistribution -> if (english) {
            "Your account access expires on ${date()} ($remainingDays days remaining). You can check your current access in Account."
        } else {
            "账号权益将于 ${date()} 到期，剩余 $remainingDays 天。可在账户页查看当前权益。"
        }
        expired -> if (english) {
            "Your membership expired on ${date()}. Renew to resume VPN access. This reminder stops after your renewed access is confirmed."
        } else {
            "会员已于 ${date()} 到期，请续费后继续使用 VPN。确认新权益后会自动停止本轮提醒。"
        }
        else -> if (english) {
            "Your membership expires on ${date()} ($remainingDays days remaining). Renew in time to avoid interrupting your connection."
        } else {
            "会员将于 ${date()} 到期，剩余 $remainingDays 天。请及时续费，避免连接中断。"
        }
    }
}
