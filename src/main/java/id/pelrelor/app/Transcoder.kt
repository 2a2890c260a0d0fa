/*
 * Cuts one span of a source video into an MP4 with H.264 video and AAC audio using Media3
 * Transformer, and can replace the clip's sound with a song that loops and is phased from the
 * segment's position. encodeSegment builds the clipped video item, the frame-rate and scaling
 * effects, an optional audio-only music sequence and the encoder settings. It then turns the
 * Transformer's listener callbacks into one suspending call on the main thread, polling progress
 * every 250 ms until the export ends. encodeSegmentWithinLimit calls encodeSegment again on the
 * same output file while the result is too large, shrinking the bitrate scale each time.
 */
package id.pelrelor.app

import android.content.Context
import android.media.MediaCodecInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaItem.ClippingConfiguration
import androidx.media3.common.MimeTypes
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.InAppMp4Muxer
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Encodes one 30 fps / H.264 clip per segment. Music (if attached) plays on a separate
 * sequence and is phased so it stays continuous across segments.
 */
class Transcoder(private val context: Context) {

    /** Loop the chosen song across the segment so it has real sound at any selected length. */
    private fun musicItems(
        musicUri: Uri,
        musicDurationSec: Double,
        phaseStart: Double,  // resume point within the song (already modulo duration)
        span: Double,        // total music length needed for this segment
    ): List<EditedMediaItem> {
        // Splits the needed span into song-bounded clips. For example, with a 30 s song,
        // phaseStart 25 and span 12, the first piece is 25–30 s (5 s) and the second is 0–7 s. The
        // 0.001 threshold keeps float leftovers from producing near-empty clips.
        val items = ArrayList<EditedMediaItem>()
        var remaining = span
        var phase = phaseStart
        while (remaining > 0.001) {
            val piece = min(musicDurationSec - phase, remaining)
            val clip = ClippingConfiguration.Builder()
                .setStartPositionMs((phase * 1000.0).roundToLong())
                .setEndPositionMs(((phase + piece) * 1000.0).roundToLong())
                .build()
            val mi = MediaItem.Builder()
                .setUri(musicUri)
                .setClippingConfiguration(clip)
                .build()
            items += EditedMediaItem.Builder(mi).setRemoveVideo(true).build()
            remaining -= piece
            // Only the first piece starts mid-song; every later piece restarts at the song's
            // beginning.
            phase = 0.0
        }
        return items
    }

    /** Encode one clip. [bitrateScale] shrinks the video bitrate to satisfy the size cap. */
    suspend fun encodeSegment(
        video: VideoInfo,
        plan: Plan,
        seg: Segment,
        bitrateScale: Double,
        out: File,
        music: MusicChoice?,
        onProgress: (Float) -> Unit,
    ) {
        // Everything below runs on the main looper: the Transformer, its listener callbacks, the
        // poll and the cancel. So the local flags are only read and written from that one thread.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { cont ->
                val handler = Handler(Looper.getMainLooper())
                var transformer: Transformer? = null
                // Set on completion, error, start failure or cancellation so the self-rescheduling
                // poll stops.
                var finished = false

                // Seconds become milliseconds here; start 12.5 and duration 10 give 12500–22500
                // ms.
                val videoClip = ClippingConfiguration.Builder()
                    .setStartPositionMs((seg.start * 1000.0).roundToLong())
                    .setEndPositionMs(((seg.start + seg.duration) * 1000.0).roundToLong())
                    .build()
                val videoItem = MediaItem.Builder()
                    .setUri(video.uri)
                    .setClippingConfiguration(videoClip)
                    .build()

                // No audio processors. The video is first dropped to 30 fps, then scaled to fit
                // inside the plan's output size without cropping.
                val effects = Effects(
                    emptyList(),
                    listOf(
                        FrameDropEffect.createDefaultFrameDropEffect(30f),
                        Presentation.createForWidthAndHeight(
                            plan.outWidth, plan.outHeight, Presentation.LAYOUT_SCALE_TO_FIT
                        )
                    )
                )

                val videoEdited = EditedMediaItem.Builder(videoItem)
                    .setEffects(effects)
                    .setRemoveAudio(music != null)   // only strip when we replace the audio
                    .build()

                val sequences = mutableListOf(EditedMediaItemSequence.withAudioAndVideoFrom(listOf(videoEdited)))
                if (music != null) {
                    // The 0.1 floor keeps the modulo below from dividing by a zero or negative
                    // song length.
                    val musicDur = max(music.durationSec, 0.1)
                    // Phase into the song so it stays musically continuous across segments.
                    val phase = ((seg.start - plan.trimStart - music.offsetSec) % musicDur + musicDur) % musicDur
                    val musicItems = musicItems(music.uri, musicDur, phase, seg.duration)
                    // This audio-only sequence plays alongside the video sequence, and its pieces
                    // add up to seg.duration.
                    sequences += EditedMediaItemSequence.withAudioFrom(musicItems)
                }

                val compositionBuilder = Composition.Builder(sequences)
                // OpenGL tone mapping from HDR to SDR is only requested on API 29 and above.
                if (Build.VERSION.SDK_INT >= 29) {
                    compositionBuilder.setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                }

                // With videoKbps 8000 and scale 0.9 this gives 7,200,000 bps. Any result is raised
                // to at least 300,000.
                val targetVideoBps = (plan.videoKbps * 1000L * bitrateScale)
                    .roundToInt()
                    .coerceAtLeast(300_000)

                // Fallback lets the factory adjust the requested settings when the device encoder
                // cannot honour them.
                val encoderFactory = DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(targetVideoBps)
                            .setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                            .setEncodingProfileLevel(
                                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                MediaCodecInfo.CodecProfileLevel.AVCLevel41
                            )
                            .setiFrameIntervalSeconds(2f)
                            .build()
                    )
                    .setEnableFallback(true)
                    .build()

                // Re-posts itself every 250 ms until finished. Transformer reports progress as
                // 0–100, which is passed on as 0–1.
                val poll = object : Runnable {
                    override fun run() {
                        val t = transformer ?: return
                        if (finished) return
                        val holder = ProgressHolder()
                        if (t.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            onProgress(holder.progress / 100f)
                        }
                        handler.postDelayed(this, 250)
                    }
                }

                val listener = object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        finished = true
                        handler.removeCallbacks(poll)
                        // The isActive check avoids resuming a continuation that was already
                        // cancelled or resumed.
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException
                    ) {
                        finished = true
                        handler.removeCallbacks(poll)
                        if (cont.isActive) cont.resumeWithException(exportException)
                    }
                }

                val t = Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .setPortraitEncodingEnabled(true)
                    .setMuxerFactory(InAppMp4Muxer.Factory())
                    .addListener(listener)
                    .build()
                transformer = t

                // The old file is removed so a retry or re-run never leaves stale output at the
                // same path.
                out.parentFile?.mkdirs()
                if (out.exists()) out.delete()

                try {
                    t.start(compositionBuilder.build(), out.absolutePath)
                    handler.post(poll)
                } catch (e: Exception) {
                    finished = true
                    cont.resumeWithException(e)
                }

                // Cancellation can be signalled from another thread, so the cancel is posted to
                // the main looper where the Transformer runs.
                cont.invokeOnCancellation {
                    finished = true
                    handler.post {
                        handler.removeCallbacks(poll)
                        try { t.cancel() } catch (_: Throwable) {}
                    }
                }
            }
        }
    }

    /**
     * Encode and, if the result exceeds the size cap, retry with a scaled bitrate
     * (at most three attempts).
     */
    suspend fun encodeSegmentWithinLimit(
        video: VideoInfo,
        plan: Plan,
        seg: Segment,
        out: File,
        music: MusicChoice?,
        onProgress: (Float) -> Unit,
    ) {
        // Each attempt overwrites out. A too-large result multiplies the scale by 14,725,000 /
        // size: a first result of 20,000,000 bytes takes 0.9 to about 0.663. The third attempt
        // returns whatever size it produced.
        var scale = 0.9
        repeat(3) { attempt ->
            encodeSegment(video, plan, seg, scale, out, music, onProgress)
            val size = out.length()
            if (size <= Presets.MAX_SEGMENT_BYTES || attempt == 2) return
            scale *= 14_725_000.0 / size
        }
    }
}
