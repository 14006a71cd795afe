/*
 * Holds one polled result: a status that defaults to waiting, an optional token and optional user
 * info.
 */
package net.obtatix.client.data

data class PollData(
    val status: String = "waiting",
    val token: String? = null,
    val userinfo: UserInfo? = null
)
