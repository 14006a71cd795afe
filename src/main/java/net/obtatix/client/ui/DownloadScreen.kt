/*
 * Draws the download list screen in Compose from an AppViewModel. The top of the screen shows the
 * total transfer rate, the speed-limit text, three bulk actions and an optional notice about
 * waiting for WiFi. Below that comes either an empty placeholder or a lazy list of task cards.
 * Each card reads a DownloadItem and its DownloadState to pick the rail colour, the progress style
 * and which controls appear. Cards hold no state of their own: expand, pause, retry and remove
 * clicks go back to the view model through lambdas, and expansion comes from item.expanded.
 */
package net.obtatix.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.obtatix.client.data.DownloadItem
import net.obtatix.client.data.DownloadState
import net.obtatix.client.ui.components.Bar
import net.obtatix.client.ui.components.ChunkLanes
import net.obtatix.client.ui.components.Eyebrow
import net.obtatix.client.ui.components.Glyph
import net.obtatix.client.ui.components.PathIcon
import net.obtatix.client.ui.components.cardShape
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoLarge
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

@Composable
fun DownloadScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // The header column takes its natural height. The empty state or the list that follows is
    // given weight(1f), so it fills whatever height is left.
    Column(modifier.fillMaxSize().background(Ink.floor)) {
        // 顶部：总速度（等宽，青色）+ 全局操作
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Eyebrow("transfer rate")
                Spacer(Modifier.width(12.dp))
                Text(vm.totalRateText, style = monoLarge, color = Ink.cyan)
                // This weighted spacer takes up the free width, which pushes the speed-limit text
                // to the right edge of the row.
                Spacer(Modifier.weight(1f))
                Text(vm.settings.getSpeedLimitText(), style = monoSmall, color = Ink.textFaint)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Each action is a function reference, so a click calls the view model directly.
                // The order here only affects layout.
                TinyAction("全部暂停", vm::pauseAll)
                TinyAction("全部继续", vm::resumeAll)
                TinyAction("清除已完成", vm::clearCompleted)
            }
            // 蜂窝网络下等待 WiFi 时在此提示。
            if (vm.waitingForWifi) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "当前是蜂窝网络，已按「仅在 WiFi 下下载」暂停排队。连上 WiFi 会自动继续。",
                    style = monoSmall, color = Ink.textFaint,
                )
            }
        }
        // The choice depends only on whether the list is empty, so a single item is enough to
        // switch to the LazyColumn.
        if (vm.downloads.isEmpty()) EmptyState(Modifier.weight(1f)) // 占满剩余空间
        else LazyColumn(
            Modifier.weight(1f), // 任务列表占满剩余空间，并自行处理滚动
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id lets Compose keep each row's identity when items are removed or
            // reordered. Ids must be unique, because LazyColumn throws on duplicate keys. Each row
            // gets new lambdas that capture its own item.
            items(vm.downloads, key = { it.id }) { item ->
                DownloadRow(item, { vm.toggleExpand(item) }, { vm.togglePause(item) }, { vm.retry(item) }, { vm.remove(item) })
            }
        }
    }
}

// 全局操作小按钮：等宽小字、暗色、可点。
@Composable
private fun TinyAction(text: String, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple is limited to ctlShape. The text has no padding,
    // so the touch area is only the text bounds.
    Text(
        text, style = monoSmall,
        color = Ink.textDim,
        modifier = Modifier.clip(ctlShape).clickable(onClick = onClick),
    )
}

// 一行：展开箭头 + 名 + % ；进度（展开=分段泳道 / 收起=单条）；状态 + 速度 ETA + 暂停/恢复/移除。
@Composable
internal fun DownloadRow(
    item: DownloadItem,
    onToggleExpand: () -> Unit,
    onTogglePause: () -> Unit,
    onRetry: () -> Unit,
    onRemove: () -> Unit,
) {
    // 状态靠行左沿一条 3dp 色带传达。
    val rail = when (item.state) {
        // Refreshing is amber, Failed is danger and Completed is cyan. Every other state gets a
        // transparent rail, so the 3dp strip still takes its width but shows no colour.
        DownloadState.Refreshing -> Ink.amber
        DownloadState.Failed -> Ink.danger
        DownloadState.Completed -> Ink.cyan
        else -> Color.Transparent
    }
    // height(IntrinsicSize.Min) gives the row the height of its content column, so the rail's
    // fillMaxHeight has a bounded height to match. clip comes before background, so the surface
    // gets the card's rounded corners.
    Row(Modifier.fillMaxWidth().clip(cardShape).background(Ink.surface).height(IntrinsicSize.Min)) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(rail))
        Column(Modifier.weight(1f).padding(14.dp)) {
            // When expanded, the chevron is drawn unrotated. When collapsed, it is turned -90° so
            // it points right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 展开/收起 chevron（收起朝右，展开朝下）。
                PathIcon(Glyph.CHEVRON, Ink.textDim,
                    Modifier.clip(ctlShape).clickable(onClick = onToggleExpand).rotate(if (item.expanded) 0f else -90f),
                    size = 14.dp)
                Spacer(Modifier.width(9.dp))
                // The name takes the weighted space and ellipsizes, so a long name never pushes
                // the percentage off the row.
                Text(item.name, color = Ink.text, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                // Failed and Queued use faint, Paused uses dim, and Running, Refreshing and
                // Completed fall to cyan.
                Text(item.percentText, color = when (item.state) {
                    DownloadState.Failed, DownloadState.Queued -> Ink.textFaint
                    DownloadState.Paused -> Ink.textDim
                    else -> Ink.cyan
                }, style = monoText)
            }
            // When expanded, the progress area shows the chunk lanes, which also receive the state
            // and carried, at 60% alpha while Queued. When collapsed, it shows a single Bar from
            // item.progress.
            Spacer(Modifier.height(11.dp))
            // 展开态=分片泳道（排队中淡化）；收起态=单条进度。
            if (item.expanded) ChunkLanes(item.lanes, item.state, if (item.state == DownloadState.Queued) Modifier.alpha(0.6f) else Modifier, item.carried)
            else Bar(item.progress)
            Spacer(Modifier.height(11.dp))
            // weight(1f, fill = false) lets the status text shrink and ellipsize only when space
            // runs short. Otherwise it keeps its natural width, and the later full-weight spacer
            // takes the slack.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 状态挤不下才省略；分片数只在未完成、未失败时显示。
                Text(item.statusText, style = monoSmall, color = when (item.state) {
                    DownloadState.Refreshing -> Ink.amber
                    DownloadState.Failed -> Ink.danger
                    else -> Ink.textDim
                }, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (item.state != DownloadState.Completed && item.state != DownloadState.Failed) {
                    Spacer(Modifier.width(8.dp))
                    // For example, a Paused item with 4 lanes shows "· 4 分片". Completed and Failed
                    // items show no count.
                    Text("· ${item.lanes.size} 分片", style = monoSmall, color = Ink.textFaint)
                }
                Spacer(Modifier.weight(1f))
                // Rate and ETA appear only while Running. Refreshing, Paused and Queued rows show
                // neither.
                if (item.state == DownloadState.Running) {
                    Text(item.rateText, style = monoSmall, color = Ink.text)
                    Spacer(Modifier.width(10.dp))
                    Text(item.etaText, style = monoSmall, color = Ink.textDim)
                    Spacer(Modifier.width(10.dp))
                }
                // Failed rows get a retry link and Completed rows get no pause control. Paused and
                // Queued rows show play, and every other state shows pause. All of them go through
                // onTogglePause.
                if (item.state == DownloadState.Failed) {
                    Text("重试", style = monoSmall, color = Ink.cyan, modifier = Modifier.clip(ctlShape).clickable(onClick = onRetry).padding(horizontal = 6.dp, vertical = 2.dp))
                    Spacer(Modifier.width(10.dp))
                } else if (item.state != DownloadState.Completed) {
                    // 暂停/继续矢量图标
                    PathIcon(if (item.state == DownloadState.Paused || item.state == DownloadState.Queued) Glyph.PLAY else Glyph.PAUSE,
                        Ink.textDim, Modifier.clip(ctlShape).clickable(onClick = onTogglePause), size = 16.dp, strokeWidth = 0f)
                    Spacer(Modifier.width(14.dp))
                }
                // Remove is offered in every state, including while Running.
                PathIcon(Glyph.CLOSE, Ink.textFaint,
                    Modifier.clip(ctlShape).clickable(onClick = onRemove), size = 15.dp)
            }
        }
    }
}

// 空态：图标 + 两行说明。
@Composable
private fun EmptyState(modifier: Modifier = Modifier) {
    // The Box fills the width and centres its content. Its height comes from the caller's weight
    // modifier, which gives the centring vertical room.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PathIcon(Glyph.LANES, Ink.textFaint, size = 40.dp, strokeWidth = 1.1f)
            Spacer(Modifier.height(16.dp))
            Text("还没有下载任务", style = MaterialTheme.typography.bodyMedium, color = Ink.textDim)
            Spacer(Modifier.height(6.dp))
            Text("去「转存」页粘贴分享链接，完成后文件会出现在这里", style = MaterialTheme.typography.bodySmall, color = Ink.textFaint)
        }
    }
}
