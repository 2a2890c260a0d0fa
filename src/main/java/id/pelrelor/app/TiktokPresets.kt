/*
 * Builds a TiktokPlan from a video's size, duration, quality key and optional trim: makePlan looks
 * up QUALITIES, clamps the trim, scales the frame down, estimates file size from bitrates and
 * gathers warnings. Invalid input throws instead of yielding a plan.
 */
package id.pelrelor.app

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object TiktokPresets {
    /**
     * Longer spans are flagged and warned about, not rejected.
     */
    const val MAX_SPAN_SECONDS: Double = 600.0

    val QUALITIES: Map<String, TiktokQuality> = mapOf(
        "hd" to TiktokQuality(label = "HD (disarankan)", kbps = 12000, crf = 18),
        "max" to TiktokQuality(label = "Maksimal", kbps = 18000, crf = 16),
    )

    /**
     * Rounds to the nearest even size, at least 2; 607.5 becomes 608.
     */
    private fun even(n: Double): Int = max(2, (Math.round(n / 2.0) * 2).toInt())

    private fun round3(n: Double): Double = Math.round(n * 1000.0) / 1000.0

    fun makePlan(
        width: Int,
        height: Int,
        duration: Double,
        quality: String,
        trimStart: Double? = null,
        trimEnd: Double? = null,
    ): TiktokPlan {
        val q = QUALITIES[quality]
            ?: throw IllegalArgumentException("Kualitas tidak dikenal: $quality")
        require(duration > 0) { "Durasi video tidak valid" }

        // A start past the clamped end makes span negative, which the check below rejects.
        val start = max(0.0, trimStart ?: 0.0)
        val end = min(duration, trimEnd ?: duration)
        val span = end - start
        require(span >= Presets.MIN_TRIM_SECONDS) {
            "Rentang potong tidak valid: minimal 0,5 detik dan harus di dalam durasi video."
        }

        // Skala agar sisi terpendek maksimal 1080px, tanpa memperbesar.
        val maxDim = 1080
        // 3840x2160 gives scale 0.5 and 1920x1080; a short side under 1080 keeps 1.0.
        val scale = min(1.0, maxDim.toDouble() / min(width, height))
        val outW = even(width * scale)
        val outH = even(height * scale)

        val totalKbps = q.kbps + Presets.AUDIO_KBPS
        // Kilobits per second times seconds over 8192 gives megabytes: 16384 kbps for 60 s is 120
        // MB.
        val approxFileMb = Math.round(totalKbps * span / 8192.0).toInt()

        val warnings = mutableListOf<String>()
        val beyond = span > MAX_SPAN_SECONDS
        if (beyond) {
            warnings += "Video lebih dari ${(MAX_SPAN_SECONDS / 60).roundToInt()} menit; tab ini sementara membatasi durasi segitu."
        }
        // Only the larger, iPhone limit triggers this warning.
        if (approxFileMb > 287) {
            warnings += "Perkiraan ukuran file ±$approxFileMb MB. Aplikasi TikTok di HP membatasi unggahan sekitar 72 MB (Android) / 287 MB (iPhone) — unggah lewat tiktok.com di PC/laptop agar tidak ditolak."
        }

        return TiktokPlan(
            outWidth = outW,
            outHeight = outH,
            videoKbps = q.kbps,
            audioKbps = Presets.AUDIO_KBPS,
            crf = q.crf,
            span = round3(span),
            trimStart = round3(start),
            trimEnd = round3(end),
            estMb = approxFileMb,
            tooLong = beyond,
            warnings = warnings,
        )
    }
}
