/*
 * STAND-IN, not the real backend: a small working server on loopback that answers the ObtaTix
 * client's endpoints (data/ApiService.kt) for runs and tests on this machine. Envelope
 * {code,msg,time,data} with snake_case keys, code 1 = ok, 401 = signed out. Shares are folders of
 * real files under stubs/shares/, served with Range/206, ETag and a hex Content-MD5 through links
 * that expire. The netdisk app's QR scan, WeChat and payment are sign-in and billing services: here
 * they are plain stand-ins; a QR code is scanned and an order is paid only by a stub-only call
 * (markScanned / markPaid, or POST /stub/scan and /stub/paid), so paystatus answers unpaid otherwise.
 */
package net.obtatix.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import net.obtatix.client.data.SITE_URL

class StubServer(val port: Int = 18765, val root: File = File(System.getProperty("obtatix.stubs.dir", "stubs"))) {
    class BizError(val code: Int, message: String) : Exception(message)

    class User(val id: Int, val name: String) {
        var endTime = 0L
        var unlimitedEndTime = 0L
        var downloads = 0
        val claimed = HashSet<Int>()
    }

    data class Pkg(
        val id: Int = 0, val name: String = "", val price: String = "", val downloadNumber: Int = 0,
        val day: Int = 0, val unlimited: Boolean = false, val isFree: Boolean = false, val isBest: Boolean = false,
    )

    private class Token(val user: User, val expiresAt: Long)
    private class Qr(val expiresAt: Long) { @Volatile var user: User? = null }
    private class Order(val no: String, val user: User, val pkg: Pkg) { @Volatile var paid = false }
    private class Task(val id: Int, val user: User, val link: String, val dir: File, val createdAt: Long)
    /** A file link; like a CDN, it keeps the MD5 the file had when the link was made. */
    private class Link(val file: File, val expiresAt: Long, val md5: String)

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .serializeNulls().create()
    private val ids = AtomicInteger(1)
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val qrs = ConcurrentHashMap<String, Qr>()
    private val wechatCodes = ConcurrentHashMap<String, Long>()
    private val orders = ConcurrentHashMap<String, Order>()
    private val tasks = ConcurrentHashMap<Int, Task>()
    private val links = ConcurrentHashMap<String, Link>()
    private val shares = ConcurrentHashMap<String, File>()
    private var server: HttpServer? = null

    /** Knobs a test may turn: link lifetime, file throttle, QR / order lifetime, task step length. */
    @Volatile var linkTtlMs = 10 * 60_000L
    @Volatile var bytesPerSecond = 0L
    @Volatile var qrTtlSeconds = 300
    @Volatile var orderTtlSeconds = 900
    @Volatile var taskStepMs = 1000L
    @Volatile var version: Map<String, Any> = readVersion()
    @Volatile var latestQr = ""; private set
    @Volatile var latestOrder = ""; private set
    @Volatile var latestWechatCode = ""; private set
    /** File bytes sent and file links made so far (resume and refresh show in these). */
    val servedBytes = java.util.concurrent.atomic.AtomicLong()
    val linksMade = AtomicInteger()

    val base: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer {
        File(root, "shares").listFiles()?.filter { it.isDirectory }?.forEach { shares[it.name] = it }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.createContext("/") { ex -> runCatching { route(ex) }.onFailure { it.printStackTrace() }; ex.close() }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ---- stub-only calls (tests, or POST /stub/... when run alone) ----
    fun user(name: String): User = users.computeIfAbsent(name) { User(ids.getAndIncrement(), it) }

    fun issueToken(name: String, expiresInSeconds: Long = 30L * 86400): String {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = Token(user(name), System.currentTimeMillis() + expiresInSeconds * 1000)
        return t
    }

    fun isLive(token: String): Boolean = tokens[token]?.let { it.expiresAt > System.currentTimeMillis() } == true

    fun markScanned(code: String, name: String) {
        (qrs[code] ?: throw BizError(1004, "二维码不存在")).user = user(name)
    }

    fun markPaid(outTradeNo: String) {
        val o = orders[outTradeNo] ?: throw BizError(1004, "订单不存在")
        synchronized(o) { if (!o.paid) { o.paid = true; grant(o.user, o.pkg) } }
    }

    fun addShare(key: String, dir: File) { shares[key] = dir }

    fun setVersion(newversion: String, file: String, enforce: Int = 0, upgradetext: String = "") {
        version = mapOf("newversion" to newversion, "file" to file, "enforce" to enforce, "upgradetext" to upgradetext)
    }

    // ---- routing ----
    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val p = params(ex)
        when {
            path.startsWith("stub/file/") -> return serveFile(ex, path.removePrefix("stub/file/"))
            path == "stub/qr.png" -> return sendBytes(ex, 200, "image/png", qrPng(qrs[p["code"]]?.let { scanUrl(p["code"]!!) } ?: "expired"))
            path == "stub/avatar.png" -> return sendBytes(ex, 200, "image/png", avatarPng(p["user"].orEmpty()))
        }
        val out: Map<String, Any?> = try {
            ok(handle(path, p, ex.requestHeaders.getFirst("token").orEmpty()))
        } catch (e: BizError) {
            envelope(e.code, e.message.orEmpty(), null)
        } catch (e: NoSuchElementException) {
            return sendBytes(ex, 404, "text/plain", "not found".toByteArray())
        }
        sendBytes(ex, 200, "application/json; charset=utf-8", gson.toJson(out).toByteArray())
    }

    private fun handle(path: String, p: Map<String, String>, token: String): Any? = when (path) {
        "api/client/qrcode" -> {
            val code = "QR" + UUID.randomUUID().toString().take(8)
            qrs[code] = Qr(System.currentTimeMillis() + qrTtlSeconds * 1000L)
            latestQr = code
            mapOf("code" to code, "url" to scanUrl(code), "image_url" to "${base}stub/qr.png?code=$code", "expires_in" to qrTtlSeconds)
        }
        "api/client/poll" -> {
            val qr = qrs[p["code"]] ?: throw BizError(1004, "二维码不存在")
            val u = qr.user
            when {
                u != null -> confirmed(u)
                qr.expiresAt <= System.currentTimeMillis() -> mapOf("status" to "expired")
                else -> mapOf("status" to "waiting")
            }
        }
        "api/client/wechat" -> {
            val code = "WX" + UUID.randomUUID().toString().take(8)
            wechatCodes[code] = System.currentTimeMillis() + 300_000L
            latestWechatCode = code
            mapOf("code" to code, "appid" to "wx_stub_appid", "expires_in" to 300)
        }
        "api/client/wechatcode" -> {
            val wx = p["wx_code"].orEmpty()
            val until = wechatCodes.remove(p["code"].orEmpty())
            if (until == null || until <= System.currentTimeMillis() || wx.isBlank()) throw BizError(1001, "微信授权无效，请重试")
            confirmed(user("wx_" + wx.take(12)))
        }
        "api/client/packages" -> mapOf("packages" to catalogue())
        "api/client/version" -> versionData(p["version"].orEmpty())
        "stub/scan" -> { markScanned(p["code"].orEmpty(), p["user"] ?: "scanner"); null }
        "stub/paid" -> { markPaid(p["out_trade_no"].orEmpty()); null }
        else -> authed(path, p, token)
    }

    private fun authed(path: String, p: Map<String, String>, token: String): Any? {
        val t = tokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: if (path.startsWith("api/")) throw BizError(401, "请先登录") else throw NoSuchElementException()
        val u = t.user
        return when (path) {
            "api/token/check" -> mapOf("token" to token, "expires_in" to (t.expiresAt - System.currentTimeMillis()) / 1000)
            "api/token/refresh" -> {
                tokens.remove(token)
                val fresh = issueToken(u.name)
                mapOf("token" to fresh, "expires_in" to 30L * 86400)
            }
            "api/user/logout" -> { tokens.remove(token); null }
            "api/client/profile" -> profile(u)
            "api/client/buypackage" -> buy(u, p["package_id"]?.toIntOrNull() ?: 0, p["pay_channel"] ?: "native")
            "api/client/paystatus" -> {
                val o = orders[p["out_trade_no"]]?.takeIf { it.user === u } ?: throw BizError(1004, "订单不存在")
                mapOf("status" to if (o.paid) "paid" else "unpaid")
            }
            "api/client/claimpackage" -> {
                val pkg = catalogue().find { it.id == p["package_id"]?.toIntOrNull() } ?: throw BizError(1001, "套餐不存在")
                if (!pkg.isFree) throw BizError(1001, "该套餐需要付费购买")
                synchronized(u) {
                    if (!u.claimed.add(pkg.id)) throw BizError(1001, "每个账号只能领取一次免费套餐")
                    grant(u, pkg)
                }
                null
            }
            "api/client/task" -> submit(u, p["task"].orEmpty())
            "api/client/status" -> status(task(u, p))
            "api/client/files" -> {
                val tk = task(u, p)
                mapOf("truncated" to false, "files" to filesOf(tk.dir).map { (id, f) ->
                    mapOf("file_id" to id, "name" to f.name, "path" to f.relativeTo(tk.dir).invariantSeparatorsPath, "size" to f.length())
                })
            }
            "api/client/download" -> {
                val tk = task(u, p)
                val files = filesOf(tk.dir)
                val fileId = p["file_id"]
                val f = if (fileId.isNullOrBlank()) files.values.singleOrNull() else files[fileId]
                f ?: throw BizError(1005, "文件不存在")
                mapOf("url" to linkFor(f, linkTtlMs), "resolved" to true,
                    "expires_at" to (System.currentTimeMillis() + linkTtlMs) / 1000, "headers" to mapOf("X-Netdisk-Client" to "obtatix"))
            }
            else -> throw NoSuchElementException()
        }
    }

    // ---- business rules ----
    private fun confirmed(u: User): Map<String, Any?> =
        mapOf("status" to "confirmed", "token" to issueToken(u.name), "userinfo" to userinfo(u))

    private fun userinfo(u: User) = mapOf("id" to u.id, "username" to u.name, "nickname" to u.name.removePrefix("wx_"),
        "avatar" to "${base}stub/avatar.png?user=${u.id}")

    private fun grant(u: User, pkg: Pkg) {
        val now = System.currentTimeMillis() / 1000
        if (pkg.unlimited) u.unlimitedEndTime = maxOf(now, u.unlimitedEndTime) + pkg.day * 86400L
        else {
            u.endTime = maxOf(now, u.endTime) + pkg.day * 86400L
            u.downloads += pkg.downloadNumber
        }
    }

    private fun profile(u: User): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        val unlimited = u.unlimitedEndTime > now
        val end = maxOf(u.endTime, u.unlimitedEndTime)
        return mapOf("userinfo" to userinfo(u), "web_url" to base, "netdisk" to mapOf(
            "bound" to true, "username" to u.name, "avatar" to "${base}stub/avatar.png?user=${u.id}",
            "download_number" to u.downloads, "end_time" to end, "expired" to (end in 1..now),
            "unlimited_end_time" to u.unlimitedEndTime, "unlimited" to unlimited, "never_expires" to false,
            "quota" to u.downloads, "quota_end_time" to if (unlimited) u.endTime else 0,
        ))
    }

    private fun buy(u: User, packageId: Int, channel: String): Map<String, Any?> {
        val pkg = catalogue().find { it.id == packageId } ?: throw BizError(1001, "套餐不存在")
        if (pkg.isFree) throw BizError(1001, "免费套餐请直接领取")
        val no = "OT" + System.currentTimeMillis() + ids.getAndIncrement()
        orders[no] = Order(no, u, pkg)
        latestOrder = no
        val h5 = channel == "h5"
        return mapOf("out_trade_no" to no, "code_url" to if (h5) "" else "weixin://wxpay/bizpayurl?pr=$no",
            "h5_url" to if (h5) "${base}stub/h5pay?out_trade_no=$no" else "", "expires_in" to orderTtlSeconds,
            "total_fee" to pkg.price, "package_name" to pkg.name)
    }

    private fun submit(u: User, text: String): Map<String, Any?> {
        val m = LINK.find(text) ?: throw BizError(1001, "未识别到百度网盘或夸克网盘的分享链接")
        val now = System.currentTimeMillis() / 1000
        synchronized(u) {
            val unlimited = u.unlimitedEndTime > now
            if (!unlimited && u.endTime <= now) throw BizError(1002, "套餐未购买或已到期")
            if (!unlimited && u.downloads <= 0) throw BizError(1003, "剩余下载次数已用完")
            val dir = shares[m.groupValues.drop(1).first { it.isNotEmpty() }] ?: throw BizError(1001, "分享不存在或已失效")
            if (!unlimited) u.downloads--
            val tk = Task(ids.getAndIncrement(), u, m.value, dir, System.currentTimeMillis())
            tasks[tk.id] = tk
            return mapOf("task_id" to tk.id, "channel" to 1)
        }
    }

    private fun task(u: User, p: Map<String, String>): Task =
        tasks[p["task_id"]?.toIntOrNull()]?.takeIf { it.user === u } ?: throw BizError(1004, "任务不存在")

    private fun status(tk: Task): Map<String, Any?> {
        val age = System.currentTimeMillis() - tk.createdAt
        val st = when { age < taskStepMs -> 0; age < 3 * taskStepMs -> 10; else -> 100 }
        val files = filesOf(tk.dir).values
        val single = files.size == 1 && files.first().parentFile == tk.dir
        // A share whose files are gone fails at the transfer step.
        if (st == 100 && files.isEmpty()) return mapOf("status" to -1, "msg" to "转存失败", "download_error" to "分享里的文件已被删除")
        return mapOf("status" to st, "channel" to 1, "msg" to if (st == 100) "转存完成" else "",
            "share_url" to tk.link, "file_names" to files.map { it.name }, "expire_time" to tk.createdAt / 1000 + 7 * 86400,
            "expired" to false, "file_type" to if (st < 100) 0 else if (single) 1 else 2, "download_error" to "")
    }

    /** Files of a share, keyed by a stable file_id (f1, f2… in path order). */
    private fun filesOf(dir: File): Map<String, File> =
        dir.walkTopDown().filter { it.isFile }.sortedBy { it.relativeTo(dir).invariantSeparatorsPath }
            .mapIndexed { i, f -> "f${i + 1}" to f }.toMap(LinkedHashMap())

    private fun versionData(current: String): Map<String, Any?>? {
        val v = version
        val newest = v["newversion"]?.toString().orEmpty()
        if (newest.isBlank() || newest == current) return null
        val f = File(v["file"].toString()).let { if (it.isAbsolute) it else File(root, it.path) }
        return mapOf("enforce" to (v["enforce"] as Number).toInt(), "newversion" to newest,
            "downloadurl" to linkFor(f, 3_600_000L), "packagesize" to f.length(),
            "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(f.readBytes())), "upgradetext" to v["upgradetext"])
    }

    private fun catalogue(): List<Pkg> =
        gson.fromJson(File(root, "packages.json").readText(), object : TypeToken<List<Pkg>>() {}.type)

    private fun readVersion(): Map<String, Any> =
        gson.fromJson(File(root, "version.json").readText(), object : TypeToken<Map<String, Any>>() {}.type)

    // ---- files with Range, ETag, Content-MD5 and expiring links ----
    private fun linkFor(f: File, ttlMs: Long): String {
        val id = UUID.randomUUID().toString().replace("-", "")
        links[id] = Link(f, System.currentTimeMillis() + ttlMs, hex(MessageDigest.getInstance("MD5").digest(f.readBytes())))
        linksMade.incrementAndGet()
        return "${base}stub/file/$id"
    }

    private fun serveFile(ex: HttpExchange, id: String) {
        val link = links[id]
        if (link == null || link.expiresAt <= System.currentTimeMillis() || !link.file.isFile) {
            return sendBytes(ex, 403, "text/plain", "link expired".toByteArray())
        }
        val bytes = link.file.readBytes()
        val md5 = link.md5
        val total = bytes.size.toLong()
        // Only the first range spec in the header is read, so a request such as bytes=0-9,20-29
        // gets one 206 part for 0-9. HTTP defines a multipart/byteranges reply for several ranges.
        val range = Regex("""bytes=(\d*)-(\d*)""").find(ex.requestHeaders.getFirst("Range").orEmpty())
        var start = 0L
        var end = total - 1
        var code = 200
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) start = maxOf(0, total - (b.toLongOrNull() ?: 0)) else {
                start = a.toLong(); if (b.isNotEmpty()) end = minOf(b.toLong(), total - 1)
            }
            if (start >= total || start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$total")
                return sendBytes(ex, 416, "text/plain", ByteArray(0))
            }
            code = 206
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        }
        // The ETag is sent, but If-None-Match and If-Range are never read. A conditional request
        // is answered exactly as a plain one: never with 304, and a Range is honoured even when
        // If-Range names another tag.
        ex.responseHeaders.add("ETag", "\"$md5\"")
        // The header holds the lowercase hex digest kept in the link. The standard Content-MD5
        // header carries the base64 of the 16 digest bytes instead, so a client that checks it the
        // standard way will see a mismatch.
        ex.responseHeaders.add("Content-MD5", md5)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        val len = end - start + 1
        ex.sendResponseHeaders(code, len)
        ex.responseBody.use { out ->
            var pos = start
            val t0 = System.nanoTime()
            while (pos <= end) {
                val n = minOf(16 * 1024L, end - pos + 1).toInt()
                out.write(bytes, pos.toInt(), n)
                servedBytes.addAndGet(n.toLong())
                pos += n
                val bps = bytesPerSecond
                if (bps > 0) {
                    val due = (pos - start) * 1_000_000_000L / bps - (System.nanoTime() - t0)
                    if (due > 0) Thread.sleep(due / 1_000_000, (due % 1_000_000).toInt())
                }
            }
        }
    }

    // ---- helpers ----
    private fun scanUrl(code: String) = "${base}stub/scan?code=$code"

    private fun ok(data: Any?) = envelope(1, "ok", data)

    private fun envelope(code: Int, msg: String, data: Any?): Map<String, Any?> =
        mapOf("code" to code, "msg" to msg, "time" to System.currentTimeMillis() / 1000, "data" to data)

    private fun params(ex: HttpExchange): Map<String, String> {
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        return (listOfNotNull(URI(ex.requestURI.toString()).rawQuery, body)).flatMap { it.split('&') }
            .filter { it.contains('=') }
            .associate { kv -> kv.substringBefore('=').let { URLDecoder.decode(it, "UTF-8") } to URLDecoder.decode(kv.substringAfter('='), "UTF-8") }
    }

    private fun sendBytes(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun qrPng(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until m.height) for (x in 0 until m.width) img.raster.setSample(x, y, 0, if (m.get(x, y)) 0 else 255)
        return png(img)
    }

    private fun avatarPng(seed: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = 0x2060A0 + (seed.hashCode() and 0x3F3F3F)
        for (y in 0 until 64) for (x in 0 until 64) img.setRGB(x, y, rgb)
        return png(img)
    }

    private fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    companion object {
        /** The one stand-in of this JVM, on the port that the app's SITE_URL names. */
        val shared: StubServer by lazy {
            StubServer(URI(SITE_URL).port).start()
        }

        private val LINK = Regex(
            """https?://pan\.baidu\.com/(?:s/([A-Za-z0-9_\-]+)|share/init\?surl=([A-Za-z0-9_\-]+))|https?://pan\.quark\.cn/s/([A-Za-z0-9]+)""",
            RegexOption.IGNORE_CASE)

        /** Runs the stand-in alone: mvn -B test-compile exec:exec@stub (port: -Dobtatix.stub.port, default 18765). */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer(System.getProperty("obtatix.stub.port", "18765").toInt()).start()
            println("stand-in backend listening on ${s.base}")
            Thread.currentThread().join()
        }
    }
}
