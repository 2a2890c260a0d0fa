package id.pelrelor.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** State layar utama dan seluruh alur kirim; pilihan pengguna disimpan ke [Prefs]. */
class ConvertViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)
    internal val api = Api(app, prefs)

    var video: VideoInfo? by mutableStateOf(null)
    var videoError: String? by mutableStateOf(null)

    /**
     * A stored value outside the allowed presets falls back to the default. For engine, any value
     * other than "phone" means "nas".
     */
    var quality: String by mutableStateOf(prefs.quality.takeIf { it in Presets.QUALITIES } ?: "1080")
    var split: Int by mutableStateOf(prefs.split.takeIf { it in Presets.SPLITS } ?: 30)
    var engine: String by mutableStateOf(if (prefs.engine == "phone") "phone" else "nas")
    var caption: String by mutableStateOf("")
    var numbered: Boolean by mutableStateOf(prefs.numbered)
    var targetText: String by mutableStateOf(prefs.target)

    var trimStart: Double by mutableDoubleStateOf(0.0)
    var trimEnd: Double by mutableDoubleStateOf(0.0)

    // ---- Mode (Status WA / TikTok) ----
    var tab: String by mutableStateOf(if (prefs.tab == "tiktok") "tiktok" else "status")
    var tkQuality: String by mutableStateOf(prefs.tkQuality.takeIf { it in TiktokPresets.QUALITIES } ?: "hd")

    // ---- Musik latar ----
    // Pilih lewat file picker atau dari perpustakaan musik NAS.
    var musicUri: Uri? by mutableStateOf(null)
    /** ID klip dari perpustakaan NAS. Null bila musik dipilih lewat file picker. */
    var musicTrackId: String? by mutableStateOf(null)
    var musicTitle: String by mutableStateOf("")
    var musicDurationSec: Double by mutableDoubleStateOf(0.0)
    /** "replace" = ganti suara video, "mix" = campur dengan suara video. */
    var musicMode: String by mutableStateOf("replace")
    var musicVolume: Double by mutableDoubleStateOf(Presets.DEFAULT_MUSIC_VOLUME)
    /** Geser musik dalam detik, dibatasi -60..60. */
    var musicOffset: Double by mutableDoubleStateOf(0.0)

    /** Gelombang musik yang dipilih ([WAVEFORM_BUCKETS] batang), atau null bila belum tersedia. */
    var musicWaveform: FloatArray? by mutableStateOf(null)

    // ---- Perpustakaan musik NAS ----
    /** Daftar klip dari NAS. Dimuat saat ViewModel dibuat. */
    var musicLibrary: List<MusicTrack> by mutableStateOf(emptyList())
    /** Pesan gagal untuk pilihan musik. */
    var musicError: String? by mutableStateOf(null)

    // Info pembaruan aplikasi: terisi jika ada versi lebih baru di NAS.
    var updateInfo: AppVersion? by mutableStateOf(null)

    var serverState: String? by mutableStateOf(null)
    var serverError: String? by mutableStateOf(null)
    var needAccess: Boolean by mutableStateOf(false)

    var numberInfo: NumberInfo? by mutableStateOf(null)
    var numberChecking: Boolean by mutableStateOf(false)
    var numberError: String? by mutableStateOf(null)

    /** Status konversi aktifan untuk tampilan proses (null = tidak sedang berjalan). */
    var run: RunUi? by mutableStateOf(null)

    private var numberJob: Job? = null
    private var runJob: Job? = null
    // Tab tempat konversi aktif sedang berjalan. Run yang sedang dijalankan memiliki
    // tab-nya sendiri, independen dari pilihan yang sedang terlihat di layar.
    private var runTab = "status"
    // Job yang sedang dikirim, agar kegagalan saat memantau tetap bisa diulang.
    private var sendingJobId: String? = null

    init {
        // Poll status server selama ViewModel hidup.
        viewModelScope.launch {
            // The loop stops when viewModelScope is cancelled as the ViewModel is cleared.
            while (isActive) {
                refreshStatus()
                delay(5_000)
            }
        }
        watchNumber()

        // Muat perpustakaan musik NAS dan cek pembaruan siap-unduh (baru = kode versi lebih tinggi).
        // A failed library load leaves the list empty, with no error shown.
        viewModelScope.launch { runCatching { musicLibrary = api.listMusic() } }
        viewModelScope.launch {
            val latest = api.latestAppVersion()
            // Only a version code above 9 is offered as an update; any other result leaves
            // updateInfo null.
            if (latest != null && latest.versionCode > 9) updateInfo = latest
        }
    }

    fun dismissUpdate() {
        updateInfo = null
    }

    fun currentPlan(): Plan? = video?.let {
        try {
            Presets.makePlan(it.width, it.height, it.durationSec, quality, split, trimStart, trimEnd)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun targetNumber(): String = Presets.normalizePhone(targetText)

    fun currentTiktokPlan(): TiktokPlan? = video?.let {
        try {
            TiktokPresets.makePlan(it.width, it.height, it.durationSec, tkQuality, trimStart, trimEnd)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun setVideo(uri: Uri) {
        viewModelScope.launch {
            // Baca info video di IO.
            val info = withContext(Dispatchers.IO) { loadVideoInfo(uri) }
            if (info == null) {
                videoError = "Video ini tidak bisa dibaca. Pastikan file tidak rusak."
                return@launch
            }
            videoError = null
            video = info
            // A new video resets the trim to the whole clip.
            trimStart = 0.0; trimEnd = info.durationSec
            run = null
            watchNumber()
        }
    }

    // Null when the file is no readable video.
    private fun loadVideoInfo(uri: Uri): VideoInfo? = runCatching { ConvertViewModelSetVideoInfo(this, uri)() }.getOrNull()

    private fun loadMusicDuration(ctx: Application, uri: Uri): Double? = runCatching { PickMusicFileDuration(ctx, uri)() }.getOrNull()

    fun clearVideo() { video = null; run = null }

    fun pickQuality(v: String) { quality = v; prefs.quality = v }
    fun pickSplit(v: Int) { split = v; prefs.split = v }
    /**
     * Picking the phone engine while music forces NAS is ignored, and nothing is saved.
     */
    fun pickEngine(v: String) {
        // Selama musik memaksa mesin NAS, "perangkat" tidak bisa dipilih.
        if (v == "phone" && musicForcesNas()) return
        engine = v; prefs.engine = v
    }
    /** Perbarui penanda "bernomor"; disimpan agar konversi berikut memakainya. */
    fun changeNumbered(v: Boolean) { numbered = v; prefs.numbered = v }
    /** Ganti tab Status/TikTok. Konversi yang sedang berjalan tetap di tab asalnya. */
    fun pickTab(v: String) { tab = v; prefs.tab = v }

    fun pickTkQuality(v: String) { tkQuality = v; prefs.tkQuality = v }

    /** Pilih file musik lokal; durasi dan gelombangnya dibaca di latar. */
    fun pickMusicFile(uri: Uri) {
        val ctx = getApplication<Application>()
        musicUri = uri
        musicTrackId = null                 // memilih file lokal membatalkan klip dari perpustakaan
        musicTitle = MusicInfo.displayName(ctx, uri)
        musicDurationSec = 0.0
        musicOffset = 0.0
        musicWaveform = null
        musicError = null
        // A new music source can force NAS, so the engine is checked again.
        syncEngineForMusic()
        viewModelScope.launch {
            val dur = withContext(Dispatchers.IO) { loadMusicDuration(ctx, uri) }
            // A newer pick replaced this one while it was read; its result no longer applies.
            if (musicUri != uri) return@launch
            if (dur != null) {
                musicDurationSec = dur
            } else {
                // clearMusic also resets musicError, so the error must be set after it or it would
                // be wiped.
                clearMusic()
                musicError = "File musik ini tidak bisa dibaca."
            }
        }
        viewModelScope.launch {
            val wave = WaveformDecoder.decode(ctx, uri, WAVEFORM_BUCKETS)
            if (musicUri == uri) musicWaveform = wave
        }
    }

    /** Pilih klip dari perpustakaan musik NAS. */
    fun pickMusicTrack(track: MusicTrack) {
        musicUri = null
        musicTrackId = track.id
        musicTitle = track.title
        musicDurationSec = 0.0
        musicOffset = 0.0
        musicWaveform = null
        musicError = null
        syncEngineForMusic()
    }

    fun clearMusic() {
        musicUri = null
        musicTrackId = null
        musicTitle = ""
        musicDurationSec = 0.0
        musicOffset = 0.0
        musicWaveform = null
        musicError = null
    }

    fun pickMusicMode(v: String) { musicMode = v; syncEngineForMusic() }
    fun changeMusicVolume(v: Double) { musicVolume = v }
    fun changeMusicOffset(v: Double) { musicOffset = v.coerceIn(-Presets.MUSIC_OFFSET_LIMIT, Presets.MUSIC_OFFSET_LIMIT) }

    /** Set jendela potongan (dipakai pemilih-potongan). Dibatasi pada durasi video. */
    fun setTrim(start: Double, end: Double) {
        val v = video ?: return
        val dur = v.durationSec
        // The trim window is always at least 0.5 s long. Example: duration 30, start 29.8, end
        // 29.9 gives start 29.5 and end 30.0.
        trimStart = start.coerceIn(0.0, dur - Presets.MIN_TRIM_SECONDS)
        trimEnd = end.coerceIn(trimStart + Presets.MIN_TRIM_SECONDS, dur)
    }

    fun onTargetChanged(text: String) {
        // Only digits are kept and saved.
        val t = text.filter { it in '0'..'9' }
        targetText = t; prefs.target = t
        // Clear the result for the old number so it is not shown against the new one.
        numberInfo = null; numberError = null
        watchNumber()
    }

    fun hasMusic(): Boolean = musicUri != null || musicTrackId != null

    /** Musik dengan moda "campur", atau klip dari perpustakaan NAS, mewajibkan mesin NAS. */
    fun musicForcesNas(): Boolean = hasMusic() && (musicMode == "mix" || musicTrackId != null)

    /** Bila musik membutuhkan mesin NAS, kunci pilihan ke NAS. */
    private fun syncEngineForMusic() {
        if (musicForcesNas() && engine == "phone") {
            engine = "nas"; prefs.engine = "nas"
        }
    }

    suspend fun refreshStatus() {
        try {
            val s = api.status()
            serverState = s.state; serverError = null; needAccess = false
        } catch (e: ApiException) {
            // needAccess becomes true only on 401. Any other error leaves it false.
            needAccess = e.status == 401
            serverState = null; serverError = e.message
        }
    }

    fun watchNumber() {
        numberJob?.cancel()
        val n = targetNumber()
        if (n.isEmpty()) { numberChecking = false; return }
        numberJob = viewModelScope.launch {
            // Every call cancels the previous watch first, so fast typing only checks the number
            // once input pauses for 600 ms.
            delay(600)
            var failures = 0
            // Pantau status nomor: bila aktif dengan batas waktu, tunggu sampai batasnya lalu
            // cek ulang; bila nonaktif, cek ulang tiap 3 detik.
            while (isActive) {
                try {
                    // Tampilkan indikator memeriksa hanya saat berpindah nomor, bukan pemeriksaan ulang latar.
                    if (numberInfo?.number != n) numberChecking = true
                    val info = api.checkNumber(n)
                    numberInfo = info; numberError = null; numberChecking = false
                    if (!info.exists) return@launch
                    if (info.active && info.untilMs == null) return@launch  // aktif tanpa batas
                    if (info.active) {
                        // Sisa waktu dari backend + jeda kecil, dibatasi 1 detik..10 menit.
                        val remain = (info.untilMs?.let { it - System.currentTimeMillis() } ?: 0L) + 500
                        val waitMs = remain.coerceIn(1_000, 600_000)
                        delay(waitMs)
                    } else {
                        delay(3_000)
                    }
                    failures = 0
                } catch (e: ApiException) {
                    // Consecutive failures are counted, and the count resets after each successful
                    // check. The sixth failure in a row ends the watch, and each retry waits 4 s
                    // before it runs.
                    numberChecking = false
                    if (e.status == 401) needAccess = true
                    numberError = e.message
                    // Coba lagi beberapa kali sebelum berhenti.
                    failures++
                    if (failures > 5) return@launch
                    delay(4_000)
                }
            }
        }
    }

    fun cancel() {
        runJob?.cancel(); runJob = null; run = null
        KeepAliveService.stop(getApplication())
    }

    fun dismissResult() { run = null }

    fun start() {
        val v = video ?: return
        // Abaikan ketukan berikutnya selama konversi masih berjalan.
        if (runJob?.isActive == true) return
        if (tab == "tiktok") {
            val plan = currentTiktokPlan() ?: return
            runJob = viewModelScope.launch { runTiktokPipeline(v, plan) }
            return
        }
        val plan = currentPlan() ?: return
        val target = targetNumber()
        // An empty number starts nothing and shows nothing; TikTok runs above need no number.
        if (target.isEmpty()) return
        runJob = viewModelScope.launch { runPipeline(v, plan, target) }
    }

    /** Ulang bagian yang gagal dari konversi sebelumnya. Memakai RunUi yang sama
     *  untuk keluaran proses. */
    fun retry() {
        // retry() does nothing unless the last failure stored a retryJobId.
        val jobId = run?.retryJobId ?: return
        val target = targetNumber()
        // The error is cleared but the chips are kept, and their count gives the sent count below.
        run = run?.copy(error = null, retryJobId = null)
        runJob = viewModelScope.launch {
            KeepAliveService.start(getApplication())
            try {
                api.retry(jobId)
                // Lanjutkan memoll job yang sama (tanpa peta chip lokal, terima hasil agregat).
                waitForJob(jobId, currentPlan(), null)
                // The count comes from the chips still held in run, because a retry has no plan of
                // its own.
                finishOk(target, run?.chips?.size ?: 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, jobId)
            } finally {
                KeepAliveService.stop(getApplication())
            }
        }
    }

    // ---- Pembantu bersama ----
    internal fun setRun(title: String, sub: String = "", frac: Float = 0f,
                       chips: List<Chip> = run?.chips ?: emptyList()) {
        // A fresh RunUi is built, so any field not passed here, such as an error, falls back to
        // its constructor default.
        run = RunUi(runTab, title, sub, frac, chips)
        // Cerminkan di bilah pemberitahuan via foreground service. Persentase dilewati
        // bila frac di luar 0,001..1 agar indikator tampil tanpa nilai spesifik.
        val pct = if (frac in 0.001f..1f) (frac * 100).toInt() else null
        KeepAliveService.update(getApplication(), title, sub, pct)
    }

    private fun fail(e: Exception, jobId: String?) {
        val retryable = e is JobFailed
        val msg = when (e) {
            is JobFailed -> e.message ?: "Gagal"
            is ApiException -> e.message ?: "Gagal"
            else -> e.message ?: e.javaClass.simpleName
        }
        if (e is ApiException && e.status == 401) needAccess = true
        // Nomor belum aktif di server: tandai pratinjau nonaktif lalu pantau ulang statusnya.
        if (e is ApiException && e.code == "not_activated") {
            numberInfo = numberInfo?.copy(active = false)
            watchNumber()
        }
        // Only JobFailed keeps the job id for retry(). An ApiException or any other error leaves
        // retryJobId null.
        run = (run ?: RunUi(runTab)).copy(error = msg, retryJobId = if (retryable) jobId else null)
        KeepAliveService.result(getApplication(), "Status HD: gagal", msg)
    }

    private fun finishOk(number: String, count: Int) {
        run = RunUi(runTab, chips = List(count) { Chip.SENT }, done = true,
            doneCount = count, doneTarget = number)
        KeepAliveService.result(getApplication(), "Status HD: terkirim",
            "$count video dikirim ke +$number")
    }

    private fun finishTiktokOk(fileName: String) {
        run = RunUi("tiktok", done = true, savedFileName = fileName)
        KeepAliveService.result(getApplication(), "Status HD: video siap",
            "Tersimpan di galeri: $fileName")
    }

    /** Alur Status WA: periksa nomor, lalu kirim lewat mesin NAS atau perangkat. */
    private suspend fun runPipeline(v: VideoInfo, plan: Plan, number: String) {
        // runTab must be set before the first setRun, because setRun labels the RunUi with it.
        runTab = "status"
        val ctx = getApplication<Application>()
        val tmpDir = File(ctx.cacheDir, "parts/" + System.currentTimeMillis())
        var jobId: String? = null
        sendingJobId = null
        try {
            KeepAliveService.start(ctx)
            setRun("Memeriksa nomor…", chips = List(plan.segments.size) { Chip.WAIT })
            val info = api.checkNumber(number)
            numberInfo = info
            // An unknown or inactive number ends the run quietly and goes back to watching it; no
            // result notification is posted.
            if (!(info.exists && info.active)) {
                run = null
                watchNumber()
                return
            }
            jobId = if (engine == "nas") runNas(v, plan, number) else runPhone(v, plan, number, tmpDir)
            finishOk(number, plan.segments.size)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, jobId ?: sendingJobId)
        } finally {
            // Temporary parts are removed on success, failure and cancellation alike.
            tmpDir.deleteRecursively()
            KeepAliveService.stop(ctx)
        }
    }

    /** Alur TikTok: unggah file asli ke NAS, pantau job, lalu unduh hasil
     *  kompresi dan simpan ke galeri. */
    private suspend fun runTiktokPipeline(v: VideoInfo, plan: TiktokPlan) {
        runTab = "tiktok"
        val ctx = getApplication<Application>()
        try {
            KeepAliveService.start(ctx)
            // Trims within 0.05 s of either end send null and keep the full video. Example:
            // duration 60 with trimEnd 59.97 sends no trim.
            val withTrim = plan.trimStart > 0.05 || plan.trimEnd < v.durationSec - 0.05
            setRun("Mengunggah video ke NAS…", "0% dari ${fmtBytes(v.sizeBytes)}", 0f)
            var lastPct = -1
            val jobId = api.tiktokConvert(
                v, tkQuality,
                plan.trimStart.takeIf { withTrim }, plan.trimEnd.takeIf { withTrim },
            ) { f ->
                val pct = (f * 100).toInt()
                // setRun runs only when the whole percent changes, so an upload makes at most
                // about 101 progress updates.
                if (pct != lastPct) { lastPct = pct; setRun("Mengunggah video ke NAS…", "$pct% dari ${fmtBytes(v.sizeBytes)}", f) }
            }
            waitForTiktokJob(jobId)
            // Nama file dari video asal; cap waktu ditambahkan saat menyimpan.
            val base = v.name.substringBeforeLast('.')
            val fileName = saveTiktokResult(jobId, base)
            finishTiktokOk(fileName)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, null)
        } finally {
            KeepAliveService.stop(ctx)
        }
    }

    private suspend fun waitForTiktokJob(jobId: String) {
        while (true) {
            val j = api.job(jobId)
            // done is checked before error, as in waitForJob.
            if (j.done) return
            j.error?.let { throw Exception(it) }
            if (j.stage == "queued") {
                setRun("Menunggu antrean…", "NAS sedang memproses video lain.", 0f)
            } else if (j.stage == "probing") {
                setRun("NAS membaca video…", "", 0f)
            } else if (j.encodingIndex != null) {
                val who = if (j.encodingBy == "pc") "PC pekerja" else "NAS"
                val f = j.encodingProgress.toFloat()
                setRun("$who mengompres…", "${(f * 100).toInt()}%", f)
            } else {
                setRun("Memproses…", "", 0.5f)
            }
            delay(1000)
        }
    }

    /** Unduh hasil kompresi ke file cache lalu salin ke galeri. Mengembalikan
     *  nama file tampil yang dipakai, untuk ditampilkan di layar sukses. */
    private suspend fun saveTiktokResult(jobId: String, baseName: String): String =
        withContext(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // Example name: "clip" plus "-tiktok-" plus the current millis and ".mp4". Only the
            // last extension was stripped from the source name.
            val fileName = "$baseName-tiktok-${System.currentTimeMillis()}.mp4"
            val tmp = File(ctx.cacheDir, "tiktok-$jobId.mp4")
            try {
                api.downloadResult(jobId, tmp) { f ->
                    setRun("Mengunduh hasil…", "${(f * 100).toInt()}%", f)
                }
                setRun("Menyimpan ke galeri…", "", 1f)
                // A null return from saveVideo counts as a failure.
                if (MediaSaver.saveVideo(ctx, tmp, fileName) == null) {
                    throw Exception("Gagal menyimpan ke galeri.")
                }
                fileName
            } finally {
                // The cache file is removed whether the download and save succeed or fail.
                tmp.delete()
            }
        }

    /** Alur NAS: unggah video asli utuh (kompresi dikerjakan NAS) beserta teks dan musik, lalu pantau. */
    private suspend fun runNas(v: VideoInfo, plan: Plan, target: String): String {
        // The same 0.05 s tolerance as the TikTok flow applies here: near-full windows are sent as
        // untrimmed.
        val withTrim = plan.trimStart > 0.05 || plan.trimEnd < v.durationSec - 0.05
        setRun("Mengunggah video asli ke NAS…", "0% dari ${fmtBytes(v.sizeBytes)}", 0f)
        var lastPct = -1
        val jobId = api.convert(v, quality, split, caption.trim(), numbered, target,
            trimStart = plan.trimStart.takeIf { withTrim },
            trimEnd = plan.trimEnd.takeIf { withTrim },
            // File pilihan pengguna dikirim lewat URI-nya; perpustakaan NAS cukup ID trek.
            musicUri = musicUri, musicTrackId = musicTrackId, musicMode = musicMode,
            musicVolume = musicVolume, musicOffset = musicOffset,
        ) { f ->
            val pct = (f * 100).toInt()
            // Progress is throttled to whole-percent changes, as in the TikTok upload.
            if (pct != lastPct) { lastPct = pct; setRun("Mengunggah video asli ke NAS…", "$pct% dari ${fmtBytes(v.sizeBytes)}", f) }
        }
        sendingJobId = jobId
        waitForJob(jobId, plan, null)
        return jobId
    }

    /** Mesin perangkat: transkode HW lokal → sisip ke job → pantau (chip + "terkirim"). */
    private suspend fun runPhone(v: VideoInfo, plan: Plan, target: String, tmpDir: File): String {
        val total = plan.segments.size
        val jobId = api.createJob(total, caption.trim(), numbered, target,
            v.name.substringBeforeLast('.'))
        sendingJobId = jobId
        tmpDir.mkdirs()
        // A library track always forces the NAS engine through syncEngineForMusic, so this path
        // only sees local music files.
        val transcoder = Transcoder(getApplication())
        // Hanya musik dari file lokal yang ikut diproses di perangkat.
        val music = musicUri?.let { u ->
            MusicChoice(u, musicDurationSec, musicOffset)
        }

        // Peta chip lokal agar warna mengikuti job ini saja.
        val chips = MutableList(total) { Chip.WAIT }
        // Segmen dikompres berurutan; unggahan tiap segmen berjalan sambil segmen berikutnya dikompres.
        coroutineScope {
            RunPhoneBody(plan, chips, tmpDir, transcoder, v, music, Ref.DoubleRef(), this@ConvertViewModel, jobId,
                Ref.IntRef(), total, plan.segments.sumOf { it.duration }, System.currentTimeMillis()).run(this)
        }
        waitForJob(jobId, plan, chips)  // poll sisi-server sampai selesai
        return jobId
    }

    /** Progres mesin perangkat: [doneSeconds] detik sudah dikompres, segmen [seg] sedang di [progress]. */
    internal fun runPhoneShow(doneSeconds: Ref.DoubleRef, plan: Plan, totalSeconds: Double, started: Long, n: Int,
                              sent: Ref.IntRef, chips: List<Chip>, seg: Int, progress: Float) {
        // Progress is weighted by segment length, not by segment count. Example: segments of
        // 30, 30 and 15 s (75 s in all), the first done and the second half done gives (30 +
        // 0.5 × 30) / 75 = 0.6.
        val p = ((doneSeconds.element + progress * (plan.segments.getOrNull(seg)?.duration ?: 0.0))
            / totalSeconds).toFloat().coerceIn(0f, 1f)
        val elapsed = (System.currentTimeMillis() - started) / 1000.0
        // The ETA appears only after 5%, because earlier estimates swing widely. Example: 30 s
        // elapsed at p = 0.25 gives 30 / 0.25 - 30 = 90 s, shown as "2 mnt".
        val eta = if (p > 0.05f) " · sisa ±${fmtEta(elapsed / p - elapsed)}" else ""
        setRun("Mengompres bagian ${seg + 1} dari $n",
            "${(p * 100).toInt()}% · encoder perangkat keras$eta · terkirim ${sent.element}/$n",
            p, chips.toList())
    }

    /** Poll job sampai selesai. Bila [chips] diberikan, peta segmen lokal mengikuti;
     *  bila null (retry), warna datang agregat sent vs total. Melempar [JobFailed] saat gagal. */
    private suspend fun waitForJob(jobId: String, plan: Plan?, chips: MutableList<Chip>?) {
        while (true) {
            val j = api.job(jobId)
            // The server total wins when it is positive. Otherwise the plan's segment count is
            // used, and 0 when there is no plan.
            val total = j.total.takeIf { it > 0 } ?: plan?.segments?.size ?: 0
            val encodingIndex = j.encodingIndex  // nomor segmen yang kini dikompres (1 berbasis)
            // Order matters here: a segment already sent also counts as received, so the sent
            // check must come first. Example: total 5, sent 2, received 3, encodingIndex 4 gives
            // SENT, SENT, UPLOADED, ENCODING, WAIT.
            val snapshot = List(total) { i ->
                when {
                    i < j.sent -> Chip.SENT
                    i < j.received -> Chip.UPLOADED
                    encodingIndex != null && encodingIndex - 1 == i -> Chip.ENCODING
                    else -> Chip.WAIT
                }
            }
            // Only indexes inside the caller's list are copied, so a larger server total cannot
            // overflow it.
            chips?.let { c -> snapshot.forEachIndexed { i, ch -> if (i < c.size) c[i] = ch } }

            // done is checked before error, so a finished job never raises JobFailed.
            if (j.done) return
            j.error?.let { throw JobFailed(it) }
            when {
                j.waiting -> setRun("Menunggu WhatsApp…",
                    "Koneksi WhatsApp di NAS sempat terputus. Menunggu tersambung kembali, jangan tutup aplikasi.",
                    1f, snapshot)
                // Upload diterima tapi belum dikompres: tampilkan teks, bukan progres.
                j.stage == "queued" -> setRun("Menunggu antrean…",
                    "NAS sedang memproses video lain.", 0f, snapshot)
                // NAS sedang membaca video: sebut nama tahapnya tanpa persen.
                j.stage == "probing" -> setRun("NAS membaca video…", "", 0f, snapshot)
                // The total > 0 check keeps the division below from running on a zero total.
                encodingIndex != null && total > 0 -> {
                    // encodingIndex is 1-based, so the finished segments are encodingIndex - 1.
                    // Example: encodingIndex 2, encodingProgress 0.5, total 4 gives (1 + 0.5) / 4 =
                    // 0.375, shown as 37%.
                    val p = ((encodingIndex - 1).toFloat() + j.encodingProgress.toFloat()) / total
                    setRun("NAS mengompres bagian $encodingIndex dari $total",
                        "${(p * 100).toInt()}% · terkirim ${j.sent}/$total", p, snapshot)
                }
                else -> setRun("Mengirim ke WhatsApp…", "Terkirim ${j.sent}/$total",
                    1f, snapshot)
            }
            delay(1200)
        }
    }

    /**
     * The Api is shut down before the base cleanup runs.
     */
    override fun onCleared() { api.shutdown(); super.onCleared() }

    companion object {
        /**
         * Units are decimal. Examples: 1,500,000,000 gives "1.50 GB" and 750,000,000 gives "750
         * MB". String.format uses the default locale's decimal separator.
         */
        fun fmtBytes(n: Long): String =
            if (n >= 1_000_000_000) "%.2f GB".format(n / 1_000_000_000.0)
            else "%.0f MB".format(n / 1_000_000.0)

        /**
         * Under a minute, the time is rounded to 5 s with a floor of 5. Examples: 12 s gives "10
         * dtk", 1 s gives "5 dtk", 90 s gives "2 mnt".
         */
        fun fmtEta(s: Double): String =
            if (s < 60) "${maxOf(5, Math.round(s / 5).toInt() * 5)} dtk" else "${Math.round(s / 60)} mnt"

        /** Jumlah batang gelombang musik. */
        const val WAVEFORM_BUCKETS = 240
    }
}
