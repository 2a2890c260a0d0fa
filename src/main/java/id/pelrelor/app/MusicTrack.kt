/*
 * Immutable value for one music track, compared field by field as a data class.
 */
package id.pelrelor.app

data class MusicTrack(val id: String, val title: String, val mood: String, val file: String)
