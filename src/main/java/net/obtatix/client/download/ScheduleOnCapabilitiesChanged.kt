package net.obtatix.client.download

// 网络能力变化后重新调度
internal suspend fun DownloadEngine.scheduleOnCapabilitiesChanged() { schedule() }
