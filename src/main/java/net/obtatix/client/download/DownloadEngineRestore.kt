package net.obtatix.client.download

import net.obtatix.client.data.DownloadData

/**
 * Re-fetches the download link for a restored sidecar by its task id; a blank `file_id`
 * is sent as null.
 */
internal suspend fun DownloadEngine.restoreDownload(sc: ProgressStore.Sidecar): DownloadData =
    api.download(sc.taskId, sc.fileId.ifBlank { null })
