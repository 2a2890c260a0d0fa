package id.pelrelor.app

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences wrapper for settings persisted across launches:
 *  - optional access code
 *  - whether to trust a self-signed certificate, and the one first seen
 *  - home tab
 *  - last-used conversion options (target, quality, split, engine, numbering, TikTok quality)
 *
 * Note: baseUrl is DEFAULT_URL unless the JVM system property "pelrelor.baseUrl" names another
 * base URL (how runs and tests point the app at a local server); it isn't a stored pref.
 */
class Prefs(context: Context) {
    /**
     * apply() writes in the background, but a read right after a set already sees the new value.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("pelrelor", Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_URL = "https://app.example/pelrelor/"
    }

    // baseUrl is DEFAULT_URL unless the "pelrelor.baseUrl" system property is set; accessCode is
    // the only URL related value we actually persist.
    fun baseUrl(): String = System.getProperty("pelrelor.baseUrl") ?: DEFAULT_URL

    /**
     * Stored trimmed, so surrounding whitespace is never persisted; an unset code reads back as an
     * empty string.
     */
    var accessCode: String
        get() = sp.getString("accessCode", "") ?: ""
        set(v) = sp.edit().putString("accessCode", v.trim()).apply()

    // Whether to trust a self-signed TLS certificate; changing it forgets the pinned certificate.
    var trustSelfSigned: Boolean
        get() = sp.getBoolean("trustSelfSigned", false)
        set(v) = sp.edit().putBoolean("trustSelfSigned", v).remove("pinnedCert").apply()

    // SHA-256 of the self-signed certificate first seen from the server ("" until then).
    var pinnedCert: String
        get() = sp.getString("pinnedCert", "") ?: ""
        set(v) = sp.edit().putString("pinnedCert", v).apply()

    // Home tab selection
    var tab: String
        get() = sp.getString("tab", "status") ?: "status"
        set(v) = sp.edit().putString("tab", v).apply()

    // last-used options so they prefill on startup
    var tkQuality: String
        get() = sp.getString("tkQuality", "hd") ?: "hd"
        set(v) = sp.edit().putString("tkQuality", v).apply()

    var target: String
        get() = sp.getString("target", "") ?: ""
        set(v) = sp.edit().putString("target", v).apply()
    var quality: String
        get() = sp.getString("quality", "1080") ?: "1080"
        set(v) = sp.edit().putString("quality", v).apply()
    /**
     * Default 30 matches an entry in Presets.SPLITS, where 0 means no split.
     */
    var split: Int
        get() = sp.getInt("split", 30)
        set(v) = sp.edit().putInt("split", v).apply()
    var engine: String
        get() = sp.getString("engine", "nas") ?: "nas"
        set(v) = sp.edit().putString("engine", v).apply()
    var numbered: Boolean
        get() = sp.getBoolean("numbered", false)
        set(v) = sp.edit().putBoolean("numbered", v).apply()
}
