/*
 * Checks a server for a newer app version, stores the APK under the app's external files
 * directory, and hands it to ApkInstaller only after verification. check throttles requests
 * through lastCheckAt and publishes the result on the available StateFlow. downloadAndInstall and
 * resumeInstall derive the same path from destination, so a file downloaded earlier can be
 * installed later. Both paths go through verifyOrThrow, which checks the SHA-256 digest and the
 * signing certificates and deletes the file on any mismatch.
 */
package net.obtatix.client.update

import android.app.Application
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import net.obtatix.client.data.ApiClient
import net.obtatix.client.data.VersionInfo
import net.obtatix.client.download.DownloadEngine
import net.obtatix.client.download.downloadToFile

/**
 * 应用自更新。
 *  - check：查询服务器最新版本（节流 6 小时；force 可绕过）
 *  - downloadAndInstall：下载（或复用已校验的文件）并安装
 *  - resumeInstall：校验既有文件并安装
 *  - canInstallPackages：判断是否允许安装未知应用
 */
class UpdateChecker(
    private val app: Application,
    private val api: ApiClient,
    private val engine: DownloadEngine,
) {
    /**
     * Holds the last result of check, and stays null until a check has returned.
     */
    private val _available = MutableStateFlow<VersionInfo?>(null)
    /** 当前可用的新版本（无更新时为 null）。 */
    val available: StateFlow<VersionInfo?> = _available.asStateFlow()

    private var lastCheckAt = 0L

    /**
     * 检查更新。非 force 时 6 小时内重复调用直接返回缓存结果；
     * force 绕过节流，总是发起真实请求。
     */
    suspend fun check(force: Boolean = false): VersionInfo? {
        val now = System.currentTimeMillis()
        // The lastCheckAt > 0 test makes the first call always hit the server. A non-forced call
        // two hours after a check returns the cached value, even if that value is null.
        if (!force && lastCheckAt > 0 && now - lastCheckAt < INTERVAL_MS) return _available.value
        // The timestamp is set before the request, so a request that throws still starts a new
        // six-hour window.
        lastCheckAt = now
        // A null versionName falls back to "1.0.0".
        val info = api.version(app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "1.0.0")
        _available.value = info
        return info
    }

    /**
     * 下载并安装新版本。
     * - 先校验已有 APK：校验通过则直接安装。
     * - 否则删除旧文件，重新下载后校验；校验失败删文件并抛错。
     */
    suspend fun downloadAndInstall(info: VersionInfo, onProgress: (Float) -> Unit): ApkInstallResult {
        val dest = destination(info)
        if (dest.isFile && isVerified(info, dest)) {
            onProgress(1f)
        } else {
            // After a failed isVerified call the file is already gone, because verifyOrThrow
            // deletes it. In that case delete simply returns false.
            dest.delete()
            engine.downloadToFile(dest, info.downloadurl, onProgress)
            verifyOrThrow(info, dest)
        }
        return ApkInstaller.install(app, dest)
    }

    /**
     * 校验并安装本地已下载的 APK。
     * 文件不存在或校验失败时抛 IOException，不安装。
     */
    suspend fun resumeInstall(info: VersionInfo): ApkInstallResult {
        val dest = destination(info)
        if (!dest.isFile) throw IOException("已下载的 APK 不存在，请重新开始更新")
        verifyOrThrow(info, dest)
        return ApkInstaller.install(app, dest)
    }

    /** 是否已允许安装未知应用。 */
    fun canInstallPackages(): Boolean = ApkInstaller.canInstallPackages(app)

    // —— 私有实现 ——

    /** APK 落盘路径：externalFilesDir/update/ObtaTix-<version>.apk。 */
    private fun destination(info: VersionInfo): File {
        val external = app.getExternalFilesDir(null) ?: throw IOException("无法访问应用更新目录")
        val dir = File(external, "update")
        dir.mkdirs()
        // safeVersion keeps only letters, digits, '.', '-' and '_'. For example, "1.2/3" becomes
        // "1.23", and an empty result becomes "new".
        return File(dir, "ObtaTix-${safeVersion(info.newversion)}.apk")
    }

    /** 完整性通过（sha256 + 签名）返回 true，供判断已有文件是否可直接重装。 */
    private suspend fun isVerified(info: VersionInfo, apk: File): Boolean =
        runCatching { verifyOrThrow(info, apk) }.isSuccess

    /**
     * 校验已下载 APK：sha256（服务器提供时）与签名证书一致。任一不符即删文件并抛 IOException。
     */
    private suspend fun verifyOrThrow(info: VersionInfo, dest: File) = withContext(Dispatchers.IO) {
        val expected = info.sha256.lowercase()
        // An empty server digest skips the hash check. The signature check below runs in every
        // case.
        if (expected.isNotEmpty() && sha256Of(dest) != expected) {
            dest.delete()
            throw IOException("安装包摘要不匹配，已删除")
        }
        if (!ApkInstaller.certsMatch(app, dest)) {
            dest.delete()
            throw IOException("安装包签名与当前应用不一致，已删除")
        }
    }

    /** 流式计算文件 sha256（不整文件入内存）。 */
    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // The loop ends when read returns -1 at the end of the stream.
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters that match the
        // lowercased expected value.
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

    /** 版本号净化（防非法文件名，如含 '/'），仅保留常见版本字符。 */
    private fun safeVersion(version: String): String =
        version.filter { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }
            .ifEmpty { "new" }

    /**
     * INTERVAL_MS equals 21,600,000 ms.
     */
    companion object {
        /** 版本检查节流间隔（毫秒）：6 小时。 */
        const val INTERVAL_MS = 6L * 3600L * 1000L
    }
}
