package id.pelrelor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the WhatsApp Status and TikTok plans and of phone-number normalising. */
class PlanTest {
    @Test fun statusPlanScalesSplitsAndBudgets() {
        val p = Presets.makePlan(1920, 1080, 65.0, "720", 30)
        assertEquals(listOf(1280, 720), listOf(p.outWidth, p.outHeight))
        assertEquals(listOf(Segment(0.0, 30.0), Segment(30.0, 30.0), Segment(60.0, 5.0)), p.segments)
        assertEquals(3000, p.videoKbps)
        assertTrue(p.warnings.isEmpty())
        // Never upscaled; the 30 s budget caps 1080p's 5000 kbps at 3763.
        val small = Presets.makePlan(640, 360, 30.0, "1080", 30)
        assertEquals(listOf(640, 360, 3763), listOf(small.outWidth, small.outHeight, small.videoKbps))
        assertEquals(14.2, small.estMbPerSegment, 0.0)
    }

    @Test fun trimDropsShortTailAndClampsToVideo() {
        val p = Presets.makePlan(1080, 1920, 100.0, "1080", 30, trimStart = 10.0, trimEnd = 70.3)
        assertEquals(listOf(Segment(10.0, 30.0), Segment(40.0, 30.0)), p.segments)
        assertEquals(60.3, p.span, 0.0)
        assertEquals(100.0, Presets.makePlan(1080, 1920, 100.0, "1080", 0, trimEnd = 500.0).trimEnd, 0.0)
        assertThrows(IllegalArgumentException::class.java) { Presets.makePlan(1080, 1920, 100.0, "1080", 30, 99.8, 100.0) }
        assertThrows(IllegalArgumentException::class.java) { Presets.makePlan(1080, 1920, 100.0, "4k", 30) }
    }

    @Test fun statusPlanWarnings() {
        val long = Presets.makePlan(1920, 1080, 700.0, "1080", 30)
        assertTrue(long.tooLong)
        assertEquals(24, long.segments.size)
        val unsplit = Presets.makePlan(1920, 1080, 300.0, "1080", 0)
        assertEquals(300, unsplit.videoKbps)
        assertEquals(2, unsplit.warnings.size) // low bitrate, and only the first 30-60 s shown
        assertFalse(unsplit.tooLong)
    }

    @Test fun phoneNumbersBecomeInternational() {
        assertEquals("628123456789", Presets.normalizePhone("0812-3456-789"))
        assertEquals("6591234567", Presets.normalizePhone("0065 9123 4567"))
        assertEquals("628123456789", Presets.normalizePhone("+62 812 3456 789"))
        assertEquals("", Presets.normalizePhone("0812"))
        assertEquals("", Presets.normalizePhone(null))
    }

    @Test fun tiktokPlan() {
        val p = TiktokPresets.makePlan(3840, 2160, 60.0, "hd")
        assertEquals(listOf(1920, 1080, 12000, 89), listOf(p.outWidth, p.outHeight, p.videoKbps, p.estMb))
        assertFalse(p.tooLong)
        val long = TiktokPresets.makePlan(1920, 1080, 900.0, "max", trimStart = 100.0)
        assertTrue(long.tooLong)
        assertEquals(800.0, long.span, 0.0)
        assertEquals(2, long.warnings.size) // over 10 minutes, and over 287 MB
        assertThrows(IllegalArgumentException::class.java) { TiktokPresets.makePlan(1920, 1080, 60.0, "hd", 30.0, 20.0) }
    }
}
