/*
 * Describes one purchasable package and derives its display texts from its flags: being free
 * overrides the price and the action text.
 */
package net.obtatix.client.data

data class PackageOffer(
    val id: Int = 0,
    val name: String = "",
    val price: String = "",
    val downloadNumber: Int = 0,
    val day: Int = 0,
    val unlimited: Boolean = false,
    val isFree: Boolean = false,
    val isBest: Boolean = false,
) {
    val priceText: String
        get() = when {
            isFree -> "免费"
            else -> price
        }

    val benefit: String
        get() {
            val nums = mutableListOf<String>()
            // Being unlimited takes precedence over a count; with neither, only the duration is
            // shown.
            when {
                unlimited -> nums.add("不限次数")
                downloadNumber > 0 -> nums.add("$downloadNumber 次")
            }
            // Zero or negative days reads as permanent, so 5 downloads with 0 days gives "5 次 ·
            // 永久".
            nums.add(if (day > 0) "$day 天" else "永久")
            return nums.joinToString(" · ")
        }

    val actionText: String
        get() = if (isFree) "免费领取" else "立即支付"
}
