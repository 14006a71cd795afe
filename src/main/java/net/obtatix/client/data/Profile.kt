/*
 * Wraps user info, netdisk info and a web URL, and derives display values from the netdisk fields.
 * The getters never store state. Each result is recomputed from the netdisk flags on every call,
 * with no fixed order between them.
 */
package net.obtatix.client.data

data class Profile(
    val userinfo: UserInfo = UserInfo(),
    val netdisk: NetdiskInfo = NetdiskInfo(),
    val webUrl: String = ""
) {
    /** 额度状态：无套餐 / 无可下载次数 / 正常 */
    val quota: QuotaState
        get() = when {
            // Unlimited is checked first, so an unlimited package reports Ok even when it is
            // expired or out of downloads.
            netdisk.unlimited -> QuotaState.Ok
            netdisk.expired || netdisk.endTime <= 0L -> QuotaState.NoPackage
            netdisk.downloadNumber <= 0 -> QuotaState.NoQuota
            else -> QuotaState.Ok
        }

    /**
     * An empty nickname gives an empty initial.
     */
    val initial: String get() = userinfo.nickname.take(1)

    fun getFrozenQuota(): Int = when {
        netdisk.unlimited -> netdisk.quota
        else -> 0
    }

    fun getExpiryText(): String =
        if (netdisk.neverExpires) "永久有效" else "剩 ${getRemainingDaysText()} 天"

    fun getFrozenQuotaText(): String {
        if (getFrozenQuota() <= 0) return ""
        // A quota end time at or above Int.MAX_VALUE is shown with no date. For example,
        // 2147483647 gives only the activation note.
        val tail = if (netdisk.quotaEndTime >= Int.MAX_VALUE.toLong()) {
            "（天卡到期后启用）"
        } else {
            "（天卡到期后启用，${Fmt.date(netdisk.quotaEndTime)} 前有效）"
        }
        return "${getFrozenQuota()} 次$tail"
    }

    fun getRemainingDaysText(): String = when {
        netdisk.neverExpires -> "永久"
        netdisk.expired || netdisk.endTime <= 0L -> "--"
        else -> Fmt.daysUntil(netdisk.endTime).toString()
    }
}
