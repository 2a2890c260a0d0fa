package id.pelrelor.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The stub NAS (stubs/NasServer.java), started once per test JVM; the app is pointed at it. */
object Stub {
    val dir: File
    val url: String

    init {
        val known = System.getProperty("pelrelor.stubDir")
        if (known != null) {
            dir = File(known); url = System.getProperty("pelrelor.stubUrl")
        } else {
            dir = kotlin.io.path.createTempDirectory("nas").toFile()
            File(dir, "settings.properties").writeText("stepMs=40\n")
            val port = ServerSocket(0).use { it.localPort }
            val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NasServer.java", "$port", dir.path)
                .redirectErrorStream(true).redirectOutput(File(dir, "stub.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val end = System.currentTimeMillis() + 60_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(p.isAlive && System.currentTimeMillis() < end) { File(dir, "stub.log").readText() }
                Thread.sleep(100)
            }
            url = "http://127.0.0.1:$port/"
            System.setProperty("pelrelor.stubDir", dir.path); System.setProperty("pelrelor.stubUrl", url)
        }
        System.setProperty("pelrelor.baseUrl", url)
    }

    /** Fresh data: the given settings; no activations, music, app version, jobs or outbox. */
    fun reset(settings: String = "") {
        // Robolectric makes a new Application for each test, but the view-model factory keeps the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        listOf("activations.properties", "music", "app", "jobs", "outbox").forEach { File(dir, it).deleteRecursively() }
        put("settings.properties", "$settings\n")
    }

    fun put(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text)
}

/** Runs the main looper (advancing its clock) until [done], with the stub working in real time. */
fun pump(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(10)
    }
}

/** A tiny MP4 (ftyp + moov/mvhd) that says it lasts [seconds]; its metadata is given to the media shadow. */
fun testVideo(ctx: Context, seconds: Int, width: Int = 1920, height: Int = 1080): Uri {
    val mvhd = ByteBuffer.allocate(40).putInt(40).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0)
        .putInt(1000).putInt(seconds * 1000).array()
    val moov = ByteBuffer.allocate(48).putInt(48).put("moov".toByteArray()).put(mvhd).array()
    val file = File(ctx.cacheDir, "clip-$seconds.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 8) + "ftyp".toByteArray() + moov) }
    val uri = Uri.fromFile(file)
    val source = DataSource.toDataSource(ctx, uri)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
    return uri
}
