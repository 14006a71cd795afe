/*
 * Describes one file by id, name, path and size in bytes.
 */
package net.obtatix.client.data

data class FileEntry(
    val fileId: String = "",
    val name: String = "",
    val path: String = "",
    val size: Long = 0,
)
