package net.obtatix.client.download

// 网络可用时重新调度
internal suspend fun DownloadEngine.scheduleOnAvailable() { schedule() }
