package net.obtatix.client.download

import kotlin.math.ceil
import kotlinx.coroutines.delay

/**
 * Download speed limiter. Token bucket — refill is debited per
 * call, sleep when starved.
 *
 * A `bytesPerSecond` of 0 (or anything ≤ 0) means unlimited and `take` is
 * a cheap no-op.
 */
class TokenBucket(private val bytesPerSecond: () -> Long) {
    private val lock = Any()
    private var tokens = 0.0
    private var lastRefillAt = System.currentTimeMillis()

    suspend fun take(n: Int) {
        if (n <= 0) return
        if (bytesPerSecond() <= 0) return
        var remaining = n
        while (remaining > 0) {
            val sleep: Long
            synchronized(lock) {
                val maxBytes = bytesPerSecond()
                // The limit is reread each pass, so a change to unlimited ends the wait.
                if (maxBytes <= 0) return
                val now = System.currentTimeMillis()
                // A clock step backwards adds no tokens.
                val elapsed = (now - lastRefillAt).coerceAtLeast(0)
                tokens = minOf(
                    tokens + maxBytes.toDouble() * (elapsed / 1000.0),
                    maxBytes.toDouble() * BURST_SECONDS,
                )
                lastRefillAt = now
                if (tokens >= 1.0) {
                    val grant = minOf(remaining.toLong(), tokens.toLong()).toInt()
                    tokens -= grant
                    remaining -= grant
                    sleep = 0L
                } else {
                    // Waits for the smaller of remaining and one burst; at 10000 B/s with 5000
                    // left and 0.5 tokens, needed is 1999.5, giving 200 ms, clamped to 50.
                    val needed = minOf(remaining.toDouble(), maxBytes.toDouble() * BURST_SECONDS) - tokens
                    sleep = ceil(1000.0 * needed / maxBytes).toLong().coerceIn(1L, MAX_SLEEP_MS)
                }
            }
            // Sleep happens outside the lock, where suspension is allowed.
            if (sleep > 0) delay(sleep)
        }
    }

    companion object {
        // Cap each wait at 50ms.
        private const val MAX_SLEEP_MS = 50L
        // Burst bucket: allow up to 200ms of pre-charged tokens.
        private const val BURST_SECONDS = 0.2
    }
}
