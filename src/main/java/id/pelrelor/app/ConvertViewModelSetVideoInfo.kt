package id.pelrelor.app

import android.net.Uri

/** Loads the video's info from its uri. */
class ConvertViewModelSetVideoInfo(private val model: ConvertViewModel, private val uri: Uri) {
    /**
     * Reads the uri through the application context held by the view model.
     */
    operator fun invoke(): VideoInfo = VideoInfo.load(model.getApplication(), uri)
}
