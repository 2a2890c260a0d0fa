/*
 * Turns a video's size, duration, chosen quality and split length into a Plan with output
 * resolution, bitrate, segments, size estimate and warnings, and normalizes phone input to
 * international digits. Both functions depend only on their arguments and the constants and
 * QUALITIES table here.
 */
package id.pelrelor.app

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object Presets {
    const val MAX_SEGMENTS = 20
    const val TARGET_MB = 15.0
    const val MAX_SEGMENT_BYTES = 15_500_000L
    const val MIN_SEGMENT_SECONDS = 0.5
    const val MIN_TRIM_SECONDS = 0.5
    const val MUSIC_OFFSET_LIMIT = 60.0
    const val DEFAULT_MUSIC_VOLUME = 0.30
    const val AUDIO_KBPS = 128
    /** Kode negara yang dipakai untuk nomor lokal berawalan 0. */
    const val DEFAULT_COUNTRY_CODE = "62"

    val QUALITIES: Map<String, Quality> = linkedMapOf(
        "1080" to Quality("HD 1080p", 1080, 5000),
        "720"  to Quality("720p", 720, 3000),
        "480"  to Quality("480p Hemat", 480, 1400),
    )
    val SPLITS = listOf(30, 60, 0) // 0 = tanpa split

    /** Bulatkan ke kelipatan genap, minimal 2. */
    private fun even(n: Double): Int {
        // Rounds to the nearest even number, e.g. 1280.16 halves to 640.08, rounds to 640 and
        // doubles to 1280; tiny inputs still give 2.
        return max(2, (Math.round(n / 2.0) * 2).toInt())
    }
    private fun round3(n: Double) = Math.round(n * 1000) / 1000.0

    /** Ambil digit saja lalu ubah awalan 00 / 0 ke format internasional; "" jika panjang tidak 9-15 digit. */
    fun normalizePhone(input: String?): String {
        var raw = (input ?: "").filter { it in '0'..'9' }
        // Non-digits are dropped first, so 0812-3456-789 becomes 08123456789 and then
        // 628123456789; the 9 to 15 length check runs after this prefix change.
        raw = when {
            raw.startsWith("00") -> raw.drop(2)
            raw.startsWith("0") -> DEFAULT_COUNTRY_CODE + raw.drop(1)
            else -> raw
        }
        return if (raw.length in 9..15) raw else ""
    }

    /**
     * Hitung rencana konversi: ukuran keluaran, bitrate, pembagian segmen dan peringatan.
     */
    fun makePlan(
        width: Int, height: Int, duration: Double, quality: String, split: Int,
        trimStart: Double? = null, trimEnd: Double? = null,
    ): Plan {
        val qp = QUALITIES[quality] ?: throw IllegalArgumentException("Kualitas tidak dikenal: $quality")
        require(duration > 0) { "Durasi video tidak valid" }
        // Trim bounds are clamped into the video, so an inverted or too-short range fails the span
        // check below.
        val start = max(0.0, trimStart ?: 0.0)
        val end = min(duration, trimEnd ?: duration)
        val span = end - start
        require(span >= MIN_TRIM_SECONDS) { "Rentang potong tidak valid: minimal 0,5 detik dan harus di dalam durasi video." }
        // Scale only shrinks, by the shorter side: 1920x1080 at quality 720 gives 1280x720, while
        // smaller sources keep their size.
        val scale = min(1.0, qp.shortSide.toDouble() / min(width, height))
        val outW = even(width * scale)
        val outH = even(height * scale)
        val segLen = if (split > 0) min(split.toDouble(), span) else span
        // Longer segments get a smaller per-second budget: 30-second segments give 3891.2, leaving
        // 3763 after audio, then capped by the quality's maximum and never below 300.
        val maxTotalKbps = 116736.0 / max(segLen, 1.0) // kilobit per detik
        val maxVideoKbps = max(300, floor(min(qp.maxVideoKbps.toDouble(), maxTotalKbps - AUDIO_KBPS)).toInt())

        val segments = mutableListOf<Segment>()
        var cursor = 0.0
        // The 1e-6 tolerance keeps float drift from adding an empty tail; span 95 with 30-second
        // segments gives offsets 0, 30, 60 and 90, the last 5 seconds long.
        while (cursor < span - 1e-6) {
            val seg = min(segLen, span - cursor)
            // A tail under MIN_SEGMENT_SECONDS is dropped, so span 90.3 yields three segments, but
            // the first segment is always kept.
            if (seg < MIN_SEGMENT_SECONDS && segments.isNotEmpty()) break
            segments.add(Segment(round3(start + cursor), round3(seg)))
            cursor += segLen
        }
        val tooLong = segments.size > MAX_SEGMENTS
        val warnings = mutableListOf<String>()
        if (tooLong) warnings.add("Video terlalu panjang: ${segments.size} bagian (maksimal $MAX_SEGMENTS). Pilih potongan 60 dtk atau perpendek rentang potong.")
        if (maxVideoKbps < 900 && (outW.toLong() * outH) > 640 * 360)
            warnings.add("Bitrate rendah untuk resolusi ini. Pilih potongan lebih pendek atau resolusi lebih kecil agar tidak pecah.")
        if (split == 0 && span > 60)
            warnings.add("Tanpa split, Status WhatsApp hanya menampilkan sekitar 30-60 detik pertama.")
        val est = (maxVideoKbps + AUDIO_KBPS) * segLen / 8192
        return Plan(outW, outH, maxVideoKbps, AUDIO_KBPS, segments, round3(segLen), round3(span),
            round3(start), round3(end), Math.round(est * 10) / 10.0, tooLong, warnings)
    }
}
