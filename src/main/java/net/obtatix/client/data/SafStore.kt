/*
 * Keeps one Storage Access Framework tree URI under the key tree in the saf preferences. persist
 * takes the read and write grants and then saves the URI. The other methods read that saved value
 * back. tree and displayName rebuild a DocumentFile from it on each call.
 */
package net.obtatix.client.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * SAF 树持久化 URI，单字符串存于 SharedPreferences(saf.tree)。
 */
class SafStore(private val ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("saf", Context.MODE_PRIVATE)

    fun getTreeUri(): Uri? = p.getString("tree", null)?.let { Uri.parse(it) }

    fun setTreeUri(value: Uri?) {
        // Storing a null string removes the key. After clear, getTreeUri returns null.
        p.edit().putString("tree", value?.toString()).apply()
    }

    /** 持久化 READ/WRITE 权限并写入配置。 */
    fun persist(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // If this call throws, setTreeUri is never reached, so the stored URI stays as it was.
        ctx.contentResolver.takePersistableUriPermission(uri, flags)
        setTreeUri(uri)
    }

    fun clear() {
        setTreeUri(null)
    }

    /** 树显示名；未授权时返回空串，取不到名字时退回路径末段或完整 URI。 */
    fun displayName(): String {
        val uri = getTreeUri() ?: return ""
        val doc = DocumentFile.fromTreeUri(ctx, uri)
        return doc?.name ?: uri.lastPathSegment ?: uri.toString()
    }

    /** 取树根。 */
    fun tree(): DocumentFile? {
        val uri = getTreeUri() ?: return null
        return DocumentFile.fromTreeUri(ctx, uri)
    }
}
