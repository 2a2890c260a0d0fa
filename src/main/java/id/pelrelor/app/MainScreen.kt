package id.pelrelor.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Satu layar untuk semua yang ditawarkan [ConvertViewModel]: tab, pengaturan, video, opsi dan proses kirim. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainScreen(m: ConvertViewModel) {
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(m::setVideo) }
    val pickMusic = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(m::pickMusicFile) }
    val error = MaterialTheme.colorScheme.error
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TabRow(selectedTabIndex = if (m.tab == "tiktok") 1 else 0) {
            Tab(m.tab != "tiktok", { m.pickTab("status") }, text = { Text("Status WA") })
            Tab(m.tab == "tiktok", { m.pickTab("tiktok") }, text = { Text("TikTok") })
        }
        when {
            m.needAccess -> Text("Kode akses diperlukan: isi di Pengaturan di bawah.", color = error)
            m.serverError != null -> Text("Server: ${m.serverError}", color = error)
            m.serverState != null -> Text("Server: ${m.serverState}")
            else -> Text("Menghubungi server…")
        }
        Settings(m.prefs)
        m.updateInfo?.let { u ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Versi baru tersedia: ${u.versionName}")
                    u.notes?.let { Text(it) }
                    OutlinedButton(m::dismissUpdate) { Text("Nanti") }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ pickVideo.launch("video/*") }) { Text("Pilih video") }
            if (m.video != null) OutlinedButton(m::clearVideo) { Text("Hapus video") }
        }
        m.videoError?.let { Text(it, color = error) }
        m.video?.let { v ->
            Text(v.name)
            Text("${ConvertViewModel.fmtBytes(v.sizeBytes)} · ${v.width}×${v.height} · ${sec(v.durationSec)} dtk")
            Text("Potong: ${sec(m.trimStart)} – ${sec(m.trimEnd)} dtk")
            RangeSlider(m.trimStart.toFloat()..m.trimEnd.toFloat(), { m.setTrim(it.start.toDouble(), it.endInclusive.toDouble()) },
                valueRange = 0f..v.durationSec.toFloat())
        }

        if (m.tab == "tiktok") {
            Choices(TiktokPresets.QUALITIES.mapValues { it.value.label }, m.tkQuality, m::pickTkQuality)
            m.currentTiktokPlan()?.let { p ->
                Text("Hasil ${p.outWidth}×${p.outHeight} · ${p.videoKbps} kbps · ±${p.estMb} MB")
                p.warnings.forEach { Text(it, color = error) }
            }
        } else {
            val plan = m.currentPlan()
            OutlinedTextField(m.targetText, m::onTargetChanged, Modifier.fillMaxWidth(), label = { Text("Nomor tujuan") })
            if (m.numberChecking) Text("Memeriksa nomor…")
            m.numberInfo?.let { n ->
                when {
                    !n.exists -> Text("Nomor +${n.number} tidak terdaftar di WhatsApp.", color = error)
                    n.active -> Text("+${n.number} aktif" + if (n.untilMs != null) " · sisa ${n.days} hari" else "")
                    else -> Text("+${n.number} belum aktif. ${n.text} ${n.admin}".trim(), color = error)
                }
            }
            m.numberError?.let { Text(it, color = error) }
            Choices(Presets.QUALITIES.mapValues { it.value.label }, m.quality, m::pickQuality)
            Choices(Presets.SPLITS.associateWith { if (it == 0) "Tanpa split" else "$it dtk" }, m.split, m::pickSplit)
            Choices(mapOf("nas" to "Mesin NAS", "phone" to "Mesin perangkat"), m.engine, m::pickEngine,
                enabled = { it != "phone" || !m.musicForcesNas() })
            CheckRow("Beri nomor bagian", m.numbered, m::changeNumbered)
            OutlinedTextField(m.caption, { m.caption = it }, Modifier.fillMaxWidth(), label = { Text("Keterangan") })

            Text("Musik latar", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ pickMusic.launch("audio/*") }) { Text("Musik dari file") }
                if (m.hasMusic()) OutlinedButton(m::clearMusic) { Text("Hapus musik") }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                m.musicLibrary.forEach { t ->
                    FilterChip(m.musicTrackId == t.id, { m.pickMusicTrack(t) }, { Text("${t.title} · ${t.mood}") })
                }
            }
            m.musicError?.let { Text(it, color = error) }
            if (m.hasMusic()) {
                Text("Musik: ${m.musicTitle}" + if (m.musicDurationSec > 0) " (${sec(m.musicDurationSec)} dtk)" else "")
                Choices(mapOf("replace" to "Ganti suara video", "mix" to "Campur"), m.musicMode, m::pickMusicMode)
                Text("Volume musik ${(m.musicVolume * 100).toInt()}%")
                Slider(m.musicVolume.toFloat(), { m.changeMusicVolume(it.toDouble()) })
                if (m.musicDurationSec > 0) {
                    Text("Geser musik: ${sec(m.musicOffset)} dtk")
                    MusicTimeline(m.musicOffset, Presets.MUSIC_OFFSET_LIMIT, m.musicDurationSec,
                        plan?.segSeconds ?: 0.0, m.musicWaveform, m::changeMusicOffset)
                }
            }
            plan?.let { p ->
                Text("${p.segments.size} bagian · ${p.outWidth}×${p.outHeight} · ${p.videoKbps} kbps · ±${p.estMbPerSegment} MB per bagian")
                p.warnings.forEach { Text(it, color = error) }
            }
        }

        val r = m.run?.takeIf { it.tab == m.tab }
        if (r == null) {
            Button(m::start, enabled = m.video != null) { Text(if (m.tab == "tiktok") "Kompres & simpan" else "Kirim ke Status") }
        } else {
            RunPanel(r, m)
        }
    }
}

@Composable
private fun Settings(prefs: Prefs) {
    var code by remember { mutableStateOf(prefs.accessCode) }
    var trust by remember { mutableStateOf(prefs.trustSelfSigned) }
    Text("Pengaturan", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(code, { code = it; prefs.accessCode = it }, Modifier.fillMaxWidth(), label = { Text("Kode akses") })
    CheckRow("Percayai sertifikat self-signed (berlaku saat aplikasi dibuka lagi)", trust) { trust = it; prefs.trustSelfSigned = it }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, onValueChange = change), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(label)
    }
}

@Composable
private fun RunPanel(r: RunUi, m: ConvertViewModel) {
    val error = MaterialTheme.colorScheme.error
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when {
                r.error != null -> {
                    Text(r.error, color = error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (r.retryJobId != null) Button(m::retry) { Text("Coba lagi") }
                        OutlinedButton(m::dismissResult) { Text("Tutup") }
                    }
                }
                r.done -> {
                    Text(r.savedFileName?.let { "Tersimpan di galeri: $it" } ?: "${r.doneCount} video terkirim ke +${r.doneTarget}")
                    OutlinedButton(m::dismissResult) { Text("Tutup") }
                }
                else -> {
                    Text(r.title)
                    if (r.sub.isNotEmpty()) Text(r.sub)
                    LinearProgressIndicator({ r.frac }, Modifier.fillMaxWidth())
                    OutlinedButton(m::cancel) { Text("Batal") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                r.chips.forEachIndexed { i, c ->
                    val (word, color) = when (c) {
                        Chip.WAIT -> "tunggu" to Color(0xFF8696A0)
                        Chip.ENCODING -> "kompres" to Color(0xFFF5A623)
                        Chip.UPLOADED -> "terunggah" to Color(0xFF3B82F6)
                        Chip.SENT -> "terkirim" to Color(0xFF25D366)
                    }
                    Text("${i + 1} $word", Modifier.background(color, RoundedCornerShape(6.dp)).padding(4.dp), color = Color.Black,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(options: Map<T, String>, selected: T, pick: (T) -> Unit, enabled: (T) -> Boolean = { true }) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (k, label) -> FilterChip(k == selected, { pick(k) }, { Text(label) }, enabled = enabled(k)) }
    }
}

private fun sec(s: Double) = String.format(Locale.US, "%.1f", s)
