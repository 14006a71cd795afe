/*
 * Checks, without a server, the rules on the app's plain data. It covers how a Profile's
 * NetdiskInfo maps to a QuotaState and to its account texts, and how a PackageOffer words its
 * benefit and price. It also covers how Settings words the speed limit and how Fmt formats sizes,
 * rates and remaining times. Each test builds values directly and compares the resulting state or
 * text.
 */
package net.obtatix.client

import net.obtatix.client.data.Fmt
import net.obtatix.client.data.NetdiskInfo
import net.obtatix.client.data.PackageOffer
import net.obtatix.client.data.Profile
import net.obtatix.client.data.QuotaState
import net.obtatix.client.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules of the app's plain data: quota, package texts, settings text and formatting. */
class ModelRulesTest {
    /**
     * Seconds since the epoch, the unit the NetdiskInfo end times are given in here.
     */
    private val now = System.currentTimeMillis() / 1000
    private fun profile(n: NetdiskInfo) = Profile(netdisk = n)

    @Test fun quotaStateAndAccountTexts() {
        // unlimited gives Ok even when expired. Expired with downloads left is still NoPackage, as
        // is having downloads with no endTime set. A valid package with no downloads is NoQuota.
        assertEquals(QuotaState.Ok, profile(NetdiskInfo(unlimited = true, expired = true)).quota)
        assertEquals(QuotaState.NoPackage, profile(NetdiskInfo(endTime = now + 86400, expired = true, downloadNumber = 3)).quota)
        assertEquals(QuotaState.NoPackage, profile(NetdiskInfo(downloadNumber = 3)).quota)
        assertEquals(QuotaState.NoQuota, profile(NetdiskInfo(endTime = now + 86400)).quota)
        assertEquals(QuotaState.Ok, profile(NetdiskInfo(endTime = now + 86400, downloadNumber = 1)).quota)
        // 5 * 43200 is 216 000 s, which is 2.5 days, and the text shows it as 3.
        assertEquals("剩 3 天", profile(NetdiskInfo(endTime = now + 5 * 43200)).getExpiryText())
        assertEquals("剩 -- 天", profile(NetdiskInfo(endTime = now - 10, expired = true)).getExpiryText())
        assertEquals("永久有效", profile(NetdiskInfo(neverExpires = true, expired = true)).getExpiryText())
        assertEquals("", profile(NetdiskInfo(quota = 5)).getFrozenQuotaText())
        // With Int.MAX_VALUE as quotaEndTime the text carries no date, while a real time appends
        // Fmt.date of it. The text is empty unless the account is unlimited.
        assertEquals("5 次（天卡到期后启用）", profile(NetdiskInfo(unlimited = true, quota = 5, quotaEndTime = Int.MAX_VALUE.toLong())).getFrozenQuotaText())
        assertEquals("5 次（天卡到期后启用，${Fmt.date(now)} 前有效）", profile(NetdiskInfo(unlimited = true, quota = 5, quotaEndTime = now)).getFrozenQuotaText())
    }

    @Test fun packageOfferBenefitAndPrice() {
        // An unlimited offer replaces the count, so downloadNumber 9 is not shown; day 0 reads as
        // permanent.
        assertEquals("不限次数 · 365 天", PackageOffer(unlimited = true, downloadNumber = 9, day = 365).benefit)
        assertEquals("5 次 · 30 天", PackageOffer(downloadNumber = 5, day = 30).benefit)
        assertEquals("永久", PackageOffer(day = 0).benefit)
        assertEquals(listOf("免费", "9.90"), listOf(PackageOffer(price = "0.00", isFree = true), PackageOffer(price = "9.90")).map { it.priceText })
    }

    @Test fun speedLimitText() {
        assertEquals(listOf("不限速", "限速 512 KB/s", "限速 1.5 MB/s"), listOf(-1, 512, 1536).map { Settings(speedLimitKbps = it).getSpeedLimitText() })
    }

    @Test fun sizeRateAndEtaFormats() {
        // 1536 / 1024 gives 1.5 KB and 153600 / 1024 gives 150 KB. 2048 shl 40 stays 2048 TB
        // because TB is the largest unit used.
        assertEquals(listOf("0 B", "1023 B", "1.5 KB", "150 KB", "2048 TB"), listOf(0L, 1023L, 1536L, 153600L, 2048L shl 40).map { Fmt.size(it) })
        assertEquals(listOf("0.00 MB/s", "500 KB/s", "2.50 MB/s"), listOf(0.5, 512000.0, 2.5 * 1024 * 1024).map { Fmt.rate(it) })
        // 3725 s is 1 h 2 min 5 s. 400 000 s is over 99 hours and is capped at 99:59:59. Zero
        // gives the placeholder.
        assertEquals(listOf("--:--", "01:05", "1:02:05", "99:59:59"), listOf(0.0, 65.0, 3725.0, 400_000.0).map { Fmt.eta(it) })
    }
}
