package net.obtatix.client.download

import net.obtatix.client.data.DownloadData
import net.obtatix.client.data.FileEntry

/** 取任务文件的下载数据；fileId 为空白时传 null。 */
internal suspend fun DownloadEngine.downloadFromApi(taskId: Int, file: FileEntry): DownloadData = api.download(taskId, file.fileId.ifBlank { null })
