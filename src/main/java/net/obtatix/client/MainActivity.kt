/*
 * Hosts the Compose UI in one activity and builds a root screen that shows full-screen overlays,
 * the tabbed body or global dialogs, all driven by state read from AppViewModel. AppRoot registers
 * a lifecycle observer that forwards start, stop and resume events to the view model, reading
 * clipboard text on each resume. The file picker is checked before settings, and each returns
 * early, so the tabs and dialogs below are not composed. Flags such as toast and openDownloads are
 * one-shot: an effect acts on them and then calls the matching consume method.
 */
package net.obtatix.client

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import net.obtatix.client.ui.AppViewModel
import net.obtatix.client.ui.DownloadScreen
import net.obtatix.client.ui.FilePickerScreen
import net.obtatix.client.ui.HomeScreen
import net.obtatix.client.ui.LoginDialog
import net.obtatix.client.ui.PurchaseDialog
import net.obtatix.client.ui.SettingsScreen
import net.obtatix.client.ui.UpdateDialog
import net.obtatix.client.ui.components.PathIcon
import net.obtatix.client.ui.theme.Ink

/** 唯一的 Activity：承载 Compose 根 [AppRoot]，「退出应用」即 finish。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish is handed down as the exit callback, which only the update dialog receives.
        setContent { AppRoot(onExitApp = ::finish) }
    }
}

/** 底部导航图标：Tab.glyph 按 24 单位视框描边绘制（下载图标只有横线，只能描边显示）。 */
@Composable
private fun navIcon(t: Tab, selected: Boolean) {
    // Selection only changes the tint. The viewport is 24 for Home and 16 for every other tab, so
    // those glyphs must be drawn in a 16-unit box.
    PathIcon(t.glyph, if (selected) Ink.cyan else Ink.textDim, size = 22.dp, strokeWidth = 1.6f, viewport = if (t == Tab.Home) 24f else 16f)
}

@Composable
private fun navLabel(t: Tab) {
    Text(t.label)
}

/** 앱 전체 루트: 탭 네비게이션 (홈 / 다운로드) + 클립보드 + 로그인/업데이트 다이얼로그. */
@Composable
fun AppRoot(onExitApp: () -> Unit) {
    // viewModel() scopes AppViewModel to the nearest ViewModelStoreOwner, here the activity, so
    // the same instance survives recomposition and configuration changes.
    val vm: AppViewModel = viewModel()
    val ctx = LocalContext.current
    // Requires LocalContext to be the hosting ComponentActivity itself, otherwise the cast throws.
    val activity = ctx as ComponentActivity
    // tab and settingsOpen use plain remember, so unlike view model state they reset to Home and
    // closed when the activity is recreated.
    var tab by remember { mutableStateOf(Tab.Home) }
    var settingsOpen by remember { mutableStateOf(false) }
    // Reading toast here makes it the LaunchedEffect key, so each new message restarts the effect.
    val toast = vm.toast

    // lifecycle + 포그라운드 클립보드 감지
    DisposableEffect(activity) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vm.onForeground()
                Lifecycle.Event.ON_STOP -> vm.onBackground()
                // 화면 복귀(resume)마다 클립보드를 확인한다.
                Lifecycle.Event.ON_RESUME -> vm.onClipboardSeen(readClipboard(ctx))
                else -> {}
            }
        }
        // An observer added to a lifecycle already past STARTED receives the events up to the
        // current state, so onForeground and the clipboard check also run on first composition.
        activity.lifecycle.addObserver(obs)
        // Removing on dispose keeps a recomposed or removed AppRoot from leaving a second observer
        // attached.
        onDispose { activity.lifecycle.removeObserver(obs) }
    }

    // 토스트 표시
    LaunchedEffect(toast) {
        // Reads vm.toast again rather than the key, then clears it so the same message is not
        // shown twice; a null value does nothing.
        vm.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.consumeToast()
        }
    }

    // openDownloads → 다운로드 탭으로 전환
    LaunchedEffect(vm.openDownloads) {
        // The effect reruns when consume sets the flag back to false, hence the check.
        if (vm.openDownloads) {
            tab = Tab.Downloads
            vm.consumeOpenDownloads()
        }
    }

    // ── 전면 화면들 (탭/네비게이션 대신 표시) ─────────────────────
    vm.pickerFiles?.let { files ->
        FilePickerScreen(
            files = files,
            truncated = vm.pickerTruncated,
            onCancel = vm::dismissPicker,
            onConfirm = { picked ->
                vm.addDownloads(picked)
                vm.dismissPicker()
                tab = Tab.Downloads
            },
        )
        // Returning early skips the tabs, the navigation bar and every dialog below while the
        // picker is open.
        return
    }
    if (settingsOpen) {
        SettingsScreen(vm, onBack = { settingsOpen = false })
        // Settings also replaces the whole root; because it is checked after the picker, a pending
        // picker list wins over it.
        return
    }

    // ── 탭 본문 + 하단 네비게이션 ───────────────────────────────────────
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the tab body all height left over after the navigation bar.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (tab) {
                Tab.Home -> HomeScreen(vm, onOpenSettings = { settingsOpen = true })
                Tab.Downloads -> DownloadScreen(vm)
            }
        }
        NavigationBar(containerColor = Ink.surface, tonalElevation = 0.dp) {
            // Items appear in Tab declaration order.
            for (t in Tab.entries) {
                val selected = tab == t
                NavigationBarItem(
                    selected = selected,
                    onClick = { tab = t },
                    icon = { navIcon(t, selected) },
                    label = { navLabel(t) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Ink.cyan,
                        selectedTextColor = Ink.cyan,
                        indicatorColor = Ink.cyanGhost,
                        unselectedIconColor = Ink.textDim,
                        unselectedTextColor = Ink.textDim,
                    ),
                )
            }
        }
    }

    // ── 전역 다이얼로그들 ────────────
    if (vm.loginOpen) LoginDialog(vm, onDismiss = vm::dismissLogin)
    if (vm.purchaseOpen) PurchaseDialog(vm, onDismiss = vm::dismissPurchase)
    // The update dialog needs both showUpdate and a non-null pendingUpdate; if either is missing
    // nothing is drawn.
    if (vm.showUpdate) vm.pendingUpdate?.let { info ->
        UpdateDialog(
            info = info,
            stage = vm.updateStage,
            percent = vm.updatePercent,
            error = vm.updateError,
            onDismiss = vm::dismissUpdate,
            onExitApp = onExitApp,
            onStart = vm::startUpdate,
        )
    }

    // 셀룰러 확인 프롬프트.
    if (vm.cellularPrompt) {
        // Tapping outside and the wait button both call dismissCellularPrompt; only the confirm
        // button calls confirmCellular.
        AlertDialog(
            onDismissRequest = vm::dismissCellularPrompt,
            containerColor = Ink.surface,
            titleContentColor = Ink.text,
            textContentColor = Ink.textDim,
            title = { Text("모바일 네트워크로 다운로드할까요?") },
            text = { Text("Wi-Fi 대신 셀룰러 데이터를 사용합니다. 데이터 요금이 부과될 수 있습니다.") },
            confirmButton = {
                TextButton(onClick = vm::confirmCellular) { Text("셀룰러로 다운로드", color = Ink.cyan) }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissCellularPrompt) { Text("대기", color = Ink.textDim) }
            },
        )
    }

    // 클립보드 제안
    vm.clipboardOffer?.let {
        // The offered text is not displayed; the dialog only asks, and acceptClipboard works from
        // what the view model kept.
        AlertDialog(
            onDismissRequest = vm::dismissClipboard,
            containerColor = Ink.surface,
            titleContentColor = Ink.text,
            textContentColor = Ink.textDim,
            title = { Text("페이지 링크 감지") },
            text = { Text("클립보드에 다운로드 페이지 링크가 있습니다.\n이 페이지에서 파일을 불러올까요?") },
            confirmButton = {
                TextButton(onClick = vm::acceptClipboard) { Text("불러오기", color = Ink.cyan) }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissClipboard) { Text("닫기", color = Ink.textDim) }
            },
        )
    }

    // 다운로드 폴더 미설정이면 설정으로 유도한다. 설정 화면이 열려 있으면 띄우지 않는다.
    if (vm.needDirectory && !settingsOpen) {
        // onDismissRequest is empty, so tapping outside or pressing back does not close it.
        // Opening settings hides it via the settingsOpen check without clearing needDirectory, so
        // it comes back after settings closes if the flag is still set.
        AlertDialog(
            onDismissRequest = {},
            containerColor = Ink.surface,
            titleContentColor = Ink.text,
            textContentColor = Ink.textDim,
            title = { Text("다운로드 폴더를 선택하세요") },
            text = { Text("다운로드한 파일을 저장할 폴더가 아직 없습니다.\n설정에서 폴더를 고르면 바로 다운로드할 수 있습니다.") },
            confirmButton = {
                // 설정 화면으로 바로 이동.
                TextButton(onClick = { settingsOpen = true }) { Text("폴더 고르기", color = Ink.cyan) }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissNeedDirectory) { Text("나중에", color = Ink.textDim) }
            },
        )
    }
}

/** 현재 클립보드 첫 항목의 텍스트. 비어 있거나 읽지 못하면 null. */
private fun readClipboard(context: Context): String? {
    // Any exception while reading the clipboard service yields null instead of propagating.
    return try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A missing primary clip or one with no items returns null early.
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount <= 0) return null
        val desc = clip.description
        val isText = desc?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true ||
            desc?.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) == true
        if (isText) {
            // coerceToText turns the first item into text, resolving a URI or intent when the item
            // has no plain text; items after the first are ignored.
            clip.getItemAt(0).coerceToText(context)?.toString()
        } else {
            clip.getItemAt(0).coerceToText(context)?.toString()
        }
    } catch (e: Exception) {
        null
    }
}
