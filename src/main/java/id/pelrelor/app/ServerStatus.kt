package id.pelrelor.app

/**
 * state is any String, not a fixed set.
 */
data class ServerStatus(val state: String, val activationDays: Int)
