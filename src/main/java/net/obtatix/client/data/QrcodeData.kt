package net.obtatix.client.data

/**
 * Every field has a default; expiresIn falls back to 300.
 */
data class QrcodeData(
    val code: String = "",
    val url: String = "",
    val imageUrl: String = "",
    val expiresIn: Int = 300
)
