package id.pelrelor.app

/**
 * Two Doubles, stored as given: zero or negative values are accepted.
 */
internal data class Segment(val start: Double, val duration: Double)
