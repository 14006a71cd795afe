/*
 * Shares a PNG by first writing it to a cache subfolder and exposing it through FileProvider. It
 * then sends an ACTION_SEND intent to one fixed package. If that start throws, it opens a chooser
 * instead. It returns false only when the cache write fails or neither intent starts.
 */
package net.obtatix.client.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object QrShare {
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    fun sharePngToWeChat(context: Context, png: ByteArray, displayName: String): Boolean {
        val uri = writeCache(context, png, displayName) ?: return false
        val wechatSend = shareIntent(uri, displayName).apply {
            setPackage(WECHAT_PACKAGE)
        }
        // The targeted send fails when that package is not installed. A fresh intent without
        // setPackage is then built for the chooser.
        if (send(context, wechatSend)) return true

        val chooser = Intent.createChooser(shareIntent(uri, displayName), "分享二维码")
        return send(context, chooser)
    }

    private fun send(context: Context, intent: Intent): Boolean =
        try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }

    private fun shareIntent(uri: Uri, displayName: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData as well as EXTRA_STREAM lets the read grant flag attach to the URI.
            clipData = ClipData.newRawUri(displayName, uri)
        }

    private fun writeCache(context: Context, png: ByteArray, displayName: String): Uri? =
        try {
            val dir = File(context.cacheDir, "shared").apply {
                mkdirs()
                // Deletes every file already in the folder, so only the newest shared image stays
                // there. URIs handed out earlier stop resolving.
                listFiles()?.forEach { it.delete() }
            }
            val file = File(dir, displayName)
            file.writeBytes(png)
            // The authority is the app package name plus .fileprovider.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (_: Exception) {
            null
        }
}
