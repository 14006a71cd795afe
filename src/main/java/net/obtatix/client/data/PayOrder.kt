/*
 * Carries a created payment order; expiresIn defaults to 900 when not given.
 */
package net.obtatix.client.data

data class PayOrder(
    val outTradeNo: String = "",
    val codeUrl: String = "",
    val qrcode: String = "",
    val h5Url: String = "",
    val expiresIn: Int = 900,
    val totalFee: String = "",
    val packageName: String = "",
)
