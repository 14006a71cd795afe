/*
 * Holds an account's binding, download count, quota and expiry state; every field has a default of
 * false, empty or zero, so no arguments are needed.
 */
package net.obtatix.client.data

data class NetdiskInfo(
    val bound: Boolean = false,
    val username: String = "",
    val avatar: String = "",
    val downloadNumber: Int = 0,
    val endTime: Long = 0,
    val expired: Boolean = false,
    val unlimitedEndTime: Long = 0,
    val unlimited: Boolean = false,
    val neverExpires: Boolean = false,
    val quota: Int = 0,
    val quotaEndTime: Long = 0,
)
