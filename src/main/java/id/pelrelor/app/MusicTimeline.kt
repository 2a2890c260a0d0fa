/*
 * Draws a fixed-height rounded track whose full width stands for the whole audio duration, with a
 * bar inside it whose left edge sits at the current offset and whose width is the clip length,
 * both scaled by pixels per second. The track's measured width is kept in remembered state and
 * sets that scale on recomposition. Dragging the bar turns horizontal pixel deltas into seconds,
 * clamps the result and reports it through the callback. The bar only moves when the caller passes
 * that value back as the current offset. An optional waveform is drawn inside the bar.
 */
package id.pelrelor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Timeline musik: kotak lebar penuh = DURASI AUDIO. Bar = panjang snippet
 * ([clipDuration]), digeser kiri-kanan. Tinggi 64.dp, rounded 10.
 * Offset dalam detik; hasil geseran dipagari ke [-offsetLimit, offsetLimit].
 */
@Composable
fun MusicTimeline(
    currentOffset: Double,
    offsetLimit: Double,
    duration: Double,
    clipDuration: Double,
    waveform: FloatArray?,
    onOffsetChange: (Double) -> Unit,
) {
    // Lebar bingkai mewakili seluruh durasi audio
    val frameWidthPx = remember { mutableFloatStateOf(300f) }
    // Durations under one second, including zero or negative ones, count as one second, so the
    // scale never divides by zero; a 300 px track with 60 s of audio gives 5 px per second.
    val totalSec = max(duration, 1.0)
    val pxPerSec = frameWidthPx.floatValue / totalSec
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary

    val barLeftPx = (currentOffset * pxPerSec).toFloat()
    // The bar is at least 6 px wide so very short clips stay visible and draggable; a 0.5 s clip
    // at 5 px/s would be 2.5 px and is widened to 6.
    val barWidthPx = max(6f, (clipDuration * pxPerSec).toFloat())

    // state terbaru untuk pointerInput yang hidup lebih lama dari recompose
    val offsetState = rememberUpdatedState(currentOffset)
    // The gesture coroutine outlives recompositions, so it reads the offset and scale through
    // these states; captured values would go stale after a resize or an outside offset change.
    val pxPerSecState = rememberUpdatedState(pxPerSec)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .onSizeChanged { frameWidthPx.floatValue = it.width.toFloat() }
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
    ) {
        // penanda detik-0 di tepi kiri
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .align(Alignment.CenterStart)
                .background(
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                )
        )

        // bar snippet — bisa ditarik kiri-kanan, dijepit ke ±offsetLimit
        Box(
            modifier = Modifier
                .offset { IntOffset(barLeftPx.roundToInt(), 0) }
                .width(with(LocalDensity.current) {
                    barWidthPx.toDp()
                })
                .fillMaxHeight()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(primary.copy(alpha = 0.85f))
                .pointerInput(offsetLimit) {
                    // The handler restarts only when offsetLimit changes. At each drag start,
                    // start is reloaded from the latest offset and then accumulated locally, so
                    // one drag does not wait for the parent to recompose between events.
                    var start = offsetState.value
                    detectDragGestures(
                        onDragStart = { start = offsetState.value },
                        onDrag = { change, drag ->
                            change.consume()
                            val ps = pxPerSecState.value
                            if (ps > 0) {
                                // The pixel delta is divided by the scale to get seconds: at 5
                                // px/s, a 25 px drag adds 5 s. The running total is clamped to
                                // plus or minus offsetLimit on every event.
                                start = (start + drag.x / ps).coerceIn(
                                    -offsetLimit, offsetLimit
                                )
                                // The callback fires on every drag event, always with the clamped
                                // value.
                                onOffsetChange(start)
                            }
                        }
                    )
                }
        ) {
            // Nothing is drawn for a null or empty waveform, which also keeps stepX from dividing
            // by zero.
            if (waveform != null && waveform.isNotEmpty()) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Each sample gets an equal horizontal slice. The stroke matches the slice
                    // width but is never thinner than 1 px.
                    val stepX = size.width / waveform.size
                    val mid = size.height / 2
                    waveform.forEachIndexed { i, v ->
                        val x = i / waveform.size.toFloat() * size.width
                        // Samples are clamped to 0..1, so a line reaches at most half the bar
                        // height above and below the centre.
                        val amp = v.coerceIn(0f, 1f) * mid
                        drawLine(
                            color = onPrimary,
                            start = Offset(x, mid - amp),
                            end = Offset(x, mid + amp),
                            strokeWidth = max(1f, stepX)
                        )
                    }
                }
            }
        }
    }
}
