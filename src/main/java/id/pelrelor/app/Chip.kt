/*
 * Defines four enum constants whose ordinals and comparisons follow their declaration order.
 */
package id.pelrelor.app

enum class Chip { WAIT, ENCODING, UPLOADED, SENT }
