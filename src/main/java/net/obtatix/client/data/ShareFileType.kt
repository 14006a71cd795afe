/*
 * Maps integer codes to a share file kind.
 */
package net.obtatix.client.data

enum class ShareFileType { Unknown, SingleFile, Folder;
    /**
     * Any value other than 1 or 2, including 0, gives Unknown.
     */
    companion object { fun fromInt(v: Int) = when (v) { 1 -> SingleFile; 2 -> Folder; else -> Unknown } }
}
