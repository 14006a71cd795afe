/*
 * Renders the client's home screen from the state held in AppViewModel. HomeScreen stacks the
 * account bar above a scrolling column with the paste box, the submit button, the parsed-link
 * chips, transfer progress, the error note and the banner, and it sends every user action back to
 * view-model methods. Apart from scroll position and the account menu's open flag, the screen
 * keeps no state of its own. AccountBar owns that flag and passes it to AccountMenu along with a
 * setter, and every menu item closes the menu before running its action.
 */
package net.obtatix.client.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.obtatix.client.data.ApiClient
import net.obtatix.client.data.QuotaState
import net.obtatix.client.ui.components.AvatarDot
import net.obtatix.client.ui.components.Banner
import net.obtatix.client.ui.components.Bar
import net.obtatix.client.ui.components.Chip
import net.obtatix.client.ui.components.ErrorNote
import net.obtatix.client.ui.components.Glyph
import net.obtatix.client.ui.components.PathIcon
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

/**
 * 主区：账户栏（登录提示 / 账户信息）·粘贴链接 ·高速下载 ·状态/banner。
 * 「下载设置」与「检查更新」在账户菜单中。
 */
@Composable
fun HomeScreen(vm: AppViewModel, onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
    // The clipboard is read only when the paste label is tapped, not during composition.
    val clipboard = LocalClipboardManager.current
    // Created once here and passed down to AccountBar, AccountMenu and the banner, so every
    // external link opens through the same opener.
    val openUrl = rememberUrlOpener()
    Column(modifier.fillMaxSize().background(Ink.floor)) {
        AccountBar(vm, onOpenSettings, openUrl)
        // weight(1f) gives the scrolling column only the height left under the account bar, which
        // verticalScroll needs as a bounded viewport.
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Text(
                "网盘加速下载工具", modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Ink.textDim, style = MaterialTheme.typography.bodySmall,
            )
            // The clipboard label and typing both end in vm.onPaste; if the clipboard holds no
            // text, getText() returns null and the tap does nothing.
            Spacer(Modifier.height(16.dp))

            // ── Link box ────────────────────────────────────────────
            Text(
                "从剪贴板粘贴",
                modifier = Modifier.align(Alignment.End)
                    .clip(ctlShape)
                    .clickable { clipboard.getText()?.text?.let(vm::onPaste) }
                    .padding(horizontal = 8.dp, vertical = 11.dp),
                color = Ink.cyan,
                style = monoSmall,
            )
            Spacer(Modifier.height(8.dp))
            // The field shows vm.pasteText rather than its own copy, so whatever onPaste stores,
            // normalised or rejected, is what appears here.
            OutlinedTextField(
                value = vm.pasteText, onValueChange = vm::onPaste,
                modifier = Modifier.fillMaxWidth().height(112.dp),
                placeholder = { Text("替换当前任务…", color = Ink.textFaint, style = monoText) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Ink.text, unfocusedTextColor = Ink.text,
                    focusedContainerColor = Ink.surface, unfocusedContainerColor = Ink.raised,
                    cursorColor = Ink.cyan,
                    focusedBorderColor = Ink.cyan, unfocusedBorderColor = Ink.line,
                ),
                shape = ctlShape,
            )

            // The button is disabled whenever vm.canSubmit is false; the screen does no validation
            // of its own.
            Spacer(Modifier.height(12.dp))
            // ── 高速下载 ────────────────────────────────────────────
            PrimaryButton(
                "高速下载", vm::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = vm.canSubmit,
                height = 52.dp,
                glyph = Glyph.BOLT,
            )

            // 解析结果芯片
            if (vm.parsedLink.isNotEmpty()) {
                // The chip row appears only after a link has been parsed. The link chip takes
                // weight(1f), so a long link wraps and the password chip keeps its natural width
                // on the right.
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Chip(
                        glyph = Glyph.LINK,
                        text = vm.parsedLink,
                        modifier = Modifier.weight(1f),
                    )
                    // No lock chip is shown for a link without an extraction password.
                    if (vm.parsedPwd.isNotEmpty()) {
                        Chip(glyph = Glyph.LOCK, text = vm.parsedPwd)
                    }
                }
            }

            // ── 下载中 ──────────────────────────────────────────────
            if (vm.transfer.running) {
                // The progress block is shown only while a transfer is running and disappears as
                // soon as running turns false.
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(vm.transfer.message, color = Ink.textDim, style = MaterialTheme.typography.bodyMedium)
                    // The percent is rounded to a whole number, so 42.6 shows as "43%"; format
                    // uses the default locale.
                    Text("%.0f%%".format(vm.transfer.percent), color = Ink.cyan, style = monoText)
                }
                Spacer(Modifier.height(9.dp))
                // Bar takes a fraction, so a percent of 42.6 becomes 0.426.
                Bar(vm.transfer.percent / 100f)
                Spacer(Modifier.height(10.dp))
                Text(
                    "取消", color = Ink.textDim, style = monoSmall,
                    modifier = Modifier.clip(ctlShape).clickable(onClick = vm::cancelTransfer).padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }

            // This is checked separately from running, so an error note can appear together with
            // the progress block or after it.
            if (vm.transfer.error.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                ErrorNote(vm.transfer.error)
            }

            // The banner text, action label and target all come from the view model; this block
            // only chooses where the action leads.
            if (vm.hasBanner) {
                Spacer(Modifier.height(16.dp))
                Banner(
                    text = vm.bannerText, action = vm.bannerAction,
                    onAction = {
                        // 续费 / 无剩余次数 → App 内支付页
                        when (vm.profile.quota) {
                            // Missing-package and no-quota states open the in-app purchase page;
                            // every other quota state opens vm.bannerUrl externally.
                            QuotaState.NoPackage, QuotaState.NoQuota -> vm.openPurchase()
                            else -> openUrl(vm.bannerUrl)
                        }
                    },
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun AccountBar(vm: AppViewModel, onOpenSettings: () -> Unit, openUrl: (String) -> Unit) {
    // remember keeps the flag across recompositions but not across configuration changes; it lives
    // here rather than in the view model.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().background(Ink.surface).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When signed in, the bar shows the account and the menu; otherwise it shows a login
        // prompt.
        if (vm.signedIn) {
            // The whole avatar-and-name area opens the menu, just as the chevron in AccountMenu
            // does.
            Row(
                Modifier.weight(1f).clip(ctlShape).clickable { menuOpen = true },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
            ) {
                AvatarDot(vm.profile.initial, size = 38.dp, png = vm.avatarPng)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        vm.profile.userinfo.nickname, color = Ink.text, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium,
                    )
                    // The purchase hint picks its text by quota: NoPackage gives the renewal
                    // wording, and any other state that needs a purchase gives the buy-package
                    // wording.
                    if (vm.needsPurchase) {
                        Spacer(Modifier.height(7.dp))
                        Text(
                            if (vm.profile.quota == QuotaState.NoPackage) "套餐已到期 · 续费" else "次数不足 · 购买套餐",
                            color = Ink.cyan, style = monoSmall,
                            modifier = Modifier.clip(ctlShape).clickable { vm.openPurchase() }.padding(vertical = 2.dp),
                        )
                    }
                }
            }
            // The menu gets the flag and a lambda that writes it back, so both the chevron and the
            // dismiss handler can change state owned by AccountBar.
            AccountMenu(vm, menuOpen, { menuOpen = it }, onOpenSettings, openUrl)
        } else {
            // When signed out, the hint takes the remaining width and the login button keeps its
            // padded size at the end.
            Text("登录后可看剩余次数与套餐天数", color = Ink.textFaint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Text(
                "登录", color = Ink.cyan, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.clip(ctlShape).background(Ink.cyanGhost).clickable(onClick = vm::openLogin)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            )
        }
    }
}

@Composable
private fun AccountMenu(
    vm: AppViewModel,
    expanded: Boolean,
    onExpandChange: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    openUrl: (String) -> Unit,
) {
    // The Box anchors the DropdownMenu to the chevron so the menu opens from that spot.
    Box(contentAlignment = Alignment.TopStart) {
        PathIcon(
            pathData = Glyph.CHEVRON,
            size = 16.dp,
            color = Ink.textDim,
            modifier = Modifier.clip(ctlShape).clickable { onExpandChange(true) }.padding(12.dp),
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandChange(false) }) {
            // widthIn caps the info block at 248dp so a long nickname is cut with an ellipsis
            // instead of widening the menu.
            Column(Modifier.widthIn(max = 248.dp).padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 12.dp)) {
                Text(
                    vm.profile.userinfo.nickname,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Ink.text,
                )
                Spacer(Modifier.height(8.dp))
                // Unlimited accounts show the expiry and an unlimited count; otherwise the
                // remaining count is shown, so a quota of 5 reads "5 次".
                if (vm.profile.netdisk.unlimited) {
                    InfoRow("天卡有效期", vm.profile.getExpiryText())
                    InfoRow("下载次数", "不限")
                } else {
                    InfoRow("剩余次数", "${vm.profile.netdisk.quota} 次")
                }
                // The frozen balance row is dimmed and appears only when the frozen quota is above
                // zero.
                if (vm.profile.getFrozenQuota() > 0) InfoRow("次卡余额", vm.profile.getFrozenQuotaText(), dim = true)
            }
            Divider()
            // The purchase item uses the same needsPurchase condition as the hint in AccountBar.
            if (vm.needsPurchase) {
                Item("购买套餐") { onExpandChange(false); vm.openPurchase() }
            }
            // Every item closes the menu before its action, so the menu is not left open behind a
            // dialog or page it starts.
            Item("下载设置") { onExpandChange(false); onOpenSettings() }
            Item("检查更新") { onExpandChange(false); vm.openUpdate() }
            Item("打开网站") { onExpandChange(false); openUrl(ApiClient.siteUrl()) }
            Item("退出登录") { onExpandChange(false); vm.signOut() }
        }
    }
}

/**
 * The label has a fixed 76dp width so values line up in one column; dim only changes the value
 * colour.
 */
@Composable
private fun InfoRow(label: String, value: String, dim: Boolean = false) {
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = Ink.textDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(76.dp))
        Text(value, color = if (dim) Ink.textDim else Ink.text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Wraps DropdownMenuItem so every menu entry uses the same text colour and style.
 */
@Composable
private fun Item(text: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(text, color = Ink.text, style = MaterialTheme.typography.bodyMedium) }, onClick = onClick)
}
