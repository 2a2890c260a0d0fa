package id.pelrelor.app

/** Signals a failed job. */
class JobFailed(message: String) : Exception(message)
