package id.pelrelor.app

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Phone mode: the phone encodes one segment at a time, while a concurrent
 * uploader sends each finished segment to the server (which relays it to WhatsApp).
 * Upload of segment N overlaps with encoding of segment N+1, so the phone keeps
 * encoding while WhatsApp receives.
 */
class RunPhoneBody(
    private val plan: Plan,
    private val chips: MutableList<Chip>,
    private val dir: File,
    private val transcoder: Transcoder,
    private val info: VideoInfo,
    private val music: MusicChoice?,
    private val doneSeconds: Ref.DoubleRef,
    private val model: ConvertViewModel,
    private val id: String,
    private val sent: Ref.IntRef,
    private val n: Int,
    private val totalSeconds: Double,
    private val started: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        // Unlimited capacity means send never suspends, so encoding never waits on a slow upload.
        val queue = Channel<Pair<Int, File>>(Channel.UNLIMITED)

        // The uploader starts before the first encode, so part N uploads while part N+1 encodes.
        val uploader = scope.launch { RunPhoneUploader(queue, model, id, chips).run() }

        // Separate coroutine polls the sent count.
        val poller = scope.launch { RunPhoneWatcher(model, id, sent, n, chips).run(this) }

        // The finally block stops the poller on success and on failure.
        try {
            // Encode segments one at a time.
            for ((i, seg) in plan.segments.withIndex()) {
                // Chip indexes follow segment indexes, so chips needs an entry for every segment.
                chips[i] = Chip.ENCODING
                // Three-digit, 1-based names, e.g. i = 11 gives part-012.mp4.
                val out = File(dir, "part-%03d.mp4".format(i + 1))
                model.runPhoneShow(doneSeconds, plan, totalSeconds, started, n, sent, chips, i, 0f)
                transcoder.encodeSegmentWithinLimit(info, plan, seg, out, music) { f ->
                    model.runPhoneShow(doneSeconds, plan, totalSeconds, started, n, sent, chips, i, f)
                }
                // doneSeconds grows only by whole encoded segments.
                doneSeconds.element += seg.duration
                // At hand-off the part waits for its upload; the uploader marks it UPLOADED.
                chips[i] = Chip.WAIT
                queue.send(i to out) // hands off to the uploader; encoder moves straight on
            }
            // Closing lets the uploader loop finish after the queued parts.
            queue.close() // all segments encoded; uploader drains the remainder
            model.setRun(
                "Mengirim ke WhatsApp\u2026",
                "Video sudah selesai dikompres. Server sedang mengirim.",
                1f, chips.toList(),
            )
            uploader.join() // wait for the last upload to finish
        } finally {
            poller.cancel()
        }
    }
}
