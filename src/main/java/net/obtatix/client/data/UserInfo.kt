package net.obtatix.client.data

/** 当前用户信息。 */
data class UserInfo(
    val id: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
)
