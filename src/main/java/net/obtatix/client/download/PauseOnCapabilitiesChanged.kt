/*
 * When network capabilities change, every active task is paused. If wifiOnly is off, queued tasks
 * also raise the cellular prompt flag.
 */
package net.obtatix.client.download

import net.obtatix.client.data.DownloadState

internal suspend fun DownloadEngine.pauseOnCapabilitiesChanged(wifiOnly: Boolean) {
        // 网络变化先暂停所有活动任务
        for (id in activeIds()) pause(id, true)
        if (!wifiOnly) {
            // 有排队任务则亮 _cellularPrompt
            if (_items.value.any { it.state == DownloadState.Queued }) _cellularPrompt.value = true
        }
    }
