package id.pelrelor.app

import android.net.Uri

/** Musik dari file lokal untuk mesin perangkat: panjangnya dan gesernya dalam detik. */
data class MusicChoice(val uri: Uri, val durationSec: Double, val offsetSec: Double)
