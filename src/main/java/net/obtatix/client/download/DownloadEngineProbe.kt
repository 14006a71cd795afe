package net.obtatix.client.download

import java.io.IOException

import net.obtatix.client.data.DownloadData

/**
 * Probes the link with a one-byte Range GET (`bytes=0-0`): total size, whether ranges are
 * honoured (206 with a Content-Range total), and the validators ([DownloadEngine.Probe.etag] from `ETag`,
 * [md5] via [md5Of]).
 *
 * `403/410/412` mean the link has expired → [LinkExpiredException]. Any other unexpected
 * status is a plain IOException.
 */
internal suspend fun DownloadEngine.probeLink(link: DownloadData): DownloadEngine.Probe {
    val req = link.toRequest().header("Range", "bytes=0-0").build()
    http.newCall(req).await().use { resp ->
        when (resp.code) {
            // A 200 means the server ignored Range; contentLength is then the whole body's length,
            // or -1 when unknown.
            200 -> {
                return DownloadEngine.Probe(
                    total = resp.body?.contentLength() ?: -1L,
                    ranged = false,
                    etag = resp.header("ETag").orEmpty(),
                    md5 = md5Of(resp, null),
                )
            }
            206 -> {
                // Total comes from Content-Range; -1 when the header is missing or yields no
                // total.
                val total = parseContentRangeTotal(resp.header("Content-Range")) ?: -1L
                // Only the single probed byte is read back, and only when the body is exactly that long.
                val body = if (resp.body?.contentLength() == 1L) resp.body?.bytes() else null
                return DownloadEngine.Probe(
                    total = total,
                    ranged = total > 0,
                    etag = resp.header("ETag").orEmpty(),
                    md5 = md5Of(resp, body),
                )
            }
            // Any of these three statuses is treated as an expired link, not a transient failure.
            403, 410, 412 -> throw LinkExpiredException()
            else -> throw IOException("HTTP ${resp.code}")
        }
    }
}
