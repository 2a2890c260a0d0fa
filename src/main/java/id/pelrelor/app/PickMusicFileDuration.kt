package id.pelrelor.app

import android.app.Application
import android.net.Uri

/** The chosen music file's length in seconds. */
class PickMusicFileDuration(private val app: Application, private val uri: Uri) {
    /**
     * Each call reads the duration again through MusicInfo; nothing is cached.
     */
    operator fun invoke(): Double = MusicInfo.durationSec(app, uri)
}
