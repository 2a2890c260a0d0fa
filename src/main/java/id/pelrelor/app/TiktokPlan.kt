/*
 * Immutable plan holding output size, bitrates, CRF, trim bounds, size estimate, a length flag and
 * warnings.
 */
package id.pelrelor.app

data class TiktokPlan(
    val outWidth: Int,
    val outHeight: Int,
    val videoKbps: Int,
    val audioKbps: Int,
    val crf: Int,
    val span: Double,
    val trimStart: Double,
    val trimEnd: Double,
    val estMb: Int,
    val tooLong: Boolean,
    val warnings: List<String>,
)
