/*
 * Writes byte ranges at absolute file offsets; close does nothing by default.
 */
package net.obtatix.client.download

import java.io.IOException

interface PositionalWriter {
    @Throws(IOException::class)
    fun writeAt(position: Long, buf: ByteArray, off: Int, len: Int)
    fun close() {}
}
