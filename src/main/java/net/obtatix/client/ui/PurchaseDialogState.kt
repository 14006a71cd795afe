/*
 * Drives the purchase dialog. DialogState forwards each property to a Compose state owned by the
 * dialog, so every write here updates the UI. buy places a paid order, or hands free packages to
 * claim. On success it fills in the order number, fee and either a QR image or an H5 link, then
 * moves the stage to Paying. On failure it returns to List with a readable error, and the buying
 * flag blocks overlapping requests. launchWeChatPay later opens the H5 link, measuring its age
 * from orderedAt.
 */
package net.obtatix.client.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obtatix.client.data.ApiException
import net.obtatix.client.data.NetworkErrors
import net.obtatix.client.data.PackageOffer
import net.obtatix.client.ui.components.encodeQrPng

/** 购买弹窗的状态：包住 PurchaseDialog 里 remember 的各个 State，读写即读写这些 State。 */
internal class DialogState(
    stage: MutableState<PayStage>, buying: MutableState<Boolean>, hint: MutableState<String>,
    packageName: MutableState<String>, totalFee: MutableState<String>, codeUrl: MutableState<String>,
    qrPng: MutableState<ByteArray?>, outTradeNo: MutableState<String>, pollSeconds: MutableIntState,
    saved: MutableState<Boolean>, h5Mode: MutableState<Boolean>, h5Url: MutableState<String>,
    orderedAt: MutableLongState, lastPkg: MutableState<PackageOffer?>, expandedId: MutableIntState,
) {
    var stage by stage
    var buying by buying
    var hint by hint
    var packageName by packageName
    var totalFee by totalFee
    var codeUrl by codeUrl
    var qrPng by qrPng
    var outTradeNo by outTradeNo
    var pollSeconds by pollSeconds
    var saved by saved
    var h5Mode by h5Mode
    var h5Url by h5Url
    var orderedAt by orderedAt
    var lastPkg by lastPkg
    var expandedId by expandedId
}

internal fun buy(scope: CoroutineScope, vm: AppViewModel, st: DialogState, pkg: PackageOffer, channel: String = "native") {
    // Ignores taps while an order or claim is in flight, and ignores package ids of zero or below.
    if (st.buying || pkg.id <= 0) return
    if (pkg.isFree) {
        claim(scope, st, vm, pkg)
        return
    }
    scope.launch {
        st.buying = true
        st.hint = "正在下单…"
        st.packageName = pkg.name
        st.totalFee = pkg.price
        try {
            val order = vm.buyPackage(pkg.id, channel)
            // A blank order number is thrown as a failure, so the catch below sends the dialog
            // back to List.
            if (order.outTradeNo.isBlank()) throw ApiException(0, "下单成功但缺少订单号")
            // 展示以本次返回值为准，为空才用卡片兜底
            st.packageName = order.packageName.ifBlank { pkg.name }
            st.totalFee = order.totalFee.ifBlank { pkg.price }
            st.outTradeNo = order.outTradeNo
            st.lastPkg = pkg
            st.orderedAt = System.currentTimeMillis()
            st.h5Url = order.h5Url
            // 走 H5 拉起，但实际没拿到链接就回落扫码
            st.h5Mode = channel == "h5" && order.h5Url.isNotBlank()
            // H5 链接最多 5 分钟；扫码至少 1 秒
            st.pollSeconds = if (st.h5Mode) order.expiresIn.coerceIn(1, 300) else order.expiresIn.coerceAtLeast(1)
            if (!st.h5Mode) {
                if (order.codeUrl.isNotBlank()) {
                    st.codeUrl = order.codeUrl
                    st.qrPng = encodeQrPng(order.codeUrl)
                } else if (order.qrcode.isNotBlank()) {
                    st.codeUrl = ""
                    st.qrPng = vm.fetchQrImage(order.qrcode)
                } else {
                    // 既无 codeUrl 也无 qrcode：报错退回列表
                    throw ApiException(0, "下单成功但缺少支付链接与二维码")
                }
            }
            // Resets the saved flag for each new order.
            st.saved = false
            st.stage = PayStage.Paying
            st.hint = if (st.h5Mode) "点「拉起微信支付」完成付款，也可改用扫码"
            else "微信扫码支付；也可分享给微信好友，对方长按识别代付"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic handler below does not report it as an
            // error.
            throw e
        } catch (e: Exception) {
            st.stage = PayStage.List
            st.hint = NetworkErrors.human(e)
        }
        // Reached after success and after a handled failure.
        st.buying = false
    }
}

/** 领取免费套餐：成功后与支付到账一样收尾；服务端拒绝（如已领过）时在提示行说明原因。 */
internal fun claim(scope: CoroutineScope, st: DialogState, vm: AppViewModel, pkg: PackageOffer) {
    scope.launch {
        st.buying = true
        st.hint = "正在领取…"
        try {
            vm.claimPackage(pkg.id)
            vm.onPurchasePaid("领取成功，权益已到账")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unlike buy, a failed claim leaves the stage unchanged and only shows the reason.
            st.hint = NetworkErrors.human(e)
        }
        st.buying = false
    }
}

/** 打开 H5 支付链接；链接过期或缺失时给出提示 */
internal fun DialogState.launchWeChatPay(vm: AppViewModel, openUrl: (String) -> Unit) {
    // 290,000 ms is 4 min 50 s, ten seconds below the 300-second cap set in buy. A tap 295 s after
    // ordering is rejected: it clears the order number and returns to the list.
    if (System.currentTimeMillis() - orderedAt > 290_000) {   // 5 分钟有效期口径
        vm.toast = "支付链接已过期，请重新下单"
        stage = PayStage.List
        outTradeNo = ""
        return
    }
    if (h5Url.isBlank()) {
        vm.toast = "支付链接缺失，请改用扫码支付"
        return
    }
    openUrl(h5Url)
}

internal fun onCardClick(st: DialogState, scope: CoroutineScope, pkg: PackageOffer) {
    // Tapping the card that is already expanded collapses it to -1. Tapping any other card makes
    // it the only expanded one.
    st.expandedId = if (st.expandedId == pkg.id) -1 else pkg.id
}
