/*
 * Holds one export quality: display label, video bitrate in kbps, CRF.
 */
package id.pelrelor.app

data class TiktokQuality(val label: String, val kbps: Int, val crf: Int)
