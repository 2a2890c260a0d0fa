/*
 * Immutable value pairing a label with a short-side size and a bitrate cap.
 */
package id.pelrelor.app

data class Quality(val label: String, val shortSide: Int, val maxVideoKbps: Int)
