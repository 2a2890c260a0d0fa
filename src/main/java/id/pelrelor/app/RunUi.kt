/*
 * Immutable snapshot of run-screen state. Every field has a default, so a no-argument constructor
 * gives the "status" tab with zero progress, no error and not done.
 */
package id.pelrelor.app

data class RunUi(
    val tab: String = "status",
    val title: String = "",
    val sub: String = "",
    val frac: Float = 0f,
    val chips: List<Chip> = emptyList(),
    val error: String? = null,
    val retryJobId: String? = null,
    val done: Boolean = false,
    val doneCount: Int = 0,
    val doneTarget: String = "",
    val savedFileName: String? = null,
)
