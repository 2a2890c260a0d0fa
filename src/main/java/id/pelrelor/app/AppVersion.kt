/*
 * Bundles a version number, its name and nullable notes, compared by value.
 */
package id.pelrelor.app

data class AppVersion(val versionCode: Int, val versionName: String, val notes: String?)
