package id.pelrelor.app

/**
 * Public, unlike the other holders here; state is any String, not a fixed set.
 */
data class ServerStatus(val state: String, val activationDays: Int)
