/*
 * Immutable time span given as a start plus a duration, both Doubles.
 */
package id.pelrelor.app

data class Segment(val start: Double, val duration: Double)
