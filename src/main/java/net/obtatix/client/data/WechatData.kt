package net.obtatix.client.data

/** 微信登录配置。 */
data class WechatData(
    val code: String = "",
    val appid: String = "",    // 微信开放平台 AppID
    val expiresIn: Int = 300,
)
