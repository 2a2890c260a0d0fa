package id.pelrelor.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/** Video yang dipilih: nama, ukuran, jenis, ukuran gambar tampil dan durasinya. */
data class VideoInfo(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val mime: String?,
    val width: Int,
    val height: Int,
    val durationSec: Double,
) {
    companion object {
        /** Melempar bila file bukan video yang bisa dibaca. */
        fun load(context: Context, uri: Uri): VideoInfo {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, uri)
                val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                require(w != null && h != null && w > 0 && h > 0 && ms != null && ms > 0) { "Bukan video" }
                // Video tegak direkam mendatar dengan rotasi 90/270: pakai ukuran yang tampil.
                val turned = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) in setOf("90", "270")
                val size = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
                return VideoInfo(uri, MusicInfo.displayName(context, uri), size,
                    context.contentResolver.getType(uri) ?: r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                    if (turned) h else w, if (turned) w else h, ms / 1000.0)
            } finally {
                r.release()
            }
        }
    }
}
