/*
 * Wraps one lazily built OkHttp client for a backend whose address and access code come from
 * Prefs. JSON calls flow from req, which builds the URL and adds the token header, through await,
 * which suspends until OkHttp answers, into exec, which parses the body and turns non-2xx replies
 * into ApiException. The public methods then map those objects into result types. Uploads stream
 * their bytes through fileBody and copy with throttled progress callbacks, while downloadResult
 * and latestAppVersion read responses themselves. shutdown releases the shared client's threads
 * and pooled connections.
 */
package id.pelrelor.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Klien API backend. */
class Api(private val context: Context, private val prefs: Prefs) {

    /**
     * Built on first use, so the trust setting, pinned host and base URL host are read once per
     * Api instance and later changes to them are not picked up by this client.
     */
    private val client: OkHttpClient by lazy { buildClient() }

    private fun buildClient(): OkHttpClient {
        // A zero write or call timeout disables that limit in OkHttp, so only connecting (15 s)
        // and gaps between reads (10 min) are bounded, which lets long uploads and server-side
        // processing run to completion.
        val b = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(0, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
        if (prefs.trustSelfSigned) {
            // sertifikat server disematkan saat pertama tersambung; sesudahnya hanya sertifikat itu
            // yang diterima, dan hanya untuk host server yang diatur
            val host = runCatching { prefs.baseUrl().toHttpUrl().host }.getOrNull()
            // host comes from the base URL when the client is built; if the URL does not parse it
            // stays null and the verifier below then rejects every host.
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    // Only the leaf (first) certificate is examined; a null or empty chain fails
                    // the handshake.
                    val leaf = chain?.firstOrNull() ?: throw CertificateException("Sertifikat server kosong")
                    // The fingerprint is the lowercase hex SHA-256 of the certificate's DER
                    // encoding, 64 characters, and "%02x" renders negative bytes as two digits (-1
                    // becomes "ff").
                    val pin = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                        .joinToString("") { "%02x".format(it) }
                    // With no stored pin the first certificate seen is saved and accepted;
                    // afterwards the handshake passes only if the fingerprint matches exactly, and
                    // no other property of the chain is consulted.
                    if (prefs.pinnedCert.isEmpty()) prefs.pinnedCert = pin
                    else if (prefs.pinnedCert != pin) throw CertificateException(
                        "Sertifikat server berubah. Matikan lalu nyalakan lagi pilihan sertifikat self-signed bila memang server Anda.")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            // The context holds only this trust manager, so the default system trust store plays
            // no part in these connections.
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(tm), SecureRandom())
            // The same trust manager is handed to OkHttp alongside the socket factory, which
            // OkHttp requires to build its certificate chain handling.
            b.sslSocketFactory(sc.socketFactory, tm)
            // Hostname check is exact string equality with the configured host; any other name,
            // including a different case, is refused.
            b.hostnameVerifier { h, _ -> h == host }
        }
        return b.build()
    }

    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(prefs.baseUrl() + "api/" + path.trimStart('/'))
        // The token header is sent only when an access code is set, and the server then answers
        // 401, which exec maps to a settings hint.
        if (prefs.accessCode.isNotEmpty()) b.header("X-App-Token", prefs.accessCode)
        return b
    }

    /**
     * Converts OkHttp's callback into a suspension; the resumed Response is open and the caller
     * must close it, as exec and downloadResult do with use.
     */
    private suspend fun await(call: Call): Response = suspendCancellableCoroutine { cont ->
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) { cont.resume(response) }
            override fun onFailure(call: Call, e: java.io.IOException) { cont.resumeWithException(e) }
        })
        // Cancelling the coroutine aborts the HTTP call; any error from cancel is ignored.
        cont.invokeOnCancellation { runCatching { call.cancel() } }
    }

    private suspend fun exec(r: Request): JSONObject {
        await(client.newCall(r)).use {
            // string() blocks while it reads the body, hence the IO dispatcher; a missing body
            // becomes an empty string.
            val text = withContext(Dispatchers.IO) { it.body?.string().orEmpty() }
            // An empty or non-JSON body becomes an empty object, so a 2xx reply without JSON still
            // returns normally.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!it.isSuccessful) {
                // The message is taken first from the server's "error" field, then a fixed text
                // for 401, else "Server membalas <code>"; the "code" field is passed on only when
                // non-empty.
                val msg = json.optString("error").ifEmpty {
                    when (it.code) {
                        401 -> "Kode akses salah atau belum diisi (Pengaturan)."
                        else -> "Server membalas ${it.code}"
                    }
                }
                throw ApiException(it.code, msg, json.optString("code").takeIf { s -> s.isNotEmpty() })
            }
            return json
        }
    }

    private fun JSONObject.asBody(): RequestBody =
        toString().toRequestBody("application/json".toMediaType())

    suspend fun status(): ServerStatus {
        val j = exec(req("status").build())
        // A missing activationDays becomes 0, and a missing state becomes an empty string.
        return ServerStatus(j.optString("state"), j.optInt("activationDays", 0))
    }

    /** Cek versi APK terbaru di server (`app/version.json`). null kalau tidak bisa dicek. */
    suspend fun latestAppVersion(): AppVersion? = runCatching {
        // This URL sits outside "api/" and goes out without the token header; a non-2xx reply,
        // network error or unparsable JSON all yield null through runCatching.
        val r = Request.Builder().url(prefs.baseUrl() + "app/version.json").build()
        await(client.newCall(r)).use {
            if (!it.isSuccessful) return null
            val text = withContext(Dispatchers.IO) { it.body?.string().orEmpty() }
            val j = JSONObject(text)
            // A missing versionCode reads as 0, and empty notes become null.
            AppVersion(j.optInt("versionCode"), j.optString("versionName"), j.optString("notes").ifEmpty { null })
        }
    }.getOrNull()

    // katalog musik bawaan server
    suspend fun listMusic(): List<MusicTrack> {
        val j = exec(req("music").build())
        // A reply without "items" yields an empty list, while a non-object entry makes
        // getJSONObject throw.
        val arr = j.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MusicTrack(o.optString("id"), o.optString("title"), o.optString("mood"), o.optString("file"))
        }
    }

    suspend fun checkNumber(number: String): NumberInfo {
        // Absent fields fall back to defaults: active true, days 0, a fixed button text, and until
        // null when missing or JSON null.
        val j = exec(req("check-number").post(JSONObject().put("number", number).asBody()).build())
        return NumberInfo(
            number = j.optString("number"),
            exists = j.optBoolean("exists"),
            active = j.optBoolean("active", true),
            untilMs = if (j.isNull("until")) null else j.optLong("until"),
            days = j.optInt("days", 0),
            admin = j.optString("admin"),
            text = j.optString("text", "Aktifkan Status HD"),
        )
    }

    suspend fun createJob(total: Int, caption: String, numbered: Boolean, target: String, name: String): String {
        val body = JSONObject()
            .put("total", total).put("caption", caption).put("numbered", numbered)
            .put("target", target).put("name", name).asBody()
        // getString throws JSONException if the reply has no "id".
        return exec(req("jobs").post(body).build()).getString("id")
    }

    suspend fun uploadPart(jobId: String, index: Int, file: File, onProgress: (Float) -> Unit = {}) {
        // The part is written lazily when OkHttp sends the body, so the file is opened only during
        // the call; its length is read once for the header and once for progress.
        val part = fileBody(file.length(), "video/mp4", onProgress) { sink ->
            file.inputStream().use { copy(it, sink, file.length(), onProgress) }
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "part-$index.mp4", part).build()
        // The index goes in both the query string and the part's filename; the reply body is
        // discarded and only errors surface.
        exec(req("jobs/$jobId/part?index=$index").post(body).build())
    }

    /** Server terima 1 video apa adanya, konversi+split+kirim dikerjakan server. */
    suspend fun convert(
        video: VideoInfo,
        quality: String, split: Int, caption: String, numbered: Boolean,
        target: String,
        trimStart: Double?, trimEnd: Double?,
        musicUri: Uri?, musicTrackId: String?, musicMode: String, musicVolume: Double, musicOffset: Double,
        onProgress: (Float) -> Unit,
    ): String {
        // As with uploadPart, the video stream opens only while the request body is written, and
        // an unopenable URI fails the upload with IOException.
        val part = fileBody(video.sizeBytes, video.mime ?: "video/mp4", onProgress) { sink ->
            context.contentResolver.openInputStream(video.uri)?.use { ins ->
                copy(ins, sink, video.sizeBytes, onProgress)
            } ?: throw java.io.IOException("Tidak bisa membuka video")
        }
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("quality", quality)
            .addFormDataPart("split", split.toString())
            .addFormDataPart("caption", caption)
            .addFormDataPart("numbered", if (numbered) "1" else "")
            .addFormDataPart("target", target)
            .addFormDataPart("name", video.name.substringBeforeLast('.').take(80))
        // Trim bounds are sent only as a pair; Locale.US keeps a dot as decimal separator, so 12.5
        // becomes "12.500".
        if (trimStart != null && trimEnd != null) {
            mb.addFormDataPart("trimStart", "%.3f".format(Locale.US, trimStart))
            mb.addFormDataPart("trimEnd", "%.3f".format(Locale.US, trimEnd))
        }
        // Music fields go out only when some source is chosen, and a phone file takes precedence
        // over a catalog track when both are given.
        if (musicUri != null || musicTrackId != null) {
            mb.addFormDataPart("musicMode", musicMode)
            mb.addFormDataPart("musicVolume", musicVolume.toString())
            if (musicUri != null) {                                   // musik dari ponsel
                // Unlike the video, the whole music file is loaded into memory before the request
                // is built.
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(musicUri)?.use { it.readBytes() }
                        ?: throw java.io.IOException("Tidak bisa membuka file musik")
                }
                mb.addFormDataPart("audio", "music", bytes.toRequestBody("audio/*".toMediaType()))
                mb.addFormDataPart("audioOffset", "%.2f".format(Locale.US, musicOffset))
            } else {                                                  // musik dari katalog server
                // This branch runs only when musicUri is null, and the enclosing condition then
                // requires musicTrackId to be non-null.
                mb.addFormDataPart("musicTrackId", musicTrackId!!)
            }
        }
        // The video part is appended after all text fields, so it is the last part in the
        // multipart body.
        mb.addFormDataPart("file", video.name, part)
        return exec(req("jobs/convert").post(mb.build()).build()).getString("id")
    }

    suspend fun job(jobId: String): JobView {
        val j = exec(req("jobs/$jobId").build())
        // Without an "encoding" object, index and by are null and progress is 0.0; an empty "by"
        // also becomes null.
        val enc = j.optJSONObject("encoding")
        return JobView(
            stage = j.optString("stage"),
            total = j.optInt("total"),
            received = j.optInt("received"),
            sent = j.optInt("sent"),
            encodingIndex = enc?.optInt("index"),
            encodingProgress = enc?.optDouble("progress", 0.0) ?: 0.0,
            encodingBy = enc?.optString("by")?.takeIf { it.isNotEmpty() },
            waiting = j.optBoolean("waiting"),
            error = if (j.isNull("error")) null else j.optString("error").takeIf { it.isNotEmpty() },
            done = j.optBoolean("done"),
        )
    }

    /**
     * The POST carries an empty body with no content type; only the status code matters.
     */
    suspend fun retry(jobId: String) { exec(req("jobs/$jobId/retry").post("".toRequestBody(null)).build()) }

    /** Unggah 1 video ke endpoint konversi TikTok; mengembalikan id job. */
    suspend fun tiktokConvert(
        video: VideoInfo, quality: String,
        trimStart: Double?, trimEnd: Double?,
        onProgress: (Float) -> Unit,
    ): String {
        // The upload path matches convert but sends only quality, name, optional trim and the
        // file.
        val part = fileBody(video.sizeBytes, video.mime ?: "video/mp4", onProgress) { sink ->
            context.contentResolver.openInputStream(video.uri)?.use { ins ->
                copy(ins, sink, video.sizeBytes, onProgress)
            } ?: throw java.io.IOException("Tidak bisa membuka video")
        }
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("quality", quality)
            .addFormDataPart("name", video.name.substringBeforeLast('.').take(80))
        if (trimStart != null && trimEnd != null) {
            mb.addFormDataPart("trimStart", "%.3f".format(Locale.US, trimStart))
            mb.addFormDataPart("trimEnd", "%.3f".format(Locale.US, trimEnd))
        }
        mb.addFormDataPart("file", video.name, part)
        return exec(req("tiktok/convert").post(mb.build()).build()).getString("id")
    }

    /** Unduh hasil yang sudah jadi ke file. */
    suspend fun downloadResult(jobId: String, dest: File, onProgress: (Float) -> Unit = {}) {
        // Built with req so the token header is included, but handled outside exec because a
        // successful body is binary.
        val r = req("jobs/$jobId/download").build()
        await(client.newCall(r)).use {
            if (!it.isSuccessful) {
                val text = withContext(Dispatchers.IO) { it.body?.string().orEmpty() }
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                val msg = json.optString("error").ifEmpty { "Server membalas ${it.code}" }
                throw ApiException(it.code, msg)
            }
            val body = it.body ?: throw java.io.IOException("Respons kosong")
            // contentLength() is -1 when the server gives no length; then no intermediate progress
            // is reported, only the final 1f.
            val total = body.contentLength()
            withContext(Dispatchers.IO) {
                dest.outputStream().use { out ->
                    val buf = ByteArray(65536); var read: Int; var done = 0L; var lastTick = 0L
                    body.byteStream().use { ins ->
                        while (ins.read(buf).also { n -> read = n } >= 0) {
                            out.write(buf, 0, read); done += read
                            val now = System.nanoTime()
                            // Progress fires at most about every 150 ms (150,000,000 ns); after 30
                            // MB of a 120 MB body it reports 0.25.
                            if (total > 0 && now - lastTick > 150_000_000L) {
                                onProgress((done.toDouble() / total).toFloat().coerceIn(0f, 1f)); lastTick = now
                            }
                        }
                    }
                }
            }
            // Reported after the file is fully written and closed, so callers always see
            // completion even with an unknown length.
            onProgress(1f)
        }
    }

    // ---- util upload ----

    private fun fileBody(len: Long, mime: String, onProgress: (Float) -> Unit, write: (okio.BufferedSink) -> Unit): RequestBody =
        object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            // The declared length comes from the caller rather than from counting bytes, so it
            // must match what write produces.
            override fun contentLength() = len
            override fun writeTo(sink: okio.BufferedSink) { write(sink) }
        }

    /**
     * copy is shared by every upload; coerceIn caps progress at 1 if the stream runs longer than
     * total, and the final call always reports 1f.
     */
    private fun copy(ins: InputStream, out: okio.BufferedSink, total: Long, onProgress: (Float) -> Unit) {
        val buf = ByteArray(65536); var read: Int; var done = 0L; var lastTick = 0L
        while (ins.read(buf).also { read = it } >= 0) {
            out.write(buf, 0, read); done += read
            val now = System.nanoTime()
            if (total > 0 && now - lastTick > 150_000_000L) {
                onProgress((done.toDouble() / total).toFloat().coerceIn(0f, 1f)); lastTick = now
            }
        }
        onProgress(1f)
    }

    fun shutdown() {
        // Reading client here builds it if no request has been made yet.
        val c = client
        Thread {
            // Shutting down the dispatcher's executor stops it accepting new calls, and evictAll
            // closes idle pooled connections; both run off the calling thread.
            c.dispatcher.executorService.shutdown()
            c.connectionPool.evictAll()
        }.start()
    }
}

/**
 * Gives the URI's full string form; it is visible only within this file.
 */
private fun Uri.describe(): String = toString()
