/*
 * Holds a token and an expiresIn count, defaulting to empty and zero.
 */
package net.obtatix.client.data

data class TokenData(val token: String = "", val expiresIn: Int = 0)
