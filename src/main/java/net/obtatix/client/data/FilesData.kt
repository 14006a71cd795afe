/*
 * Wraps a file list with a flag marking the list as truncated.
 */
package net.obtatix.client.data

data class FilesData(
    val truncated: Boolean = false,
    val files: List<FileEntry> = emptyList(),
)
