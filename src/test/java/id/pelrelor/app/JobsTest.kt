package id.pelrelor.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Each job of the app, started from MainActivity's view model against the stub NAS. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val number = "628123456789"
    private lateinit var m: ConvertViewModel
    private val app get() = m.getApplication<Application>()

    /** Fresh stub data (written by [data]), then MainActivity started as a user starts it. */
    private fun launch(settings: String = "", data: () -> Unit = {}) {
        Stub.reset(settings)
        data()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        m = ViewModelProvider(activity)[ConvertViewModel::class.java]
        pump { m.serverState != null || m.serverError != null }
    }

    private fun activate(n: String = number, until: String = "") = Stub.put("activations.properties", "$n=$until\n")

    private fun pickVideo(seconds: Int) {
        m.setVideo(testVideo(app, seconds))
        pump { m.video?.durationSec == seconds.toDouble() }
    }

    /** A music file: its duration for the retriever, and 16-bit PCM (loud, then quiet) behind a pass-through decoder. */
    private fun musicFile(seconds: Int): Uri {
        val file = File(app.cacheDir, "lagu.m4a").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        val source = DataSource.toDataSource(app, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
        val pcm = ByteBuffer.allocate(4 * seconds * 100).order(ByteOrder.LITTLE_ENDIAN)
        repeat(seconds * 100) { pcm.putShort(16384) }
        repeat(seconds * 100) { pcm.putShort(1000) }
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 200, 1)
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L)
        ShadowMediaExtractor.addTrack(source, format, pcm.array())
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        return uri
    }

    private fun sendReady(settings: String = "", seconds: Int = 65) {
        launch(settings) { activate() }
        pickVideo(seconds)
        m.onTargetChanged(number)
    }

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun outbox() = File(Stub.dir, "outbox/$number").listFiles().orEmpty().map { it.name }.sorted()

    @Test fun updateNoticeShowsAndDismisses() {
        launch { Stub.put("app/version.json", """{"versionCode":10,"versionName":"1.10","notes":"Lebih cepat"}""") }
        pump { m.updateInfo != null }
        assertEquals("1.10" to "Lebih cepat", m.updateInfo!!.versionName to m.updateInfo!!.notes)
        m.dismissUpdate()
        assertNull(m.updateInfo)
    }

    @Test fun libraryTrackForcesNasEngine() {
        launch { Stub.put("music/ceria/pagi-cerah.mp3", "x") }
        pump { m.musicLibrary.isNotEmpty() }
        assertEquals(MusicTrack("pagi-cerah", "pagi cerah", "ceria", "ceria/pagi-cerah.mp3"), m.musicLibrary.single())
        m.pickEngine("phone")
        m.pickMusicTrack(m.musicLibrary.single())
        assertEquals("nas", m.engine)
        m.pickEngine("phone")
        assertEquals("nas" to "pagi-cerah", m.engine to m.musicTrackId)
    }

    @Test fun pickVideoReadsItsInfoRejectsUnreadableAndClears() {
        launch()
        pickVideo(65)
        val v = m.video!!
        assertEquals(listOf<Any>("clip-65.mp4", 56L, 1920, 1080, 65.0), listOf(v.name, v.sizeBytes, v.width, v.height, v.durationSec))
        val turned = testVideo(app, 20, 1920, 1080)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, turned), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        m.setVideo(turned)
        pump { m.video?.durationSec == 20.0 }
        assertEquals(1080 to 1920, m.video!!.width to m.video!!.height)
        m.setVideo(Uri.fromFile(File(app.cacheDir, "rusak.mp4").apply { writeText("bukan video") }))
        pump { m.videoError != null }
        assertEquals("Video ini tidak bisa dibaca. Pastikan file tidak rusak.", m.videoError)
        m.clearVideo()
        assertNull(m.video)
    }

    @Test fun trimAndOptionsMakeThePlan() {
        launch()
        pickVideo(100)
        assertEquals(0.0 to 100.0, m.trimStart to m.trimEnd)
        m.setTrim(99.8, 99.9)
        assertEquals(99.5 to 100.0, m.trimStart to m.trimEnd)
        m.setTrim(10.0, 70.0)
        m.pickQuality("720")
        m.pickSplit(30)
        val p = m.currentPlan()!!
        assertEquals(listOf(1280, 720, 2), listOf(p.outWidth, p.outHeight, p.segments.size))
        m.pickSplit(0)
        assertEquals(1, m.currentPlan()!!.segments.size)
        m.pickTab("tiktok")
        assertEquals(60.0, m.currentTiktokPlan()!!.span, 0.0)
    }

    @Test fun targetNumberIsCheckedAndRechecked() {
        launch { activate(until = "${System.currentTimeMillis() + 2 * 86_400_000L}") }
        m.onTargetChanged("0812-3456-789")
        assertEquals("08123456789", m.targetText)
        pump { m.numberInfo != null }
        assertEquals(listOf<Any?>(number, true, true, 2), m.numberInfo!!.let { listOf(it.number, it.exists, it.active, it.days) })
        m.onTargetChanged("6281299998888")
        pump { m.numberInfo != null }
        assertFalse(m.numberInfo!!.active)
        activate("6281299998888")
        pump { m.numberInfo?.active == true }
        assertNull(m.numberInfo!!.untilMs)
    }

    @Test fun musicFromFileHasNameDurationWaveformAndSettings() {
        launch()
        m.pickMusicFile(musicFile(120))
        assertEquals("lagu.m4a", m.musicTitle)
        pump { m.musicDurationSec > 0 && m.musicWaveform != null }
        assertEquals(120.0, m.musicDurationSec, 0.0)
        val wave = m.musicWaveform!!
        assertEquals(ConvertViewModel.WAVEFORM_BUCKETS, wave.size)
        assertEquals(0.5f, wave.first(), 0.001f)
        assertTrue(wave.last() < 0.05f)
        m.changeMusicOffset(75.0)
        m.changeMusicVolume(0.5)
        m.pickMusicMode("mix")
        assertEquals(listOf<Any>(60.0, 0.5, "mix", true), listOf(m.musicOffset, m.musicVolume, m.musicMode, m.musicForcesNas()))
        m.pickMusicFile(Uri.fromFile(File(app.cacheDir, "bukan-musik.txt").apply { writeText("x") }))
        pump { m.musicError != null }
        assertEquals("File musik ini tidak bisa dibaca." to false, m.musicError to m.hasMusic())
    }

    @Test fun nasSendWithTrimCaptionAndMusicIsDelivered() {
        sendReady()
        m.caption = " Halo "
        m.changeNumbered(true)
        m.setTrim(5.0, 65.0)
        m.pickMusicFile(musicFile(120))
        m.changeMusicOffset(12.5)
        pump { m.musicDurationSec > 0 }
        m.start()
        pump { m.run?.done == true }
        assertEquals(2 to number, m.run!!.doneCount to m.run!!.doneTarget)
        assertEquals(List(2) { Chip.SENT }, m.run!!.chips)
        val sent = File(Stub.dir, "outbox/$number").listFiles()!!
        assertEquals(2, sent.count { it.name.endsWith(".mp4") })
        assertEquals(listOf("Halo (1/2)", "Halo (2/2)"), sent.filter { it.name.endsWith(".txt") }.map { it.readText() }.sorted())
        val job = File(Stub.dir, "jobs").listFiles()!!.single()
        val fields = job.resolve("job.properties").readText()
        assertTrue(fields, listOf("trimStart=5.000", "trimEnd=65.000", "audioOffset=12.50", "musicMode=replace").all { it in fields })
        assertEquals(64L, job.resolve("audio").length())
        m.dismissResult()
        assertNull(m.run)
    }

    @Test fun failedJobShowsItsErrorAndRetryResumesIt() {
        sendReady("whatsapp=offline\nwaitLimitMs=400")
        m.start()
        pump { m.run?.title == "Menunggu WhatsApp…" }
        pump { m.run?.error != null }
        assertEquals("Koneksi WhatsApp di NAS terputus. Coba lagi setelah tersambung.", m.run!!.error)
        assertTrue(outbox().isEmpty())
        Stub.put("settings.properties", "")
        m.retry()
        pump { m.run?.done == true }
        assertEquals(3, m.run!!.doneCount)
        assertEquals(6, outbox().size)
    }

    @Test fun cancelStopsTheRun() {
        sendReady("whatsapp=offline\nwaitLimitMs=60000")
        m.start()
        pump { m.run?.title == "Menunggu WhatsApp…" }
        m.cancel()
        assertNull(m.run)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(notification(1))
    }

    @Test fun progressAndResultNotifications() {
        sendReady()
        m.start()
        val progress = mutableSetOf<String>()
        pump { notification(1)?.extras?.getString(Notification.EXTRA_TITLE)?.let(progress::add); m.run?.done == true }
        assertTrue(progress.toString(), "Mengunggah video asli ke NAS…" in progress)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val result = notification(2)!!
        assertEquals("Status HD: terkirim", result.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("3 video dikirim ke +$number", result.extras.getString(Notification.EXTRA_TEXT))
        assertNull(notification(1))
    }

    @Test fun tiktokResultIsSavedToTheGallery() {
        launch()
        pickVideo(30)
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        m.pickTab("tiktok")
        m.start()
        pump { m.run?.done == true }
        val name = m.run!!.savedFileName!!
        assertTrue(name, name.matches(Regex("clip-30-tiktok-\\d+\\.mp4")))
        val insert = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals(name, insert.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        assertEquals("Movies", insert.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertTrue(File(app.cacheDir, "clip-30.mp4").readBytes().contentEquals(saved.toByteArray()))
    }

    @Test fun phoneEngineEndsInTheErrorDisplayWithoutAnEncoder() {
        sendReady(seconds = 20)
        m.pickEngine("phone")
        m.start()
        pump { m.run?.error != null }
        assertNull(m.run!!.retryJobId)
    }

    @Test fun phoneEngineUploadsPartsFromOneAndFollowsWhatIsSent() {
        launch { activate() }
        runBlocking { phoneParts() }
    }

    private suspend fun phoneParts() {
        val id = m.api.createJob(2, "Hai", false, number, "klip")
        val parts = List(2) { File(app.cacheDir, "part-$it.mp4").apply { writeText("bagian $it") } }
        val queue = Channel<Pair<Int, File>>(Channel.UNLIMITED)
        parts.forEachIndexed { i, f -> queue.send(i to f) }
        queue.close()
        val chips = MutableList(2) { Chip.ENCODING }
        RunPhoneUploader(queue, m, id, chips).run()
        assertEquals(listOf("bagian 0", "bagian 1"), (1..2).map { File(Stub.dir, "jobs/$id/part-$it.mp4").readText() })
        assertEquals(List(2) { Chip.UPLOADED } to false, chips to parts.any { it.exists() })
        val sent = Ref.IntRef()
        coroutineScope {
            val watcher = launch { RunPhoneWatcher(m, id, sent, 2, chips).run(this) }
            while (sent.element < 2) delay(100)
            watcher.cancel()
        }
        assertEquals(List(2) { Chip.SENT }, chips)
        m.runPhoneShow(Ref.DoubleRef().apply { element = 30.0 }, Presets.makePlan(1920, 1080, 75.0, "1080", 30), 75.0,
            System.currentTimeMillis(), 3, sent, chips, 1, 0.5f)
        assertEquals("Mengompres bagian 2 dari 3", m.run!!.title)
        assertEquals(0.6f, m.run!!.frac, 0.001f)
    }
}
