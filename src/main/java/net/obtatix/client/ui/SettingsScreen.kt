/*
 * Renders the download settings screen as a top bar over a scrolling column of section cards. Each
 * control reads its value from the view model's settings and writes changes back through
 * vm.updateSettings with a copied settings object. Two activity-result launchers are registered
 * first: one opens the system folder picker and passes the chosen tree URI to vm.onTreePicked, and
 * the other requests the notification permission and then asks the view model to refresh its
 * system flags. The sliders turn float positions into whole counts, or into indices of LIMIT_STEPS
 * for the speed limit.
 */
package net.obtatix.client.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.obtatix.client.data.DownloadState
import net.obtatix.client.data.Settings
import net.obtatix.client.ui.components.ChunkLanes
import net.obtatix.client.ui.components.Divider
import net.obtatix.client.ui.components.Eyebrow
import net.obtatix.client.ui.components.GhostButton
import net.obtatix.client.ui.components.Glyph
import net.obtatix.client.ui.components.PathIcon
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.components.SectionCard
import net.obtatix.client.ui.components.SettingRow
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

/** 离散限速档位 */
private val LIMIT_STEPS = listOf(0, 256, 512, 1024, 2048, 5120)

@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Every control below shows this snapshot and never edits it in place; all changes go through
    // updateSettings.
    val settings = vm.settings
    val ctx = LocalContext.current
    // The anonymous subclass of OpenDocumentTree keeps the standard picker but adds read, write
    // and persistable grant flags to its intent; cancelling the picker gives a null URI, which is
    // ignored.
    val treeLauncher = rememberLauncherForActivityResult(
        object : ActivityResultContracts.OpenDocumentTree() {
            // 请求读写及可持久的 URI 授权
            override fun createIntent(context: Context, input: Uri?): Intent =
                super.createIntent(context, input).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                )
        },
    ) { uri -> if (uri != null) vm.onTreePicked(uri) }

    // The granted boolean is ignored, so flags are refreshed whether the user allows or denies the
    // request.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { vm.refreshSystemFlags() }

    // The private-directory switch takes precedence over a stored path: with useAppPrivateDir true
    // and downloadDir set, the label still shows the private directory, and a blank path falls
    // through to the unselected text.
    val dirLabel = when {
        settings.useAppPrivateDir -> "应用专属目录"
        settings.downloadDir.isNotBlank() -> settings.downloadDir
        else -> "未选择"
    }

    Column(modifier.fillMaxSize().background(Ink.floor)) {
        TopBar("下载设置", onBack)
        // weight(1f) gives the scroll area whatever height remains under the top bar; padding
        // comes after verticalScroll, so it scrolls with the content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Eyebrow("storage")
            Spacer(Modifier.height(10.dp))
            SectionCard {
                Column {
                    Text("下载目录", color = Ink.text, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "默认下到应用专属目录，打开就能用。要存到相册/下载文件夹，" +
                            "点「选择目录」授权一次。",
                        color = Ink.textDim,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(11.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the path box the width left over after the button, and
                        // with one line plus ellipsis a long path is cut short instead of pushing
                        // the button off screen.
                        Row(
                            Modifier.weight(1f).clip(ctlShape).background(Ink.raised)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PathIcon(
                                Glyph.FOLDER,
                                Ink.textFaint,
                                size = 14.dp,
                            )
                            Spacer(Modifier.width(9.dp))
                            Text(dirLabel, color = Ink.textDim, style = monoSmall,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        Spacer(Modifier.width(10.dp))
                        // Passing null opens the picker with no starting location.
                        GhostButton("选择目录", { treeLauncher.launch(null) })
                    }
                    Spacer(Modifier.height(16.dp))
                    Divider()
                    Spacer(Modifier.height(16.dp))
                    // Only useAppPrivateDir is changed, so downloadDir survives; turning the
                    // switch off shows the previously picked path again.
                    SettingRow(
                        "下载到应用专属目录",
                        "免授权、任何机型都能写。代价是卸载即删，文件管理器里不好找。",
                        control = { Toggle(settings.useAppPrivateDir) { v ->
                            vm.updateSettings { it.copy(useAppPrivateDir = v) }
                        } },
                    )
                }
            }

            Spacer(Modifier.height(22.dp))
            Eyebrow("download engine")
            Spacer(Modifier.height(10.dp))
            SectionCard {
                Column {
                    LabelValue("单文件分片数", "${settings.chunkCount} 片")
                    Text(
                        "同一个文件同时开几路下载。移动端默认 4，最多 8。",
                        color = Ink.textDim,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    // A range of 1..8 with 6 steps gives eight snap points, 1 through 8, so
                    // toInt() yields whole chunk counts.
                    Slider(
                        value = settings.chunkCount.toFloat(),
                        onValueChange = { vm.updateSettings { s -> s.copy(chunkCount = it.toInt()) } },
                        valueRange = 1f..8f,
                        steps = 6,
                        colors = sliderColors(),
                    )
                    Spacer(Modifier.height(4.dp))
                    // One preview lane is drawn per chunk, so the preview redraws as the slider
                    // moves.
                    LanePreview(settings.chunkCount)

                    Spacer(Modifier.height(18.dp)); Divider(); Spacer(Modifier.height(14.dp))

                    LabelValue("同时下载文件数", "${settings.maxConcurrent} 个")
                    // One step inside 1..3 gives three snap points: 1, 2 and 3 files.
                    Slider(
                        value = settings.maxConcurrent.toFloat(),
                        onValueChange = { vm.updateSettings { s -> s.copy(maxConcurrent = it.toInt()) } },
                        valueRange = 1f..3f,
                        steps = 1,
                        colors = sliderColors(),
                    )

                    Spacer(Modifier.height(14.dp)); Divider(); Spacer(Modifier.height(14.dp))

                    LabelValue("全局限速", settings.getSpeedLimitText())
                    // indexOf returns -1 for a stored limit that is not in LIMIT_STEPS, so 300
                    // shows the thumb at index 0; the next drag replaces it with a listed value.
                    val idx = LIMIT_STEPS.indexOf(settings.speedLimitKbps).coerceAtLeast(0)
                    // Six entries give lastIndex 5 and steps = 4, which makes six snap points, one
                    // per entry. Dragging to position 3 stores 1024, and coerceIn keeps a float at
                    // either edge inside the list.
                    Slider(
                        value = idx.toFloat(),
                        onValueChange = {
                            val i = it.toInt().coerceIn(0, LIMIT_STEPS.lastIndex)
                            vm.updateSettings { s -> s.copy(speedLimitKbps = LIMIT_STEPS[i]) }
                        },
                        valueRange = 0f..LIMIT_STEPS.lastIndex.toFloat(),
                        steps = LIMIT_STEPS.size - 2,
                        colors = sliderColors(),
                    )
                }
            }

            Spacer(Modifier.height(22.dp))
            Eyebrow("network")
            Spacer(Modifier.height(10.dp))
            SectionCard {
                SettingRow(
                    "仅在 WiFi 下下载",
                    "蜂窝网络下开始前会再确认一次，避免流量账单意外。",
                    control = { Toggle(settings.wifiOnly) { v -> vm.updateSettings { it.copy(wifiOnly = v) } } },
                )
            }

            Spacer(Modifier.height(22.dp))
            Eyebrow("system")
            Spacer(Modifier.height(10.dp))
            SectionCard {
                Column {
                    // The subtitle and the button both depend on notificationsGranted. When
                    // granted, the only action is opening the app's system details page; otherwise
                    // the permission is requested, and the result triggers the flag refresh.
                    SettingRow(
                        "通知权限",
                        if (settings.notificationsGranted) "已授予，可以看到下载进度"
                        else "未授予，下载仍会继续，但看不到进度",
                        control = {
                            if (settings.notificationsGranted) {
                                GhostButton("去系统设置关闭", { AppChecks.openAppDetails(ctx) })
                            } else {
                                PrimaryButton("开启通知", {
                                    // POST_NOTIFICATIONS is the runtime notification permission on
                                    // Android 13 and later.
                                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                })
                            }
                        },
                    )
                    Spacer(Modifier.height(16.dp)); Divider(); Spacer(Modifier.height(16.dp))
                    // Both branches only open system screens, and this row never writes settings
                    // itself.
                    SettingRow(
                        "忽略电池优化",
                        "部分机型的省电策略会杀掉后台下载。加白名单后更稳。",
                        control = {
                            if (settings.ignoreBatteryOptimization) GhostButton("去系统设置关闭", { AppChecks.openAppDetails(ctx) })
                            else GhostButton("去设置", { AppChecks.requestBatteryUnrestricted(ctx) })
                        },
                    )
                    Spacer(Modifier.height(16.dp)); Divider(); Spacer(Modifier.height(16.dp))
                    // An empty description string is passed, so this row has a title and a switch
                    // only.
                    SettingRow(
                        "自动检查更新",
                        "",
                        control = {
                            Toggle(settings.autoCheckUpdate) { v -> vm.updateSettings { it.copy(autoCheckUpdate = v) } }
                        },
                    )
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * The back control clips before clickable, so the ripple follows ctlShape. The 8dp padding after
 * clickable widens the touch area around the 16dp icon, and the rotation comes last, so it only
 * turns the drawn chevron.
 */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Ink.surface).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 下指折角旋转 90° 作返回箭头
        PathIcon(Glyph.CHEVRON, Ink.text,
            Modifier.clip(ctlShape).clickable(onClick = onBack).padding(8.dp).rotate(90f),
            size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Text(title, color = Ink.text, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * SpaceBetween pins the label to the left edge and the cyan value to the right edge of the
 * full-width row.
 */
@Composable
private fun LabelValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Ink.text, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = Ink.cyan, style = monoText)
    }
}

@Composable
private fun LanePreview(chunkCount: Int) {
    // Keyed on chunkCount, the fills are rebuilt only when the count changes. The fixed seed 7
    // makes the sequence repeatable, so going from 4 to 5 chunks keeps the first four fills and
    // adds one. Each fill lies in [0.35, 0.95), since nextFloat() is in [0, 1).
    val fills = remember(chunkCount) {
        val rng = kotlin.random.Random(7)
        List(chunkCount) { 0.35f + rng.nextFloat() * 0.6f }
    }
    // The preview is always drawn in the running state, whatever any real download is doing.
    ChunkLanes(fills, DownloadState.Running, height = 10.dp)
}

/** 使用 Ink 配色的开关 */
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    // The switch holds no state of its own: it shows on and reports each flip through onChange, so
    // the caller must write the value back for the switch to move.
    Switch(
        checked = on,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Ink.cyanInk,
            checkedTrackColor = Ink.cyan,
            checkedBorderColor = Ink.cyan,
            uncheckedThumbColor = Ink.textDim,
            uncheckedTrackColor = Ink.raised,
            uncheckedBorderColor = Ink.line,
        ),
    )
}

/**
 * This is marked composable because SliderDefaults.colors reads the theme; each slider calls it to
 * get the same cyan thumb and track on a raised inactive track.
 */
@Composable
private fun sliderColors(): SliderColors = SliderDefaults.colors(
    thumbColor = Ink.cyan, activeTrackColor = Ink.cyan, inactiveTrackColor = Ink.raised,
)
