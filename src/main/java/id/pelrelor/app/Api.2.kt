package id.pelrelor.app

import android.net.Uri

/**
 * Gives the URI's full string form; it is visible only within this file.
 */
private fun Uri.describe(): String = toString()
