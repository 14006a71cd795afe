/*
 * Runs a package purchase dialog: it loads the offers, lets the user expand one card and order it,
 * shows the order as a QR code or a WeChat checkout prompt, then polls the order until it is paid,
 * fails or expires. All state lives in remembered MutableState holders, which are also bundled
 * into `st` so the helpers outside the composable can read and write them. A load effect keyed on
 * `loadTick` resets everything and fetches the list. A polling effect keyed on the order number
 * and stage runs only while `stage` is `Paying`. `PackageOfferCard` draws each offer, and
 * `Overlay` covers the code panel once the order ends.
 */
package net.obtatix.client.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.obtatix.client.data.NetworkErrors
import net.obtatix.client.data.PackageOffer
import net.obtatix.client.data.QrGallery
import net.obtatix.client.data.QrShare
import net.obtatix.client.ui.components.Eyebrow
import net.obtatix.client.ui.components.GhostButton
import net.obtatix.client.ui.components.Glyph
import net.obtatix.client.ui.components.PathIcon
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.components.QrImage
import net.obtatix.client.ui.components.cardShape
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.components.pillShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

private const val EXPAND_ON_CLICK = true

/**
 * 套餐购买弹窗：拉套餐 → 选套餐 → 拉取微信支付 → 展示二维码 → 轮询到账。
 */
@Composable
fun PurchaseDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept for the H5 branch, where `launchWeChatPay` receives it to open the checkout link.
    val openUrl = rememberUrlOpener()

    // Every holder is created with `remember`, so it lives only as long as the dialog is in
    // composition; dismissing and reopening the dialog starts again from these initial values.
    val stage = remember { mutableStateOf(PayStage.List) }
    val packages = remember { mutableStateOf<List<PackageOffer>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val buying = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("正在加载套餐…") }
    val packageName = remember { mutableStateOf("") }
    val totalFee = remember { mutableStateOf("") }
    val codeUrl = remember { mutableStateOf("") }
    val qrPng = remember { mutableStateOf<ByteArray?>(null) }
    val outTradeNo = remember { mutableStateOf("") }
    // Countdown in seconds, shown as minutes:seconds while paying; 900 displays as 15:00. The
    // polling effect both reads it to set its deadline and writes it back as time runs down.
    val pollSeconds = remember { mutableIntStateOf(900) }
    val saved = remember { mutableStateOf(false) }
    val loadTick = remember { mutableIntStateOf(0) }
    val h5Mode = remember { mutableStateOf(false) }
    val h5Url = remember { mutableStateOf("") }
    val orderedAt = remember { mutableLongStateOf(0L) }
    val lastPkg = remember { mutableStateOf<PackageOffer?>(null) }
    // 同一时刻只展开一张套餐卡，-1 = 全部收起
    val expandedId = remember { mutableIntStateOf(-1) }
    // Built once with no keys, so the same bundle of holders is handed to `saveQr`, `buy`,
    // `onCardClick` and `launchWeChatPay` on every recomposition.
    val st = remember {
        DialogState(stage, buying, hint, packageName, totalFee, codeUrl, qrPng, outTradeNo, pollSeconds,
            saved, h5Mode, h5Url, orderedAt, lastPkg, expandedId)
    }

    // Only used below Android 10; on a grant the save is retried at once, and a denial just raises
    // a toast.
    val reqStorage = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) saveQr(vm, context, st)
        else vm.toast = "没有存储权限，无法保存到相册"
    }

    // Runs on first composition and again on each increment of `loadTick`, for example from the
    // reload button. It clears any previous order first so a stale QR code or link never shows
    // over the new list.
    LaunchedEffect(loadTick.intValue) {
        qrPng.value = null; codeUrl.value = ""; outTradeNo.value = ""; saved.value = false
        h5Mode.value = false; h5Url.value = ""; lastPkg.value = null; expandedId.intValue = -1
        loading.value = true; hint.value = "正在加载套餐…"; stage.value = PayStage.List
        try {
            packages.value = vm.listPackages()
            hint.value = if (packages.value.isEmpty()) "暂无在售套餐" else "选择套餐后用微信扫码，支付成功立即到账"
        } catch (e: Exception) {
            // Rethrown so that leaving composition, or a newer `loadTick` cancelling this run,
            // ends the effect instead of being shown as a network error in the hint.
            if (e is CancellationException) throw e
            packages.value = emptyList(); hint.value = NetworkErrors.human(e)
        }
        // Set on both the success and the error path; together with an empty list this switches
        // the list area to the reload button.
        loading.value = false
    }

    // 到账轮询：支付中每 2s 查一次订单状态，到账后通知 vm
    LaunchedEffect(outTradeNo.value, stage.value) {
        // Leaving `Paying` or clearing the order number changes a key, which cancels the running
        // loop and restarts the effect here, where it returns at once; that is how both the back
        // button and a result stop polling.
        if (stage.value != PayStage.Paying || outTradeNo.value.isEmpty()) return@LaunchedEffect
        // The deadline comes from whatever `pollSeconds` holds when the effect starts, so 900
        // gives a 15 minute window.
        val deadline = System.currentTimeMillis() + pollSeconds.intValue * 1000L
        while (System.currentTimeMillis() < deadline) {
            // The wait comes before the first query, so the first poll happens 2 s after the order
            // is shown. The remaining time is recomputed from the clock rather than decremented,
            // so a slow poll cannot make the display drift; for example, 1,234 ms left shows as 1
            // second, and any negative remainder is clamped to 0.
            delay(2000); pollSeconds.intValue = ((deadline - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)
            try {
                // Any status other than "paid" or "failed" falls through and polling continues; a
                // thrown error is also swallowed, so one failed request only skips that round.
                when (vm.pollPay(outTradeNo.value)) {
                    "paid" -> { stage.value = PayStage.Paid; hint.value = "支付成功，次数已到账"
                        // The pause leaves the paid overlay visible before the view model is told
                        // about the purchase. It runs in the dialog's scope: the stage change above
                        // restarts this effect, which would cancel it here.
                        scope.launch { delay(800); vm.onPurchasePaid() }; return@LaunchedEffect }
                    "failed" -> { stage.value = PayStage.Failed; hint.value = "支付失败，请重新选择套餐"; return@LaunchedEffect }
                }
            } catch (e: Exception) { if (e is CancellationException) throw e }
        }
        // Reached only when the deadline passes. The check keeps a result set just before the loop
        // ended from being overwritten.
        if (stage.value == PayStage.Paying) {
            stage.value = PayStage.Failed
            hint.value = if (h5Mode.value) "支付链接已过期，请重新下单" else "二维码已过期，请重新下单"
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(320.dp).clip(cardShape).background(Ink.surface)
                .border(1.dp, Ink.lineSoft, cardShape).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("购买套餐", color = Ink.text, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(hint.value, color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))

            if (stage.value == PayStage.List) {
                // While loading, the list is still empty, but this falls through to an empty
                // LazyColumn, so only the loading hint shows until the fetch ends.
                if (packages.value.isEmpty() && !loading.value) {
                    GhostButton("重新加载", { loadTick.intValue++ }, Modifier.fillMaxWidth())
                } else LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val list = packages.value
                    // Items are keyed by offer id so expanded or pressed state follows the offer
                    // across reloads. LazyColumn rejects duplicate keys, so the ids in the list
                    // must be unique.
                    items(list.size, key = { list[it].id }) { i ->
                        PackageOfferCard(list[i], !buying.value, expandedId.intValue == list[i].id,
                            { onCardClick(st, scope, list[i]) }, { buy(scope, vm, st, list[i]) })
                    }
                }
            } else {
                // 支付中/已到账/失败：二维码或跳转引导，已到账和失败时盖一层遮罩
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(packageName.value, color = Ink.text, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    // The fee string is shown exactly as received after the currency sign, with no
                    // formatting.
                    Text("￥${totalFee.value}", color = Ink.cyan, style = monoText)
                }
                Spacer(Modifier.height(12.dp))
                // Children of this Box are drawn in order, so an `Overlay` added after the code
                // panel sits on top of it.
                Box(Modifier.size(196.dp), contentAlignment = Alignment.Center) {
                    // 二维码底板恒为白色
                    if (h5Mode.value) {
                        // H5 模式：只显示跳转微信收银台的引导
                        Column(
                            Modifier.fillMaxSize().clip(cardShape).background(Ink.raised).padding(14.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            PathIcon(Glyph.LOCK,
                                Ink.cyan, size = 30.dp, strokeWidth = 1.6f)
                            Spacer(Modifier.height(10.dp))
                            Text("微信支付", color = Ink.text, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "跳转微信收银台\n输入支付密码完成付款",
                                color = Ink.textDim, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else Box(Modifier.fillMaxSize().clip(cardShape).background(Color.White).padding(10.dp)) {
                        when {
                            // A server-supplied PNG takes priority; the QR code is only drawn
                            // locally from `codeUrl` when no PNG is present. Black modules on the
                            // white backing keep it scannable in any theme.
                            qrPng.value != null -> QrImage(qrPng.value!!, Modifier.fillMaxSize())
                            codeUrl.value.isNotEmpty() -> QrImage(codeUrl.value, Modifier.fillMaxSize(), dark = Color.Black)
                        }
                    }
                    if (stage.value == PayStage.Paid) Overlay {
                        Box(Modifier.clip(CircleShape).size(64.dp).background(Ink.green.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                            PathIcon("M4,10 L8,14 L16,6", Ink.green, size = 30.dp, strokeWidth = 2.4f)
                        }
                    } else if (stage.value == PayStage.Failed) Overlay {
                        QrExpiredContent(hint, loadTick)
                    }
                }
                // The countdown and all actions disappear once the order is paid or failed, or
                // when the countdown reaches 0 just before the expiry handling runs.
                if (stage.value == PayStage.Paying && pollSeconds.intValue > 0) {
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Eyebrow("expires in"); Spacer(Modifier.width(8.dp))
                        // For example, 125 seconds formats as "2:05".
                        Text("%d:%02d".format(pollSeconds.intValue / 60, pollSeconds.intValue % 60), color = Ink.cyan, style = monoText)
                    }
                    Spacer(Modifier.height(16.dp))
                    if (h5Mode.value) {
                        // H5 模式：一键跳转微信收银台付款，或改用扫码重新下单
                        PrimaryButton("拉起微信支付", { st.launchWeChatPay(vm, openUrl) }, Modifier.fillMaxWidth(), height = 40.dp)
                        Spacer(Modifier.height(8.dp))
                        // Switches from H5 to scanning by ordering the last chosen package again
                        // through `buy` with the "native" argument; nothing happens if no package
                        // was remembered.
                        GhostButton("改用扫码支付", { lastPkg.value?.let { buy(scope, vm, st, it, "native") } }, Modifier.fillMaxWidth())
                    } else {
                        // 扫码模式：分享或保存二维码
                        PrimaryButton("分享给微信好友", {
                            // With no PNG (a code drawn only from `codeUrl`) the tap does nothing;
                            // a toast appears only when sharing returns false.
                            qrPng.value?.let { if (!QrShare.sharePngToWeChat(context, it, "pay-qr.png")) vm.toast = "分享失败，请先保存到相册" }
                        }, Modifier.fillMaxWidth(), height = 40.dp)
                        Spacer(Modifier.height(8.dp))
                        GhostButton(if (saved.value) "已保存到相册" else "保存到相册", {
                            // 存储权限只在 Android 10 以下需要。
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ) reqStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            else saveQr(vm, context, st)
                        }, Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(8.dp))
                    // 返回套餐列表并清掉订单号
                    GhostButton("返回套餐列表", {
                        // Clearing both keys of the polling effect cancels the current poll loop;
                        // the order itself is not cancelled here.
                        stage.value = PayStage.List; outTradeNo.value = ""
                        hint.value = "选择套餐后用微信扫码，支付成功立即到账"
                    }, Modifier.fillMaxWidth())
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("稍后再说", color = Ink.textFaint, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clip(ctlShape).clickable(onClick = onDismiss).padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}

/** 把当前订单的二维码存进相册，结果用 toast 告知。 */
private fun saveQr(vm: AppViewModel, context: Context, st: DialogState) {
    // Returns silently when there is no PNG, so a QR code rendered only from `codeUrl` cannot be
    // saved this way.
    val png = st.qrPng ?: return
    // The order number goes into the file name, so saves for different orders get different names;
    // `saved` also drives the button label "已保存到相册".
    st.saved = QrGallery.savePng(context, png, "pay-qr-${st.outTradeNo}.png")
    vm.toast = if (st.saved) "已保存到相册" else "保存失败，请截图保存"
}

// Draws one package offer card with its name, benefit, price and an optional
// buy button shown when the card is expanded.
@Composable
fun PackageOfferCard(
    pkg: PackageOffer,
    enabled: Boolean,
    expanded: Boolean = false,
    onClick: () -> Unit,
    onBuy: (() -> Unit)? = null,
) {
    // The cyan border marks the one expanded card. When `enabled` is false, taps on the card are
    // ignored, which is how the list is locked while an order is being placed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Ink.raised)
            .then(if (expanded) Modifier.border(1.dp, Ink.cyan, cardShape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = pkg.name,
                style = MaterialTheme.typography.bodyMedium,
                color = Ink.text,
                modifier = Modifier.weight(1f),
            )
            // The badge is decided only by `isBest` from the offer data.
            if (pkg.isBest) {
                Text(
                    text = "最长有效期",
                    modifier = Modifier
                        .clip(pillShape)
                        .background(Ink.cyanGhost)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = monoSmall,
                    color = Ink.cyan,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = pkg.benefit,
                style = MaterialTheme.typography.bodySmall,
                color = Ink.textDim,
                modifier = Modifier.weight(1f),
            )
            // Free offers show `priceText` without the currency sign.
            if (!pkg.isFree) {
                Text(
                    text = "￥",
                    style = MaterialTheme.typography.bodySmall,
                    color = Ink.textDim,
                )
            }
            Text(
                text = pkg.priceText,
                style = MaterialTheme.typography.titleMedium,
                color = Ink.cyan,
            )
        }
        // The buy button needs both conditions, so callers that leave `onBuy` at its null default
        // never show a button, even for an expanded card.
        if (expanded && onBuy != null) {
            Spacer(Modifier.height(10.dp))
            PrimaryButton(
                text = pkg.actionText,
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                height = 40.dp,
            )
        }
    }
}

// Lays out a translucent, full-size column clipped to the card shape that centres its content.
@Composable
private fun Overlay(content: @Composable () -> Unit) {
    // It clips to the same `cardShape` as the code panel, so its corners match. The 0.95 alpha
    // almost fully hides the QR code underneath, which keeps a paid or expired code from being
    // scanned.
    Column(
        modifier = Modifier.fillMaxSize().clip(cardShape)
            .background(Ink.surface.copy(alpha = 0.95f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
