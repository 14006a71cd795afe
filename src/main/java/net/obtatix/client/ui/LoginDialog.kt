/*
 * Shows a sign-in dialog that first tries WeChat login and, on request or when WeChat is
 * unavailable, fetches a QR authorization, shows it with a countdown and polls its status until it
 * is confirmed, rejected or runs out. All state lives in remembered Compose variables. The effect
 * keyed on showQr and retry owns the fetch-and-poll cycle and writes that state, while the dialog
 * body mostly reads it; its buttons only flip showQr, bump retry or start a WeChat attempt. A
 * confirmed poll and a successful automatic WeChat attempt both call completeSignIn, and the
 * private Overlay draws the covers over the QR panel.
 */
package net.obtatix.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.obtatix.client.data.ApiException
import net.obtatix.client.data.NetworkErrors
import net.obtatix.client.data.QrcodeData
import net.obtatix.client.ui.components.QrImage
import net.obtatix.client.ui.components.cardShape
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.components.Eyebrow
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

/** Sign-in dialog: WeChat login first, with a Baidu Netdisk App QR scan as the alternative. */
@Composable
fun LoginDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var qrUrl by remember { mutableStateOf("") }
    var qrPng by remember { mutableStateOf<ByteArray?>(null) }
    var code by remember { mutableStateOf("") }
    // Starts at 300 but is overwritten from expiresIn once a code arrives; it is shown as m:ss,
    // and the UI treats 0 as expired.
    var seconds by remember { mutableIntStateOf(300) }
    var confirmed by remember { mutableStateOf(false) }
    var expired by remember { mutableStateOf(false) }
    // Set on the automatic attempt and on button taps, which keeps the automatic attempt to one
    // run and switches the button to its retry wording.
    var wechatTried by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) } // WeChat is the default; Baidu App scan is opt-in
    var qrError by remember { mutableStateOf("") }
    // Read only as an effect key, so incrementing it restarts the QR fetch-and-poll cycle.
    var retry by remember { mutableIntStateOf(0) }

    // Try WeChat sign-in once as soon as the dialog opens.
    LaunchedEffect(Unit) {
        if (!wechatTried && vm.wechatAvailable) {
            wechatTried = true
            if (vm.wechatSignIn()) vm.completeSignIn()
        }
    }
    // Without WeChat there is nothing else to try, so show the QR straight away.
    LaunchedEffect(vm.wechatAvailable) { if (!vm.wechatAvailable) showQr = true }

    // Any change to showQr or retry cancels the running coroutine and starts a new one, so a
    // rescan always gets a fresh code and a fresh deadline.
    LaunchedEffect(showQr, retry) {
        if (!showQr) return@LaunchedEffect
        // Clears leftovers from a previous cycle so old overlays, errors or images don't show
        // while the new code loads.
        confirmed = false; expired = false; qrError = ""; qrUrl = ""; qrPng = null
        val deadline: Long
        try {
            val qr: QrcodeData = vm.fetchQr()
            // Reject a response that lacks the code or the URL.
            if (qr.code.isBlank() || qr.url.isBlank()) {
                throw ApiException(0, "服务器返回的授权信息不完整")
            }
            qrUrl = qr.url; code = qr.code
            // An expiresIn of zero or less becomes 1, so the deadline is always in the future;
            // e.g. 300 gives a deadline 300000 ms from now.
            seconds = qr.expiresIn.coerceAtLeast(1)
            deadline = System.currentTimeMillis() + seconds * 1000L
            // Prefer the server's QR image; if fetching it fails, the locally drawn QR is used.
            if (qr.imageUrl.isNotBlank()) {
                try {
                    qrPng = vm.fetchQrImage(qr.imageUrl)
                } catch (e: CancellationException) {
                    // Cancellation from a key change or the dialog closing must propagate, not be
                    // swallowed as a failed image download.
                    throw e
                } catch (_: Exception) { /* keep the locally drawn QR */ }
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason, so cancellation is never turned into an error message.
            throw e
        } catch (e: Exception) {
            // Any fetch failure shows a readable message and marks the code expired, which brings
            // up the rescan button.
            qrError = NetworkErrors.human(e); expired = true; return@LaunchedEffect
        }
        // Re-derive the remaining seconds from the deadline, then poll every 2 s until confirmed or expired.
        seconds = (((deadline - System.currentTimeMillis()) / 1000).toInt()).coerceAtLeast(1)
        while (System.currentTimeMillis() < deadline && !confirmed) {
            delay(2000)
            // Integer division truncates, so 1999 ms left shows 1 and anything under 1000 ms shows
            // 0, which already draws the expired overlay before the loop exits.
            seconds = (((deadline - System.currentTimeMillis()) / 1000).toInt()).coerceAtLeast(0)
            try {
                val status = vm.pollQr(code)
                when (status) {
                    "confirmed" -> {
                        // The short pause lets the confirmed overlay render before completeSignIn
                        // runs.
                        confirmed = true; delay(800)
                        vm.completeSignIn(); return@LaunchedEffect
                    }
                    "waiting" -> Unit
                    else -> { qrError = "授权码已失效，请重新获取"; expired = true; return@LaunchedEffect }
                }
            } catch (e: ApiException) {
                // A server-reported error ends polling with its message, while other exceptions
                // fall to the next catch and the loop keeps going.
                qrError = e.message; expired = true; return@LaunchedEffect
            } catch (_: Exception) { /* transient network blip — keep polling */ }
        }
        // Reached when the deadline passes without confirmation.
        if (!confirmed) expired = true
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.clip(cardShape).background(Ink.surface).border(1.dp, Ink.lineSoft, cardShape).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("登录迅盘", style = MaterialTheme.typography.titleMedium, color = Ink.text)
            Spacer(Modifier.height(6.dp))
            // Order sets precedence: confirmation beats an error, an error beats the expiry
            // notice, and otherwise the hint is shown.
            Text(
                when {
                    confirmed -> "已确认，正在进入…"
                    qrError.isNotEmpty() -> qrError
                    showQr && (expired || seconds == 0) -> "二维码已过期"
                    else -> "推荐微信登录；也可用另一台设备上的百度网盘 App 扫码"
                },
                style = MaterialTheme.typography.bodySmall,
                color = Ink.textDim,
            )
            // WeChat sign-in button.
            if (vm.wechatAvailable && !confirmed) {
                Spacer(Modifier.height(18.dp))
                PrimaryButton(
                    when {
                        vm.wechatBusy -> "正在拉起微信…"
                        wechatTried -> "重新用微信登录"
                        else -> "微信登录"
                    },
                    onClick = {
                        if (!vm.wechatBusy) {
                            wechatTried = true
                            // Runs in the composition's scope rather than the effect; the
                            // wechatBusy check and the disabled state keep taps from starting a
                            // second attempt.
                            scope.launch { completeWechatSignIn(vm) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vm.wechatBusy,
                )
            }

            if (!showQr) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "用百度网盘 App 扫码登录",
                    style = monoSmall,
                    color = Ink.cyan,
                    modifier = Modifier
                        .clip(ctlShape)
                        .clickable { showQr = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            } else {
                Spacer(Modifier.height(18.dp))
                // Fixed 196dp panel holding the QR and the confirmed/expired overlay.
                Box(Modifier.size(196.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.fillMaxSize().clip(cardShape).background(Color.White).padding(10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The server PNG wins; without it the QR is drawn from the URL, and before
                        // either exists the panel stays blank white.
                        qrPng?.let { QrImage(it, Modifier.fillMaxSize()) }
                            ?: if (qrUrl.isNotEmpty()) QrImage(qrUrl, Modifier.fillMaxSize()) else Unit
                    }
                    if (confirmed) {
                        Overlay { Text("已确认，正在进入…", color = Ink.text) }
                    } else if (expired || seconds == 0) {
                        Overlay {
                            Text("二维码已过期", color = Ink.text)
                            Spacer(Modifier.height(12.dp))
                            // Bumping retry restarts the keyed effect, which clears expired and
                            // fetches a new code.
                            PrimaryButton("重新扫码", onClick = { retry++ })
                        }
                    }
                }
                // The countdown appears only while a loaded code is still live; e.g. 125 seconds
                // shows 2:05.
                if (!confirmed && !expired && seconds > 0 && qrUrl.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Eyebrow("expires in")
                        Spacer(Modifier.width(8.dp))
                        Text("%d:%02d".format(seconds / 60, seconds % 60), color = Ink.cyan, style = monoText)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(
                "稍后再说",
                style = MaterialTheme.typography.bodySmall,
                color = Ink.textFaint,
                modifier = Modifier.clip(ctlShape).clickable { onDismiss() }.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/** Translucent cover over the QR panel with centered content. */
@Composable
private fun Overlay(content: @Composable () -> Unit) {
    // The 0.95 alpha surface almost hides the QR beneath, so a confirmed or expired code can't be
    // scanned by mistake.
    Column(
        Modifier.fillMaxSize().clip(cardShape).background(Ink.surface.copy(alpha = 0.95f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
