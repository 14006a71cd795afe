/*
 * Holds the app's screen state as Compose snapshot state and turns user actions into calls on the
 * API client, token store, settings store, storage-access helper, download engine and updater
 * taken from the application object. A pasted link is parsed locally, submitted as a server task
 * and polled until it ends. A finished task either queues one file in the engine or opens a picker
 * whose selection is later handed to the engine. Engine flows are collected in init and mirrored
 * into the downloads list and prompt flags, so the engine owns the items and this class copies
 * them. Polling runs only while foreground is true, so onBackground and onForeground must be
 * called as the screen leaves and returns.
 */
package net.obtatix.client.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.obtatix.client.ObtaTixApp
import net.obtatix.client.data.ApiClient
import net.obtatix.client.data.ApiException
import net.obtatix.client.data.DownloadItem
import net.obtatix.client.data.DownloadState
import net.obtatix.client.data.FileEntry
import net.obtatix.client.data.Fmt
import net.obtatix.client.data.NetworkErrors
import net.obtatix.client.data.PackageOffer
import net.obtatix.client.data.PayOrder
import net.obtatix.client.data.PollData
import net.obtatix.client.data.Profile
import net.obtatix.client.data.QrcodeData
import net.obtatix.client.data.QuotaState
import net.obtatix.client.data.Settings
import net.obtatix.client.data.ShareFileType
import net.obtatix.client.data.TaskStatus
import net.obtatix.client.data.TransferProgress
import net.obtatix.client.data.TransferState
import net.obtatix.client.data.UnauthorizedException
import net.obtatix.client.data.VersionInfo
import net.obtatix.client.data.WechatAuth
import net.obtatix.client.update.ApkInstallResult
import net.obtatix.client.update.UpdateChecker

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException at construction unless the application object is an
     * ObtaTixApp.
     */
    private val app = application as ObtaTixApp
    private val api = app.api
    private val tokens = app.tokens
    private val settingsStore = app.settingsStore
    private val saf = app.saf
    private val engine = app.engine
    private val updater = app.updater

    // ---- 持久状态 ----
    private var profileState by mutableStateOf(Profile())
    /**
     * Every assignment, even a copy with new userinfo, goes through loadAvatar, which returns
     * early when the avatar URL is unchanged, so repeated profile refreshes do not refetch the
     * image.
     */
    var profile: Profile
        get() = profileState
        private set(value) {
            profileState = value
            loadAvatar(value.userinfo.avatar)
        }
    /**
     * Loaded synchronously from the store at construction; later writes go through updateSettings,
     * which also saves and notifies the engine.
     */
    var settings by mutableStateOf(settingsStore.load()); private set
    /**
     * Mirror of engine.items, cleared and refilled on every emission.
     */
    val downloads = mutableStateListOf<DownloadItem>()

    // ---- 屏级瞬时状态 ----
    var transfer by mutableStateOf(TransferState()); private set
    var pasteText by mutableStateOf(""); private set
    var serviceNotice by mutableStateOf(""); private set   // 1008
    /**
     * Null keeps the picker closed; onTransferDone sets a list for folder shares and dismissPicker
     * resets it.
     */
    var pickerFiles by mutableStateOf<List<FileEntry>?>(null); private set
    var pickerTruncated by mutableStateOf(false); private set
    var cellularPrompt by mutableStateOf(false); private set
    var showUpdate by mutableStateOf(false); private set
    var pendingUpdate by mutableStateOf<VersionInfo?>(null); private set
    var updatePercent by mutableStateOf(0f); private set
    /**
     * startUpdate and resumeUpdateInstall move this forward; onForeground resets the installing
     * and awaiting_permission stages.
     */
    var updateStage by mutableStateOf("")    // "" / downloading / verifying / installing / awaiting_permission
    private set
    var updateError by mutableStateOf(""); private set
    var signedIn by mutableStateOf(false); private set
    var loginOpen by mutableStateOf(false); private set
    var purchaseOpen by mutableStateOf(false); private set
    /**
     * Publicly settable; the UI clears it through consumeToast after showing it.
     */
    var toast by mutableStateOf<String?>(null)
    /**
     * Clipboard text that matched LINK_RE and differed from the current paste; accepted or
     * dismissed by the two methods below onClipboardSeen.
     */
    var clipboardOffer by mutableStateOf<String?>(null); private set

    // 链接解析预览（粘贴后本地识别）
    var parsedLink by mutableStateOf(""); private set
    var parsedPwd by mutableStateOf(""); private set

    var needDirectory by mutableStateOf(false); private set
    var waitingForWifi by mutableStateOf(false); private set

    // 是否在前台（决定是否轮询）
    private var foreground = true

    /**
     * Set only after a single file is queued; the UI resets it through consumeOpenDownloads so it
     * navigates once per finished task.
     */
    var openDownloads by mutableStateOf(false); private set
    fun consumeOpenDownloads() { openDownloads = false }

    // ---- 派生 ----
    val activeCount: Int get() = downloads.count { it.state == DownloadState.Running || it.state == DownloadState.Refreshing }
    /**
     * Sums speed over every item, whatever its state.
     */
    val totalRate: Double get() = downloads.sumOf { it.speed }
    val totalRateText: String get() = Fmt.rate(totalRate)
    /**
     * Shown only when signed in, for a service notice or any quota state other than Ok.
     */
    val hasBanner: Boolean get() = signedIn && (serviceNotice.isNotEmpty() || profile.quota != QuotaState.Ok)
    /**
     * The notice wins over quota: with a notice set and quota NoQuota, the notice text shows and
     * bannerAction below is empty, so no button appears.
     */
    val bannerText: String get() = when {
        serviceNotice.isNotEmpty() -> serviceNotice
        profile.quota == QuotaState.NotBound -> "账号状态异常，请重新登录"
        profile.quota == QuotaState.NoPackage -> "套餐未购买或已到期，续费后继续使用"
        profile.quota == QuotaState.NoQuota -> "剩余下载次数已用完"
        else -> ""
    }
    val bannerAction: String get() = when {
        serviceNotice.isNotEmpty() -> ""
        profile.quota == QuotaState.NotBound -> "重新登录"
        profile.quota == QuotaState.NoPackage -> "去购买套餐"
        profile.quota == QuotaState.NoQuota -> "去购买次数"
        else -> ""
    }
    /**
     * NotBound is left out because that banner asks for a new login, not a purchase.
     */
    val needsPurchase: Boolean get() = signedIn && (profile.quota == QuotaState.NoPackage || profile.quota == QuotaState.NoQuota)
    /**
     * Falls back to the site address when the account is NotBound or the profile has no web URL.
     */
    val bannerUrl: String get() = when {
        profile.quota == QuotaState.NotBound -> ApiClient.siteUrl()
        profile.webUrl.isBlank() -> ApiClient.siteUrl()
        else -> profile.webUrl
    }
    /**
     * Signed-out users pass so submit can open login; signed-in users need quota Ok, so NoQuota
     * gives false.
     */
    val canSubmit: Boolean get() = !transfer.running && pasteText.isNotBlank() &&
            (!signedIn || profile.quota == QuotaState.Ok)

    var avatarPng: ByteArray? by mutableStateOf(null); private set
    /**
     * Last URL handed to loadAvatar, compared there to skip duplicate fetches.
     */
    private var avatarUrl = ""

    /**
     * Kotlin runs initializers and init blocks in declaration order, so properties declared below
     * this block, such as submitJob, pollJob and wechatAvailable, are not yet initialized while it
     * runs.
     */
    init {
        refreshSystemFlags()
        // 已有目录授权但未记录目录名时补上
        if (saf.getTreeUri() != null && settings.downloadDir.isBlank()) {
            updateSettings { it.copy(downloadDir = saf.displayName()) }
        }
        // 冷启动：自动登录与更新检查
        viewModelScope.launch { boot() }
        // 引擎事件转发
        viewModelScope.launch { engine.items.collect { list ->
            downloads.clear(); downloads.addAll(list)
        } }
        viewModelScope.launch { engine.cellularPrompt.collect { cellularPrompt = it } }
        viewModelScope.launch { engine.needDirectory.collect { needDirectory = it } }
        viewModelScope.launch { engine.waitingForWifi.collect { waitingForWifi = it } }
        // 每 6 小时静默检查一次更新
        viewModelScope.launch {
            while (isActive) {
                delay(UpdateChecker.INTERVAL_MS)
                if (settings.autoCheckUpdate && signedIn) checkUpdate(silent = true)
            }
        }
    }

    // ============================================================
    // 生命周期
    // ============================================================
    fun onForeground() {
        // Must be set before startPoll below, because the poll loop exits as soon as foreground is
        // false.
        foreground = true
        refreshSystemFlags()
        // 兑换暂存的微信授权码
        redeemWechat()
        // 回前台时补上可能因权限中断的更新安装
        if (updateStage == "awaiting_permission") {
            // Install resumes only when an update is pending and the system now allows package
            // installs; otherwise the stage is cleared with an error.
            val pv = pendingUpdate
            if (pv != null && updater.canInstallPackages()) viewModelScope.launch { resumeUpdateInstall(pv) }
            else {
                updateStage = ""
                updateError = "未授予安装 APK 的权限，请重新点击「开始更新」后允许"
            }
        } else if (updateStage == "installing") {
            updateStage = ""
            updateError = "安装未完成；如已取消系统安装，请重新点击「开始更新」"
        }
        // Profile refresh failures are ignored.
        if (signedIn) viewModelScope.launch { runCatching { profile = api.profile() } }
        // startPoll cancels any earlier job and restarts its timer, so returning to the foreground
        // resumes a task left running.
        if (transfer.running && transfer.taskId > 0) startPoll(transfer.taskId)
    }
    /**
     * Leaves transfer untouched, so a running task is picked up again by onForeground.
     */
    fun onBackground() { foreground = false; pollJob?.cancel() }

    fun onClipboardSeen(text: String?) {
        // Blank text, text without a share link, or the link already pasted raises no offer.
        if (text.isNullOrBlank()) return
        if (LINK_RE.containsMatchIn(text) && text != pasteText) clipboardOffer = text
    }
    fun acceptClipboard() { clipboardOffer?.let { onPaste(it) }; clipboardOffer = null }
    fun dismissClipboard() { clipboardOffer = null }

    fun openLogin() { loginOpen = true }
    fun dismissLogin() { loginOpen = false }

    // ============================================================
    // 套餐购买
    // ============================================================
    fun openPurchase() { purchaseOpen = true }
    fun dismissPurchase() { purchaseOpen = false }

    /**
     * These wrappers pass API exceptions straight to the caller.
     */
    suspend fun listPackages(): List<PackageOffer> = api.packages()
    suspend fun buyPackage(packageId: Int, payChannel: String = "native"): PayOrder =
        api.buyPackage(packageId, payChannel)
    suspend fun claimPackage(packageId: Int) { api.claimPackage(packageId) }
    /**
     * Returns only the status string of the payment order.
     */
    suspend fun pollPay(outTradeNo: String): String = api.payStatus(outTradeNo).status

    /**
     * Closes the purchase sheet and refreshes the profile so quota and banner reflect the
     * purchase.
     */
    fun onPurchasePaid(message: String = "支付成功，权益已到账") {
        purchaseOpen = false
        toast = message
        viewModelScope.launch { runCatching { profile = api.profile() } }
    }

    // ============================================================
    // 登录
    // ============================================================

    private fun loadAvatar(url: String) {
        // avatarUrl is recorded before fetching, so a failed fetch leaves avatarPng null and the
        // same URL is not tried again.
        if (url == avatarUrl) return                      // 同 URL 不重拉
        avatarUrl = url
        if (url.isBlank()) { avatarPng = null; return }
        viewModelScope.launch { avatarPng = runCatching { api.avatarImage(url) }.getOrNull() }
    }

    suspend fun fetchQr(): QrcodeData = api.qrcode()
    suspend fun fetchQrImage(url: String): ByteArray = api.qrcodeImage(url)

    /**
     * Returns the raw status for the login UI; only "confirmed" stores the token and merges
     * userinfo, and a confirmed answer without a token throws ApiException with code 0. Closing
     * the dialog is left to completeSignIn.
     */
    suspend fun pollQr(code: String): String {
        val r = api.poll(code)
        if (r.status == "confirmed") {
            val t = r.token ?: ""
            if (t.isNotEmpty()) {
                tokens.save(t)
                signedIn = true
                r.userinfo?.let { profile = profile.copy(userinfo = it) }
            } else throw ApiException(0, "未返回 token")
        }
        return r.status
    }
    /**
     * The profile refresh finishes before submit runs in the same coroutine, so canSubmit sees the
     * fresh quota; a paste that triggered login is submitted without a second tap.
     */
    fun completeSignIn() {
        loginOpen = false; signedIn = true
        viewModelScope.launch {
            runCatching { profile = api.profile() }
            if (pasteText.isNotBlank()) submit()
        }
    }

    // ============================================================
    // 微信登录 — SDK 拉起授权 → code+wxCode 换取登录态
    // ============================================================
    var wechatAvailable by mutableStateOf(true); private set
    var wechatBusy by mutableStateOf(false); private set

    /** 拉起微信授权登录，失败时提示。 */
    suspend fun wechatSignIn(): Boolean {
        // Busy covers only the first request; it is cleared before the SDK opens, and finally
        // clears it on every exit.
        wechatBusy = true
        try {
            // Each runCatching rethrows CancellationException so scope cancellation is not turned
            // into a toast.
            val we = runCatching { api.wechat() }.getOrElse {
                if (it is CancellationException) throw it
                toast = NetworkErrors.human(it)
                return false
            }
            wechatBusy = false
            // The SDK returns its own code, which is exchanged below together with the server code
            // for a token.
            val wxCode = try {
                WechatAuth.authorize(app, we.appid, we.code)
            } catch (e: WechatAuth.Failure) {
                if (e.silent) return false          // 用户取消：不弹任何提示
                wechatAvailable = WechatAuth.isInstalled(app, we.appid)
                toast = e.message ?: ""
                return false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast = NetworkErrors.human(e)
                return false
            }
            val poll = runCatching { api.wechatCode(we.code, wxCode) }.getOrElse {
                if (it is CancellationException) throw it
                toast = NetworkErrors.human(it)
                return false
            }
            // Returns true only when a token was stored.
            if (!applyWechatToken(poll)) {
                toast = "微信登录未完成，请重试"
                return false
            }
            return true
        } finally {
            wechatBusy = false
        }
    }

    /**
     * Same acceptance rule as pollQr, status "confirmed" and a non-empty token, but reports
     * failure by returning false instead of throwing.
     */
    private fun applyWechatToken(resp: PollData): Boolean {
        val t = resp.token ?: ""
        if (resp.status == "confirmed" && t.isNotEmpty()) {
            tokens.save(t); signedIn = true
            resp.userinfo?.let { profile = profile.copy(userinfo = it) }
            return true
        }
        return false
    }

    /** 兑换暂存的微信授权码。 */
    fun redeemWechat() {
        // The stashed pair is used as (server code, SDK code), matching the order passed to
        // wechatCode in wechatSignIn; runs from onForeground, so an authorization finished while
        // the app was away is redeemed on return.
        val s = WechatAuth.takeStashed(getApplication<Application>()) ?: return
        viewModelScope.launch {
            runCatching { api.wechatCode(s.first, s.second) }
                .onSuccess { if (applyWechatToken(it)) completeSignIn() else toast = "微信登录未完成，请重试" }
                .onFailure { if (it is CancellationException) throw it
                    toast = NetworkErrors.human(it) }
        }
    }

    // ============================================================
    // 提交
    // ============================================================
    fun onPaste(text: String) {
        pasteText = text
        // Keeps only the first matching share link, or empty when none matches.
        parsedLink = LINK_RE.find(text)?.value ?: ""
        // PWD_RE needs a label and optional colon, so "提取码: ab12" gives "ab12"; a query like
        // "?pwd=ab12" fails it because of the "=", and the second regex catches that form.
        parsedPwd = (PWD_RE.find(text)?.groupValues?.getOrNull(1)
            ?: Regex("pwd=([A-Za-z0-9]{4})", RegexOption.IGNORE_CASE).find(text)?.groupValues?.getOrNull(1)
            ?: "")
    }

    fun submit() {
        // A submit still waiting for its answer counts as running, so a double tap creates one task.
        if (transfer.running || submitJob?.isActive == true || pasteText.isBlank()) return
        // Login completion calls submit again through completeSignIn.
        if (!signedIn) { loginOpen = true; return }
        if (!canSubmit) return
        // Clears an older notice so it does not outlive the new attempt.
        serviceNotice = ""
        submitJob = viewModelScope.launch { doSubmit() }
    }

    private var submitJob: Job? = null
    /**
     * Task id of the last successful submit, used by addDownloads for picker selections.
     */
    private var lastTaskId = 0
    private var pollJob: Job? = null

    /**
     * On success the transfer shows the first progress step, polling starts, and the profile
     * refreshes in a separate coroutine; an expired login signs out and opens login, server
     * business errors go to handleBiz, and anything else becomes an error message.
     */
    private suspend fun doSubmit() {
        try {
            val resp = api.submitTask(pasteText)
            lastTaskId = resp.taskId
            transfer = TransferState(running = true, percent = 0f,
                message = TransferProgress.steps.first(),
                taskId = resp.taskId, channel = resp.channel)
            startPoll(resp.taskId)
            viewModelScope.launch { runCatching { profile = api.profile() } }
        } catch (e: UnauthorizedException) {
            signedIn = false; loginOpen = true
        } catch (e: ApiException) { handleBiz(e) }
        catch (e: Exception) { transfer = TransferState(error = NetworkErrors.human(e)) }
    }

    /**
     * The server message is set first; codes 1002, 1003 and 1008 then reset the transfer, 1001
     * keeps the error, and each of 1001, 1002 and 1003 refreshes the profile so the banner can
     * show the quota state. Any other code keeps the error only.
     */
    private fun handleBiz(e: ApiException) {
        transfer = TransferState(error = e.message)
        when (e.code) {
            1001 -> viewModelScope.launch { runCatching { profile = api.profile() } }
            1002, 1003 -> {
                transfer = TransferState()
                viewModelScope.launch { runCatching { profile = api.profile() } }
            }
            1008 -> { serviceNotice = "服务器当前不可受理，请稍后重试。本次不会扣除下载次数。"; transfer = TransferState() }
        }
    }

    /**
     * Progress percent and the timeout are both measured from this call's t0, so every restart,
     * including the one from onForeground, begins the time-based progress curve and timeout again.
     */
    private fun startPoll(taskId: Int) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            val t0 = System.currentTimeMillis()
            // Counts consecutive failures; any successful status call resets it, so only failures
            // in a row end polling.
            var fails = 0
            var first = true
            while (isActive && foreground) {
                // 首次立即查询，之后每 2 秒一次
                if (!first) delay(TransferProgress.POLL_MS)
                first = false
                val elapsed = (System.currentTimeMillis() - t0) / 1000.0
                // 硬超时 20 分钟
                if (System.currentTimeMillis() - t0 > TransferProgress.TIMEOUT_MS) {
                    transfer = TransferState(error = "任务处理超时，可稍后重新查询。服务端有定时任务兜底，次数会自动回吐。")
                    return@launch
                }
                try {
                    val st = api.status(taskId); fails = 0
                    if (st.status == TaskStatus.FAILED) {
                        // Message priority is downloadError, then msg, then a default text.
                        val msg = st.downloadError.ifBlank { st.msg.ifBlank { "转存失败" } }
                        transfer = TransferState(error = msg, taskId = taskId, status = st.status,
                            downloadError = st.downloadError)
                        return@launch
                    }
                    if (st.status == TaskStatus.DONE) {
                        // copy keeps taskId and channel from earlier polls.
                        transfer = transfer.copy(running = false, percent = 100f,
                            message = TransferProgress.steps.last(),
                            status = st.status, msg = st.msg, shareUrl = st.shareUrl,
                            fileNames = st.fileNames, expireTime = st.expireTime,
                            expired = st.expired, fileType = ShareFileType.fromInt(st.fileType),
                            downloadError = st.downloadError)
                        // Runs inside the poll coroutine, so cancelling pollJob also cancels the
                        // download or file-list fetch.
                        onTransferDone(taskId, st.fileType, st.downloadError, st.msg)
                        return@launch
                    }
                    // Progress comes from elapsed time, not from the server; the server status and
                    // message only annotate it.
                    val p = TransferProgress.percent(elapsed)
                    transfer = transfer.copy(percent = p,
                        message = TransferProgress.message(p), status = st.status,
                        channel = st.channel, msg = st.msg.ifBlank { TransferProgress.message(p) })
                } catch (e: UnauthorizedException) {
                    // An expired login ends polling, marks the user signed out and opens login.
                    signedIn = false; loginOpen = true
                    transfer = TransferState(error = "登录已过期，请重新扫码")
                    return@launch
                } catch (e: ApiException) {
                    if (e.code == 1004) {
                        // 1004：立即停止轮询
                        transfer = TransferState(error = e.message)
                        return@launch
                    }
                    // Business errors other than 1004 count as failures just like network errors.
                    fails++
                    if (fails >= TransferProgress.MAX_HTTP_FAILS) {
                        transfer = TransferState(error = e.message.ifBlank { "网络异常，请稍后重试" })
                        return@launch
                    }
                } catch (e: Exception) {
                    fails++; if (fails >= TransferProgress.MAX_HTTP_FAILS) {
                        transfer = TransferState(error = NetworkErrors.human(e))
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Profile refresh failures are ignored; clearing pasteText makes canSubmit false until a new
     * paste.
     */
    private suspend fun onTransferDone(taskId: Int, fileType: Int, downloadError: String, msg: String) {
        // 刷新 profile（额度/次数），失败忽略
        runCatching { profile = api.profile() }
        // 清空输入与解析预览
        pasteText = ""; parsedLink = ""; parsedPwd = ""
        try {
            when (ShareFileType.fromInt(fileType)) {
                ShareFileType.SingleFile -> {
                    // Queues a single entry with empty path and zero size, named by the first file
                    // name or "download", then asks the UI to open the downloads screen.
                    val dl = api.download(taskId)
                    val fn = transfer.fileNames.firstOrNull() ?: "download"
                    engine.enqueue(taskId, FileEntry(path = "", name = fn, size = 0L), dl)
                    openDownloads = true
                }
                ShareFileType.Folder -> {
                    // Opens the picker; the user's selection returns through addDownloads.
                    val fs = api.files(taskId)
                    pickerTruncated = fs.truncated
                    pickerFiles = fs.files
                }
                ShareFileType.Unknown -> transfer = transfer.copy(running = false,
                    error = downloadError.ifBlank { msg.ifBlank { "无法识别文件类型，不能下载" } })
            }
        } catch (e: UnauthorizedException) {
            // An expired login marks the user signed out and opens login; the transfer keeps the
            // values from the poll.
            signedIn = false; loginOpen = true
        } catch (e: ApiException) { transfer = transfer.copy(running = false, error = e.message) }
        catch (e: Exception) {
            // Cancelled by onBackground: the transfer stays running, so onForeground polls again and fetches it then.
            if (e is CancellationException) { if (!foreground) transfer = transfer.copy(running = true); throw e }
            transfer = transfer.copy(running = false, error = NetworkErrors.human(e))
        }
    }

    /**
     * Only stops local polling and resets the state; no API call is made here.
     */
    fun cancelTransfer() {
        pollJob?.cancel()
        transfer = TransferState()
    }
    // ============================================================
    // 选文件 / 仲裁
    // ============================================================
    fun addDownloads(files: List<FileEntry>) {
        // The task id is read now, before launching, so a later submit cannot change which task
        // these files belong to.
        val tk = lastTaskId
        viewModelScope.launch { engine.addAll(files, tk) }
    }
    fun dismissPicker() { pickerFiles = null; pickerTruncated = false }
    /**
     * Both answers are passed on to the engine; cellularPrompt updates through its collected flow.
     */
    fun confirmCellular() { engine.confirmCellular() }
    fun dismissCellularPrompt() { engine.denyCellular() }

    // ============================================================
    // 应用更新
    // ============================================================
    fun openUpdate() { viewModelScope.launch { checkUpdate(silent = false) } }
    fun dismissUpdate() {
        // 强更不可关闭
        if (pendingUpdate?.enforce == 1) return
        // Clears stage and error so reopening starts from the idle view.
        showUpdate = false; updateStage = ""; updateError = ""
    }

    fun startUpdate() {
        val v = pendingUpdate ?: return
        viewModelScope.launch {
            updateError = ""; updatePercent = 0f; updateStage = "downloading"
            try {
                // The callback reports a fraction, so 0.42 shows as 42; at 1 the stage becomes
                // verifying until the installer result arrives. PermissionRequested leaves
                // awaiting_permission for onForeground to pick up.
                when (updater.downloadAndInstall(v) { p -> updatePercent = p * 100f; if (p >= 1f) updateStage = "verifying" }) {
                    ApkInstallResult.Started -> updateStage = "installing"
                    ApkInstallResult.PermissionRequested -> updateStage = "awaiting_permission"
                }
            } catch (e: Exception) {
                // Any failure returns to the idle stage with the exception message.
                updateStage = ""; updateError = e.message ?: "更新失败"
            }
        }
    }

    /** 授权从设置返回后的续装 = 「开始更新」的安装段。 */
    private suspend fun resumeUpdateInstall(info: VersionInfo) {
        // Percent starts at 100 because the package was already downloaded before permission was
        // requested.
        updateError = ""; updatePercent = 100f; updateStage = "verifying"
        try {
            when (updater.resumeInstall(info)) {
                ApkInstallResult.Started -> updateStage = "installing"
                ApkInstallResult.PermissionRequested -> updateStage = "awaiting_permission"
            }
        } catch (e: Exception) {
            updateStage = ""; updateError = e.message ?: "更新失败"
        }
    }

    // ============================================================
    // 下载项动作
    // ============================================================
    fun togglePause(item: DownloadItem) = engine.togglePause(item.id)
    fun retry(item: DownloadItem) = engine.retry(item.id)
    /**
     * Edits only the local mirror; the item may already be gone, in which case nothing happens.
     */
    fun toggleExpand(item: DownloadItem) {
        val i = downloads.indexOfFirst { it.id == item.id }
        if (i >= 0) downloads[i] = downloads[i].copy(expanded = !downloads[i].expanded)
    }
    fun remove(item: DownloadItem) = engine.remove(item.id)
    fun pauseAll() = engine.pauseAll()
    fun resumeAll() = engine.resumeAll()
    fun clearCompleted() = engine.clearCompleted()

    // ============================================================
    // 设置
    // ============================================================
    fun updateSettings(block: (Settings) -> Settings) {
        settings = block(settings)
        settingsStore.save(settings)
        if (settings.useAppPrivateDir) engine.clearNeedDirectory()
        engine.onSettingsChanged()
    }

    fun dismissNeedDirectory() = engine.clearNeedDirectory()

    /**
     * The grant is persisted before the display name is read, and choosing a tree turns the
     * private-directory option off.
     */
    fun onTreePicked(uri: Uri) {
        try {
            saf.persist(uri)
            engine.clearNeedDirectory()
            val name = saf.displayName()
            updateSettings { it.copy(downloadDir = name, useAppPrivateDir = false) }
        } catch (_: SecurityException) {
            // 授权失败：清除目录授权并提示
            saf.clear()
            toast = "无法保存目录授权，请换一个文件管理器再试"
        }
    }

    fun refreshSystemFlags() {
        // The notification permission exists only from API 33; older releases count as granted.
        val notify = if (Build.VERSION.SDK_INT >= 33)
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED else true
        val pm = app.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not exempt.
        val batteryOk = pm?.isIgnoringBatteryOptimizations(app.packageName) == true
        // Goes through updateSettings, so every call saves settings and notifies the engine even
        // when nothing changed.
        updateSettings { it.copy(notificationsGranted = notify, ignoreBatteryOptimization = batteryOk) }
    }

    fun consumeToast() { toast = null }

    // ============================================================
    // 自动登录 + 应用更新检查
    // ============================================================
    private suspend fun boot() {
        // Without a stored token the user stays signed out and only the update check runs.
        if (!tokens.hasToken()) { signedIn = false; if (settings.autoCheckUpdate) checkUpdate(silent = true); return }
        try {
            val check = api.tokenCheck()
            // Refreshes when the store asks or the remaining lifetime is under seven days:
            // expiresIn 3600 refreshes, while 0 or 604800 does not.
            if (tokens.needsRefresh() || check.expiresIn in 1..(7 * 24 * 3600 - 1)) {
                val refreshed = api.tokenRefresh()
                tokens.save(refreshed.token, refreshed.expiresIn)
            }
            signedIn = true
            profile = api.profile()
        } catch (e: UnauthorizedException) {
            // Only an explicit unauthorized answer drops the token.
            tokens.clear(); signedIn = false
        } catch (e: Exception) {
            // 网络等其它错误：按本地 token 保持登录态
            signedIn = tokens.hasToken()
        }
        // Unlike the periodic loop, this startup check does not require a signed-in user.
        if (settings.autoCheckUpdate) checkUpdate(silent = true)
    }

    fun signOut() {
        // Logout is attempted first and its failure ignored; local state is cleared regardless.
        viewModelScope.launch {
            runCatching { api.logout() }
            pollJob?.cancel()
            tokens.clear(); signedIn = false; serviceNotice = ""
            transfer = TransferState(); profile = Profile(); purchaseOpen = false
            // Iterates a copy because the init collector rewrites downloads as the engine removes
            // items.
            downloads.toList().forEach { engine.remove(it.id) }
        }
    }

    /**
     * A null result means no newer version; silent checks swallow errors and never toast.
     */
    private suspend fun checkUpdate(silent: Boolean) {
        try {
            val v = updater.check(!silent)
            if (v == null) { if (!silent) toast = "已是最新版本"; return }
            pendingUpdate = v; showUpdate = true
        } catch (e: Exception) { if (!silent) toast = NetworkErrors.human(e) }
    }

    private companion object {
        /**
         * Case-insensitive match for two share-link hosts; the first also accepts the
         * share/init?surl= form alongside the short /s/ path.
         */
        val LINK_RE = Regex(
            "https?://pan\\.baidu\\.com/(?:s/[A-Za-z0-9_\\-]+|share/init\\?surl=[A-Za-z0-9_\\-]+)|" +
            "https?://pan\\.quark\\.cn/s/[A-Za-z0-9]+", RegexOption.IGNORE_CASE)
        /**
         * Group 1 is the 4-character code after a label, with optional half- or full-width colon
         * and spaces.
         */
        val PWD_RE = Regex("(?:提取码|密码|pwd)\\s*[:：]?\\s*([A-Za-z0-9]{4})", RegexOption.IGNORE_CASE)
    }
}
