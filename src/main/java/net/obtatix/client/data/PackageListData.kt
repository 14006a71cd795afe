/*
 * Wraps the list of package offers, which is empty by default.
 */
package net.obtatix.client.data

data class PackageListData(
    val packages: List<PackageOffer> = emptyList(),
)
