/*
 * Holds what Presets.makePlan returns: output size and bitrates, the segment list, rounded timing,
 * a size estimate, the too-long flag and warnings.
 */
package id.pelrelor.app

data class Plan(
    val outWidth: Int,
    val outHeight: Int,
    val videoKbps: Int,
    val audioKbps: Int,
    val segments: List<Segment>,
    val segSeconds: Double,
    val span: Double,
    val trimStart: Double,
    val trimEnd: Double,
    val estMbPerSegment: Double,
    val tooLong: Boolean,
    val warnings: List<String>,
)
