/*
 * Holds a payment status string, which is empty by default.
 */
package net.obtatix.client.data

data class PayStatus(
    val status: String = "",
)
