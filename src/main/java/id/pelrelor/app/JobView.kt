package id.pelrelor.app

/** Keadaan job di server (`api/jobs/{id}`); encodingIndex berbasis 1, null bila tidak sedang dikompres. */
data class JobView(
    val stage: String,
    val total: Int,
    val received: Int,
    val sent: Int,
    val encodingIndex: Int?,
    val encodingProgress: Double,
    val encodingBy: String?,
    val waiting: Boolean,
    val error: String?,
    val done: Boolean,
)
