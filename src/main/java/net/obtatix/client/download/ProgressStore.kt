/*
 * Saves and reloads per-file chunk progress as JSON sidecars in one directory, deriving each path
 * from the task id and a sanitized file id so load, save and delete agree on it. save writes a
 * temp file and then renames it into place, while load and listAll parse with the same Gson
 * instance and skip unreadable or wrong-version files.
 */
package net.obtatix.client.download

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

/**
 * Persists per-file chunk progress so an interrupted download can resume.
 * One JSON sidecar per (taskId, fileId) key, written via a temp file and rename.
 */
class ProgressStore(private val dir: File) {
    /**
     * Property names map to snake_case keys, so taskId is stored as task_id.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    init { dir.mkdirs() }

    fun fileOf(taskId: Int, fileId: String): File {
        // Any character other than letters, digits, dot, underscore or hyphen becomes an
        // underscore, so "a/b c" becomes "a_b_c".
        val safe = fileId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "${taskId}_$safe.json")
    }

    /** Load the sidecar; null when missing, malformed, or stale (locator mismatch). */
    fun load(
        taskId: Int,
        fileId: String,
        expectedTotal: Long? = null,
        expectedDest: String? = null,
    ): Sidecar? {
        val f = fileOf(taskId, fileId)
        if (!f.exists()) return null
        // A read error, a parse error or a JSON null all yield null instead of throwing.
        val sc = runCatching { gson.fromJson(f.readText(), Sidecar::class.java) }.getOrNull() ?: return null
        if (sc.version != 1) return null
        // Each check runs only when the caller passes a value; null skips it.
        if (expectedTotal != null && sc.total != expectedTotal) return null
        if (expectedDest != null && sc.treeUri != expectedDest) return null
        return sc
    }

    fun save(sidecar: Sidecar) {
        dir.mkdirs()
        val dest = fileOf(sidecar.taskId, sidecar.fileId)
        val tmp = File(dest.absolutePath + ".tmp")
        tmp.writeText(gson.toJson(sidecar))
        // The old file is removed first because renameTo may fail when the target already exists.
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            // Fall back to copy+delete if the rename fails.
            dest.writeText(tmp.readText()); tmp.delete()
        }
    }

    fun delete(taskId: Int, fileId: String) {
        fileOf(taskId, fileId).delete()
    }

    /** All valid sidecars (any task). */
    fun listAll(): List<Sidecar> {
        // Only .json names match, so leftover .tmp files are ignored.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return emptyList()
        return files.mapNotNull { f ->
            runCatching { gson.fromJson(f.readText(), Sidecar::class.java) }.getOrNull()
        }.filter { it.version == 1 && it.total > 0L }
    }

    /**
     * With every parameter defaulted, Kotlin generates a no-arg constructor, so keys missing from
     * the JSON keep these values.
     */
    data class Sidecar(
        val version: Int = 1,
        val taskId: Int = 0,
        val fileId: String = "",
        val total: Long = 0L,
        val etag: String = "",
        val treeUri: String = "",
        val fileName: String = "",
        val relPath: String = "",
        val chunks: List<ChunkProgress> = emptyList(),
    )

    data class ChunkProgress(
        val start: Long = 0L,
        val end: Long = 0L,
        val done: Long = 0L,
    )
}
