package id.pelrelor.app

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Polls the server for how many parts have been sent, while the scope is active. */
class RunPhoneWatcher(
    private val model: ConvertViewModel,
    private val id: String,
    private val sent: Ref.IntRef,
    private val n: Int,
    private val chips: MutableList<Chip>,
) {
    suspend fun run(scope: CoroutineScope) {
        // Stops once the scope is cancelled; delay also ends early on cancellation.
        while (scope.isActive) {
            // A failed poll is ignored and simply retried on the next round.
            runCatching { model.api.job(id) }.onSuccess { view ->
                sent.element = view.sent
                // Only the first view.sent chips become SENT, capped at n.
                for (i in 0 until n) if (i < view.sent) chips[i] = Chip.SENT
            }
            // Waits 1.5 seconds between polls.
            delay(1500)
        }
    }
}
