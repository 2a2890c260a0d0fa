package id.pelrelor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, the settings and the options' persistence, through MainActivity's screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { Stub.reset() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val model get() = ViewModelProvider(rule.activity)[ConvertViewModel::class.java]

    @Test fun startsAndShowsServerStatus() {
        pump { model.serverState != null }
        rule.onNodeWithText("Server: connected").assertExists()
        rule.onNodeWithText("Pilih video").assertExists()
    }

    @Test fun accessCodeAndTrustAreSettings() {
        Stub.reset("accessCode=rahasia")
        pump { model.needAccess }
        rule.onNodeWithText("Kode akses diperlukan: isi di Pengaturan di bawah.").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Kode akses")).performTextInput("rahasia")
        pump { model.serverState != null }
        assertEquals("rahasia", model.prefs.accessCode)
        rule.onNodeWithText("Server: connected").assertExists()
        rule.onNodeWithText("Percayai sertifikat self-signed", substring = true).performScrollTo().performClick()
        assertTrue(model.prefs.trustSelfSigned)
    }

    @Test fun optionsPersistAcrossLaunches() {
        for (label in listOf("720p", "60 dtk", "Mesin perangkat", "Beri nomor bagian", "TikTok", "Maksimal")) {
            rule.onNodeWithText(label).performScrollTo().performClick()
        }
        rule.onNode(hasSetTextAction() and hasText("Nomor tujuan")).assertDoesNotExist()
        val again = ConvertViewModel(rule.activity.application)
        assertEquals(listOf("720", 60, "phone", true, "tiktok", "max"),
            listOf(again.quality, again.split, again.engine, again.numbered, again.tab, again.tkQuality))
    }
}
