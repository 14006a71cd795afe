/*
 * Serves a real directory as a DocumentsProvider inside Robolectric, so code that writes through a
 * picked tree URI ends up in a folder the test can read. install creates the provider, sets its
 * root and registers it with the shadow content resolver under a fixed authority. It then returns
 * the tree URI of the root document. Document ids are paths relative to root with forward slashes,
 * and root itself has the id "root". Every query, open and create converts ids to files and back
 * through fileOf and idOf.
 */
package net.obtatix.client

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

/** Stand-in for the folder the system picker hands out: a documents tree over a plain directory. */
class TreeProvider : DocumentsProvider() {
    /**
     * install sets this right after creation. Any call before that throws, since onCreate leaves
     * it unset.
     */
    lateinit var root: File

    private fun fileOf(id: String) = if (id == "root") root else File(root, id)
    /**
     * For root/docs/a.txt the id is docs/a.txt. Root itself relativizes to an empty path, which
     * becomes "root".
     */
    private fun idOf(f: File) = f.relativeTo(root).invariantSeparatorsPath.ifEmpty { "root" }

    override fun onCreate() = true
    /**
     * Lists no roots at all, so the tree can be reached only through the URI that install returns.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf("root_id"))
    /**
     * Every document counts as a child of root. Otherwise any id under parentId/ counts, at any
     * depth: docs/x/y is a child of docs.
     */
    override fun isChildDocument(parentId: String, docId: String) = parentId == "root" || docId.startsWith("$parentId/")

    override fun queryDocument(docId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(COLUMNS).apply { row(fileOf(docId)) }

    /**
     * projection and sortOrder are ignored, and rows come in listFiles order. A parent that is not
     * a directory makes listFiles return null, and the !! then throws.
     */
    override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(COLUMNS).apply { fileOf(parentId).listFiles()!!.forEach { row(it) } }

    /**
     * An existing name is not renamed: mkdirs or createNewFile just returns false, and the id of
     * the existing file comes back.
     */
    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val f = File(fileOf(parentId), displayName)
        if (mimeType == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
        return idOf(f)
    }

    override fun openDocument(docId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(docId), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every row claims write and create support, whatever the file is. The size is File.length of
     * the entry.
     */
    private fun MatrixCursor.row(f: File) = addRow(arrayOf<Any>(idOf(f), f.name,
        if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
        Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE, f.length()))

    companion object {
        private const val AUTHORITY = "net.obtatix.test.tree"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE)

        /** Registers a tree over [dir] and returns its tree URI, as OpenDocumentTree would. */
        fun install(dir: File): Uri {
            val info = ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            // The ProviderInfo carries the authority and the MANAGE_DOCUMENTS permissions.
            // registerProviderInternal then routes resolver calls for that authority to this
            // instance.
            val provider = Robolectric.buildContentProvider(TreeProvider::class.java).create(info).get()
            provider.root = dir
            ShadowContentResolver.registerProviderInternal(AUTHORITY, provider)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }
}
