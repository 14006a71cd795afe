/*
 * Turns a WeChat OpenSDK login into a suspend call that returns an authorization code. authorize
 * registers the SDK, stores one pending CompletableDeferred with its expected state, and sends the
 * auth request. The redirect Intent goes through handleIntent, and the SDK response passed to
 * deliver completes or fails that deferred. A success response that no pending request claims is
 * saved to SharedPreferences and can be read once through takeStashed. Every api call saves the
 * AppID in memory and in preferences, so handleIntent can still find it after the process
 * restarts.
 */
package net.obtatix.client.data

import android.content.Context
import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.CompletableDeferred

/**
 * 微信原生登录：
 *  1. IWXAPI.sendReq 拉起微信授权
 *  2. 微信回跳后经 [handleIntent] 处理，回调里用 [deliver] 把 (code, state) 抛进 [pending]
 *  3. suspend 调用方拿到授权码 code
 *
 * 用 CompletableDeferred 保证同一时刻最多一份待决授权。
 * AppID 由调用方传入，运行时注册 SDK。
 */
object WechatAuth {
    /**
     * silent is set to true only by supersede, when a newer authorize call cancels an older one.
     */
    class Failure(message: String, val silent: Boolean = false) : Exception(message)

    private var pending: CompletableDeferred<String>? = null
    /**
     * When this is empty, deliver accepts a response with any state as long as a deferred is
     * pending.
     */
    private var pendingState: String = ""
    private var lastAppId: String = ""

    private const val PREFS = "wechat_auth"
    private const val K_STATE = "state"
    private const val K_CODE = "code"
    private const val K_APPID = "appid"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank AppID returns false without touching the SDK. Otherwise api runs, which also saves
     * the AppID.
     */
    fun isInstalled(context: Context, appId: String): Boolean {
        if (appId.isBlank()) return false
        return api(context, appId).isWXAppInstalled
    }

    /** 拉起微信授权，返回授权码 code。 */
    suspend fun authorize(context: Context, appId: String, state: String): String {
        if (appId.isBlank()) throw Failure("服务端未下发微信 AppID")
        val wechat = api(context, appId)
        if (!wechat.isWXAppInstalled) {
            throw Failure("未安装微信，请改用百度网盘扫码登录")
        }

        // 顶掉之前未决的授权
        supersede()

        // This replaces the deferred that supersede just failed. The old caller's finally block
        // then sees a different pending and leaves this one alone.
        val deferred = CompletableDeferred<String>()
        pending = deferred
        pendingState = state

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        // If sendReq returns false, pending is cleared, so a late response is treated as unclaimed
        // and stashed.
        val launched = wechat.sendReq(req)
        if (!launched) {
            pending = null
            throw Failure("拉起微信失败，请重试")
        }

        return try {
            deferred.await()
        } finally {
            // The identity check stops an older, superseded call from clearing a newer pending
            // request.
            if (pending === deferred) {
                pending = null
                pendingState = ""
            }
        }
    }

    private fun supersede() {
        val was = pending
        if (was != null) {
            was.completeExceptionally(Failure("已取消微信登录", silent = true))
        }
    }

    /** 处理微信回跳；AppID 未知时返回 false。 */
    fun handleIntent(context: Context, intent: Intent, handler: IWXAPIEventHandler): Boolean {
        // The in-memory AppID is used first. Preferences cover the case where the process was
        // restarted before the redirect arrived.
        val appId = lastAppId.ifBlank { prefs(context).getString(K_APPID, "") ?: "" }
        if (appId.isBlank()) return false
        return api(context, appId).handleIntent(intent, handler)
    }

    /**
     * Example: pendingState "abc" and resp.state "xyz" give matched = false. A successful code is
     * then stashed under "xyz" and the pending deferred stays open.
     */
    fun deliver(context: Context, resp: BaseResp) {
        if (resp !is SendAuth.Resp) return
        val deferred = pending
        val state = pendingState
        // 触发本次授权才认领；不匹配的成功 resp 只暂存，不完成当前未决。
        val matched = deferred != null && (
            state.isEmpty() || resp.state == state
        )
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            val code = resp.code ?: ""
            if (code.isEmpty()) {
                if (matched) deferred?.completeExceptionally(Failure("微信未返回授权码，请重试"))
                return
            }
            // 未被认领的 code 暂存，供调用方稍后取回
            val delivered = if (matched) deferred!!.complete(code) else false
            // complete returns false if the deferred was already finished, for example when it was
            // superseded. The code is stashed in that case too.
            if (!delivered) stash(context, resp.state ?: "", code)
        } else {
            // Errors that no pending request claims are dropped, not stashed.
            if (!matched) return
            deferred?.completeExceptionally(
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> Failure("已取消微信登录")
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> Failure("已拒绝微信授权")
                    BaseResp.ErrCode.ERR_BAN -> Failure("微信拒绝了本应用（-6）：AppID 或应用签名与开放平台后台不一致，请联系管理员")
                    else -> Failure("微信登录未完成（错误码 ${resp.errCode}），请重试")
                }
            )
        }
    }

    private fun stash(context: Context, state: String, code: String) {
        // A new stash overwrites any earlier state and code pair.
        if (state.isEmpty() || code.isEmpty()) return
        prefs(context).edit()
            .putString(K_STATE, state)
            .putString(K_CODE, code)
            .apply()
    }

    /** 取出并清除暂存的授权结果；state 由调用方校验。 */
    fun takeStashed(context: Context): Pair<String, String>? {
        val prefs = prefs(context)
        val state = prefs.getString(K_STATE, "") ?: ""
        val code = prefs.getString(K_CODE, "") ?: ""
        if (state.isEmpty() || code.isEmpty()) return null
        // Both keys are removed after reading, so each stashed result is returned at most once.
        prefs.edit().remove(K_STATE).remove(K_CODE).apply()
        return state to code
    }

    private fun api(context: Context, appId: String): IWXAPI {
        lastAppId = appId
        prefs(context).edit().putString(K_APPID, appId).apply()
        // Each call creates and registers a new IWXAPI instance; none is cached.
        return WXAPIFactory.createWXAPI(context.applicationContext, appId, true).also {
            it.registerApp(appId)
        }
    }
}
