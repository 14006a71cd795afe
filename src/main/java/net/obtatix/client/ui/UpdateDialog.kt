/*
 * Shows an app-update dialog from a VersionInfo plus the caller's current update stage, percent
 * and error text. The caller owns all of this state and recomposes the dialog as it changes; the
 * dialog only reports the user's choice through onDismiss, onExitApp and onStart. A non-empty
 * stage with no error counts as an update in progress: the buttons are hidden, a stage label and
 * progress bar appear, and dismissal is blocked. When enforce equals 1 the dialog can never be
 * dismissed, and the secondary button exits the app instead of postponing.
 */
package net.obtatix.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import net.obtatix.client.data.Fmt
import net.obtatix.client.data.VersionInfo
import net.obtatix.client.ui.components.Bar
import net.obtatix.client.ui.components.Eyebrow
import net.obtatix.client.ui.components.GhostButton
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.components.cardShape
import net.obtatix.client.ui.components.pillShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoLarge
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

/** enforce=1 时不可取消、不可点外部关闭。 */
@Composable
fun UpdateDialog(
    info: VersionInfo,
    stage: String,
    percent: Float,
    error: String,
    onDismiss: () -> Unit,
    onExitApp: () -> Unit,
    onStart: () -> Unit,
) {
    // Only the exact value 1 enforces the update; 0 or any other value leaves the dialog
    // dismissible.
    val enforced = info.enforce == 1
    // For example, stage "downloading" with an empty error is busy, but the same stage with a
    // non-empty error is not busy, so the buttons come back and the user can retry or leave.
    val busy = stage.isNotEmpty() && error.isEmpty()     // 更新进行中 → 锁住关闭
    // 不可取消：强制更新 / 更新进行中时，返回键与点遮罩都无效
    val onDismissRequest = remember(enforced, busy, onDismiss) {
        { if (!enforced && !busy) onDismiss() }
    }
    // The properties stop back press and outside taps from requesting dismissal, and the guarded
    // lambda above ignores any dismiss request that still arrives.
    val props = DialogProperties(
        dismissOnBackPress = !enforced && !busy,
        dismissOnClickOutside = !enforced && !busy,
    )

    Dialog(onDismissRequest = onDismissRequest, properties = props) {
        Column(
            Modifier.fillMaxWidth().clip(cardShape).background(Ink.surface).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 版本号
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(info.newversion, color = Ink.cyan, style = monoLarge)
                if (enforced) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "必须更新",
                        Modifier.clip(pillShape).background(Ink.dangerGhost).padding(horizontal = 9.dp, vertical = 3.dp),
                        color = Ink.danger,
                        style = monoSmall,
                    )
                }
                // The weighted spacer pushes the package size to the right end of the row.
                Spacer(Modifier.weight(1f))
                Text(Fmt.size(info.packagesize), color = Ink.textDim, style = monoSmall)
            }
            Spacer(Modifier.height(16.dp))
            // 更新日志
            Text(info.upgradetext, color = Ink.textDim, style = MaterialTheme.typography.bodyMedium)

            // Because busy requires an empty error, the error text and the progress section never
            // show at the same time.
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(error, color = Ink.danger, style = MaterialTheme.typography.bodySmall)
            }

            if (busy) {
                Spacer(Modifier.height(20.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    // Any stage not listed here, including "installing", falls through to the
                    // installer label.
                    val label = when (stage) {
                        "verifying" -> "正在校验安装包"
                        "downloading" -> "正在下载安装包"
                        "awaiting_permission" -> "请在系统设置中允许安装 APK"
                        else -> "正在调起系统安装器"
                    }
                    Text(label, color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
                    // Percent is read on a 0 to 100 scale, so 42.6 prints as "43%".
                    Text("%.0f%%".format(percent), color = Ink.cyan, style = monoText)
                }
                Spacer(Modifier.height(9.dp))
                // Bar takes a fraction: 42.6 becomes 0.426, while 130 is clamped to 1 and a
                // negative value to 0.
                Bar((percent / 100f).coerceIn(0f, 1f))
                // The extra hint appears only in the two stages that need the user to act in
                // system screens.
                if (stage == "installing" || stage == "awaiting_permission") {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        if (stage == "awaiting_permission")
                            "授权后返回迅盘，将直接使用已校验的 APK 继续安装，不会重复下载。"
                        else "系统安装器需要用户手动确认，这是 Android 的系统限制。",
                        color = Ink.textFaint, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            if (!busy) {
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // When enforced, the only way out is to exit the app, because the dialog
                    // itself cannot be closed.
                    GhostButton(
                        if (enforced) "退出应用" else "稍后提醒",
                        if (enforced) onExitApp else onDismiss,
                        Modifier.weight(1f),
                    )
                    // After an error this same button starts the update again.
                    PrimaryButton("开始更新", onStart, Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Eyebrow("signing cert")
            }
        }
    }
}
