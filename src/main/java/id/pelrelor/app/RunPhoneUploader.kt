package id.pelrelor.app

import java.io.File

import kotlinx.coroutines.channels.Channel

/** Receives finished parts from the queue and uploads them, then frees the local file. */
class RunPhoneUploader(
    private val queue: Channel<Pair<Int, File>>,
    private val model: ConvertViewModel,
    private val id: String,
    private val chips: MutableList<Chip>,
) {
    suspend fun run() {
        // The loop ends only once the queue is closed and every queued part has been taken.
        for ((index, file) in queue) {
            // Server part numbers start at 1, so queue index 0 is part 1.
            model.api.uploadPart(id, index + 1, file)
            file.delete()
            // A part the watcher already marked SENT is never moved back.
            if (chips[index] != Chip.SENT) chips[index] = Chip.UPLOADED
        }
    }
}
